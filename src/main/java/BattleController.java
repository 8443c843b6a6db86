// The tutorial (command 13, level 62): it is active while its battle runs. Its state is the tutorial
// step reached; the pause menu sends it back to the start of its section (0, 19, 39 or 59).
public final class BattleController
{
    public static BattleController instance;
    public static boolean pendingRestart;
    public boolean dirty;
    public boolean redraw;
    public boolean done;
    public boolean finished;
    private byte state;

    public static boolean isActive()
    {
        return instance != null;
    }

    public static void reset()
    {
        instance = null;
    }

    public byte getState()
    {
        return state;
    }

    public void setState(byte newState)
    {
        state = newState;
    }
}
