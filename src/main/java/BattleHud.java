import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The battle's HUD: its images and the drawing of frames, characters and streak stars.
public final class BattleHud
{
    public static CacheEntry arrow, barFill, barFrame, cornerIcon, digits, dot, extraIcon, gem, iconOverlay,
            mark, meterBase, panelTile, pointer, ringIcon, shadow, timerCenter, timerRing;
    // dark and light colours of the bars, then the glow of the marker
    public static int[] palette = new int[3];
    public static int colorIndex = 2;
    static BattleCanvas battle;
    static int flags;
    static int stars;
    // where the characters stand by their roles (0 partner, 1 player, 2 rival's partner, 3 rival), and the
    // directions of the arrows (0 up, 1 left, 2 down, 3 right)
    private static final int[] places = {BattleCanvas.eighth, BattleCanvas.threeEighths, BattleCanvas.sevenEighths, BattleCanvas.fiveEighths};
    private static final int[] dx = {0, -1, 0, 1};
    private static final int[] dy = {-1, 0, 1, 0};

    public static void setBattle(BattleCanvas canvas)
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

    public static void setStars(int count)
    {
        stars = count;
    }

    // the opening of a battle: its backdrop and panel, the title and the names of its two sides; once it is
    // drawn the battle loads
    public static void drawScreen(Graphics g)
    {
        battle.drawBackdrop();
        // The cut scene font is held only while the texts are drawn, and released at the end.
        CacheEntry font = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 0xFFFFFF, false);
        // TextRenderer draws into whatever graphics it holds, so g is swapped in and the previous
        // one put back afterwards.
        Graphics previous = TextRenderer.swapGraphics(g);
        ScreenUtil.setFont((Font) font.data);
        // Text 324 followed by the battle's number, centred at the top.
        drawText(ScreenUtil.readText(324, battle.textBundle) + GameEngine.instance.getBattleNumber(battle.battleId), Screen.width >> 1, 4);
        drawText(battle.getLabel(battle.primarySprite), BattleCanvas.quarter, 40);
        drawText(battle.getLabel(battle.secondarySprite), BattleCanvas.threeQuarters, 40);
        TextRenderer.swapGraphics(previous);
        ResourcePool.instance.releaseHandle(font.index);
        battle.visible = true;
    }

    // a text of the current font centred on x
    static void drawText(String text, int x, int y)
    {
        char[] chars = text.toCharArray();
        // x less half the width: a 60-pixel text at x 100 starts at 70.
        TextRenderer.drawText(chars, 0, chars.length, x - (TextRenderer.stringWidth(chars, 0, chars.length) >> 1), y);
    }

    // a dark box framed in the colour (brown for 0), with corners
    public static void drawFrame(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(color != 0 ? color : 0x806020);
        // drawRect covers width + 1 pixels, hence width - 1; the second rect inside makes the
        // frame two pixels thick.
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        // Four 4-by-4 squares make the corners.
        g.fillRect(x, y, 4, 4);
        g.fillRect(x + width - 4, y, 4, 4);
        g.fillRect(x, y + height - 4, 4, 4);
        g.fillRect(x + width - 4, y + height - 4, 4, 4);
    }

    // a light box of the tile, with its corners
    static void drawTiles(int x, int y, int width, int height)
    {
        Image tile = (Image) panelTile.data;
        for (int tx = 0; tx < width; tx += tile.getWidth())
        {
            for (int ty = 0; ty < height; ty += tile.getHeight())
            {
                // The last tile in a row or column is cut to what is left: width 50 with 16-pixel
                // tiles draws 16, 16, 16 and 2.
                TextRenderer.drawRegion(tile, 0, 0, Math.min(tile.getWidth(), width - tx), Math.min(tile.getHeight(), height - ty), 0, x + tx, y + ty);
            }
        }
        TextRenderer.drawHolder(cornerIcon, x, y);
        TextRenderer.drawHolder(cornerIcon, x + width - 3, y + height - 3);
    }

    // character index of the battle where its role stands (the player's side on the left), into g or the buffer
    public static void drawCharacter(Graphics g, int x, int index)
    {
        AnimatedSprite sprite = battle.sprites[index];
        if (sprite == null)
        {
            return;
        }
        int role = battle.spriteSpec[1][index];
        // With a single sprite, or a role past 3, the character stands in the middle.
        x += battle.sprites.length == 1 || role > 3 ? BattleCanvas.half : places[role];
        // A null g draws into the screen buffer.
        Graphics previous = TextRenderer.swapGraphics(g != null ? g : ScreenUtil.getBufferGraphics());
        // Roles 2 and 3, the rival's side, are drawn mirrored, with their feet 8 pixels above the
        // bottom.
        sprite.paint(x, Screen.height - 8 - sprite.getFlippedTop(), role == 2 || role == 3, false);
        TextRenderer.swapGraphics(previous);
    }

    // the arrow of a direction (0 up, 1 left, 2 down, 3 right), lit or not, centred on x, y
    static void drawArrow(int direction, boolean lit, int x, int y)
    {
        Image image = (Image) arrow.data;
        int size = image.getHeight();
        // The image holds two square frames side by side, unlit then lit.
        TextRenderer.drawRegion(image, lit ? size : 0, 0, size, size, 0, x - (size >> 1), y - (size >> 1));
        // The triangle's tip lies r toward the direction and its base r the other way; size 16
        // gives r = 7.
        int r = size / 2 - 1;
        TextRenderer.getGraphics().setColor(0);
        TextRenderer.fillTriangle(x + dx[direction] * r, y + dy[direction] * r, x - dx[direction] * r - dy[direction] * r,
                y - dy[direction] * r - dx[direction] * r, x - dx[direction] * r + dy[direction] * r, y - dy[direction] * r + dx[direction] * r);
    }

    // the streak stars in a row from x
    static void drawStarRow(int x, int y)
    {
        for (int i = 0; i < stars; i++)
        {
            // Stars are 8 pixels apart.
            TextRenderer.drawHolder(gem, x + i * 8, y);
        }
    }
}
