import javax.microedition.lcdui.Graphics;

// The battle's HUD: its images and the drawing of frames, characters and streak stars.
public final class BattleHud
{
    public static CacheEntry arrow, barFill, barFrame, cornerIcon, digits, dot, extraIcon, gem, iconOverlay,
            mark, meterBase, panelTile, pointer, ringIcon, shadow, timerCenter, timerRing;
    // dark and light colours of the bars
    public static int[] palette = new int[2];
    public static int colorIndex;
    private static BattleCanvas battle;
    private static int flags;
    private static int stars;

    public static void setState(BattleCanvas canvas)
    {
        battle = canvas;
    }

    public static void setFlag(byte bit, int value)
    {
        flags |= value;
    }

    public static void clearFlags()
    {
        flags = 0;
    }

    public static void reset()
    {
        flags = 0;
        stars = 0;
    }

    public static void drawStars(int count)
    {
        stars = count;
    }

    public static void drawScreen(Graphics g)
    {
    }

    public static void drawFrame(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        g.drawRect(x, y, width, height);
    }

    public static void drawMenuItem(Graphics g, int x, int index)
    {
    }
}
