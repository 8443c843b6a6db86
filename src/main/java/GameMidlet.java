import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the image cache, the engine and the canvas with its loop.
public final class GameMidlet extends MIDlet
{
    public static GameMidlet instance;

    protected void startApp()
    {
        if (instance != null)
        {
            return;
        }
        instance = this;
        TextDecoder.midlet = this;
        ImageCache.initialize();
        new GameEngine();
        Display.getDisplay(this).setCurrent(new Screen());
        GameEngine.instance.startup();
        new Thread(Screen.canvas).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        Screen.running = false;
    }
}
