import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's full-screen canvas: it runs the loop that updates and paints GameEngine and turns
// key presses into the key fields that GameEngine, BattleCanvas and PromoScreen read.
public final class Screen extends Canvas implements Runnable
{
    public static Screen canvas;
    public static int width;
    public static int height;
    // game action of the last key (1 up, 6 down, 2 left, 5 right, 8 fire), a soft key (-6, -7),
    // 96 for * and 97 for # (back)
    public static int keyCode;
    // bits of the keys pressed and not yet taken: 2 up, 4 down, 8 left, 16 right, 64 fire,
    // 128 *, 256 0, 512 1; the right soft key and # also ask the battle to go back (ScreenUtil.currentAction)
    public static short keyState;
    // the raw code of the last key
    public static int pressedKey = -1;
    public static boolean running = true;
    public static boolean ready;
    public static boolean done;
    public static boolean dirty;
    public static boolean hidden;
    // a key was let go: its bit leaves keyState after the next frame has seen it
    private static boolean released;

    private static final int FRAME_MS = 40;

    public Screen()
    {
        canvas = this;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    public void run()
    {
        while (running)
        {
            long start = System.currentTimeMillis();
            // These are the key and bits as they stood before this frame's update, to tell new
            // presses from old.
            int key = keyCode;
            short bits = keyState;
            TextDecoder.updateElapsed();
            GameEngine.instance.update();
            // a held direction or fire stays in keyState until it is let go, the other keys count once
            if (released || keyState > 64 && keyState == bits)
            {
                keyState = 0;
                released = false;
            }
            repaint();
            serviceRepaints();
            // a key pressed while the frame ran is kept for the next one
            if (keyCode == key)
            {
                keyCode = 0;
            }
            // Frames are 40 ms: an update of 30 ms sleeps 10, and the sleep is never under 5 ms.
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 5 ? wait : 5);
            }
            catch (InterruptedException e)
            {
            }
        }
        done = true;
        TextDecoder.exitApp();
    }

    protected void paint(Graphics g)
    {
        TextRenderer.swapGraphics(g);
        GameEngine.instance.paint(g);
    }

    protected void keyPressed(int key)
    {
        pressedKey = key;
        released = false;
        int bit = 0;
        switch (key)
        {
            case -6:
            case -7:
                keyCode = key;
                if (key == -7)
                {
                    ScreenUtil.currentAction = ScreenUtil.backAction;
                }
                // Soft keys leave keyState as it was.
                return;
            case KEY_STAR:
                keyCode = 96;
                bit = 128;
                break;
            case KEY_POUND:
                keyCode = 97;
                ScreenUtil.currentAction = ScreenUtil.backAction;
                // # has no bit, so it sets keyState to 0.
                break;
            case KEY_NUM0:
                bit = 256;
                break;
            case KEY_NUM1:
                bit = 512;
                break;
            default:
                int action = getGameAction(key);
                keyCode = action;
                // A key with no game action gets bit 0 and keyCode 0.
                bit = action == UP ? 2 : action == DOWN ? 4 : action == LEFT ? 8 : action == RIGHT ? 16 : action == FIRE ? 64 : 0;
                break;
        }
        // The new key replaces any bits before it; only one key counts at a time.
        keyState = (short) bit;
    }

    protected void keyReleased(int key)
    {
        GameEngine.inputDirty = true;
        // The bit stays until the loop has run one more frame with it.
        released = true;
    }

    protected void showNotify()
    {
        width = getWidth();
        height = getHeight();
        ready = true;
        dirty = true;
    }

    protected void hideNotify()
    {
        hidden = true;
    }
}
