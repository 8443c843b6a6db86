/*
 * Static screen helpers: an off-screen image buffer whose size also bounds drawClippedRegion, and
 * a loading progress bar laid out by layoutBar and advanced by updateProgress. It also handles
 * three soft-key slots along the bottom edge that show text or pre-rendered images, a saved clip
 * rectangle, and search and edit routines over char arrays. Most drawing goes through
 * TextRenderer's current graphics and font, which several methods change. savedClip holds one
 * rectangle at a time, and replace builds its result in the shared textBuffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenUtil
{
    private static boolean running = false;
    public static boolean enabled = false;
    public static int height;
    public static int width;
    private static Image image;
    private static Graphics graphics;
    public static byte paintStart = 1;
    public static byte painting = 2;
    public static byte paintClear = 3;
    public static byte paintState = 0;
    /**
     * Clip x, y, width and height from the last saveClip.
     */
    private static short savedClip[] = null;
    /**
     * -1 means no progress to show; updateProgress resets it to -1 at 100 percent.
     */
    private static int progress = -1;
    /**
     * -1 until layoutBar sets 2; drawProgress draws only for 1 or 2.
     */
    private static byte barState = -1;
    public static boolean loaded = false;
    public static boolean barShown = true;
    private static int barX = 0;
    private static int barY = 0;
    private static int barWidth = 0;
    private static int barHeight = 0;
    public static int softKeyBarHeight = 0;
    /**
     * Per-slot mode: 0 is empty, 1 to 10 is text from slotTexts, and -2 is an image in slotImages
     * whose source mode is kept in slotKinds so other slots can share it.
     */
    private static byte slotModes[] = new byte[3];
    private static char slotTexts[][] = new char[3][];
    private static Image slotImages[] = new Image[3];
    private static byte slotKinds[] = new byte[3];
    public static byte wipeFrames = 16;
    public static char tempChars[] = new char[50];
    public static char textBuffer[] = new char[200];
    public static int lastIndex = 0;
    // the soft-key action the player asked for; the right soft key asks to go back
    public static final int noAction = 0;
    public static final int backAction = 1;
    public static int currentAction = noAction;

    public ScreenUtil()
    {
    }

    public static void startProgress()
    {
        running = true;
        progress = -1;
    }

    public static void stopProgress()
    {
        running = false;
    }

    public static boolean isRunning()
    {
        return running;
    }

    public static String replace(String str, String pattern, String replacement)
    {
        int index = str.indexOf(pattern);
        if(index < 0)
            return str;
        // Only the first match is replaced, and the result must fit the 200-char textBuffer.
        // Replacing "%" in "a%b" with "xyz" finds index 1, copies "a", puts "xyz" at 1 and "b" at
        // 4, and returns length 3 - 1 + 3 = 5, "axyzb".
        str.getChars(0, index, textBuffer, 0);
        replacement.getChars(0, replacement.length(), textBuffer, index);
        str.getChars(index + pattern.length(), str.length(), textBuffer, index + replacement.length());
        return new String(textBuffer, 0, (str.length() - pattern.length()) + replacement.length());
    }

    public static void drawImage(Graphics g)
    {
        g.drawImage(image, 0, 0, 0);
    }

    public static void drawImageAt(Graphics g, int x, int y)
    {
        g.drawImage(image, x, y, 0);
    }

    public static void drawClippedRegion(Graphics graphics, int destX, int destY, int width, int height, int srcX, int srcY)
    {
        Graphics g = TextRenderer.swapGraphics(graphics);
        // Regions wholly outside the buffer size are skipped, and the rest are trimmed on each
        // axis. A destX of -5 with width 20 becomes destX 0 and width 15, while an overhang on the
        // right or bottom only shortens the size.
        if(destX + width < 0 || destX > ScreenUtil.width || destY + height < 0 || destY > ScreenUtil.height)
            return;
        if(destX < 0)
        {
            width += destX;
            destX = 0;
        } else
        if(destX + width > ScreenUtil.width)
            width = ScreenUtil.width - destX;
        if(destY < 0)
        {
            height += destY;
            destY = 0;
        } else
        if(destY + height > ScreenUtil.height)
            height = ScreenUtil.height - destY;
        TextRenderer.drawRegion(image, destX, destY, width, height, 0, srcX, srcY);
        g = TextRenderer.swapGraphics(g);
    }

    public static Graphics getBufferGraphics()
    {
        return graphics;
    }

    public static void createBuffer(int w, int h)
    {
        image = Image.createImage(w, h);
        graphics = image.getGraphics();
        ScreenUtil.height = h;
        ScreenUtil.width = w;
    }

    public static final void saveClip()
    {
        if(savedClip == null)
        {
            Graphics g = TextRenderer.getGraphics();
            // Allocated on the first save, then overwritten in place.
            savedClip = (new short[] {
                (short)g.getClipX(), (short)g.getClipY(), (short)g.getClipWidth(), (short)g.getClipHeight()
            });
        } else
        {
            Graphics g = TextRenderer.getGraphics();
            savedClip[0] = (short)g.getClipX();
            savedClip[1] = (short)g.getClipY();
            savedClip[2] = (short)g.getClipWidth();
            savedClip[3] = (short)g.getClipHeight();
        }
    }

    public static final void setClipSize(short w, short h)
    {
        Graphics g = TextRenderer.getGraphics();
        g.setClip(0, 0, w, h);
    }

    public static final void restoreClip()
    {
        if(savedClip != null)
        {
            Graphics g = TextRenderer.getGraphics();
            g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
        }
        // Zeroing after applying means a second restore without a new save sets an empty clip at
        // 0, 0.
        if(savedClip != null)
        {
            savedClip[0] = 0;
            savedClip[1] = 0;
            savedClip[2] = 0;
            savedClip[3] = 0;
        }
    }

    public static final int getProgress()
    {
        return progress;
    }

    public static final void drawProgress(Graphics g)
    {
        switch(barState)
        {
        // State 1 falls through into case 2, so it clears the screen black before drawing the same
        // bar that state 2 draws alone.
        case 1:
            g.setColor(0);
            g.fillRect(0, 0, Screen.width, Screen.height);

        case 2:
            fillBottomBar(g);
            g.setColor(0xffffff);
            // The outline is half the screen wide plus one, and the fill scales with progress: on
            // a 176-pixel screen the outline spans 89 and 50 percent fills 44.
            g.drawRect(barX - 1, barY - 3, (Screen.width << 1) / 4 + 1, 6);
            g.setColor(0xff0000);
            g.fillRect(barX, barY - 2, (((Screen.width << 1) / 4) * progress) / 100, 4);
            break;
        }
    }

    public static final void layoutBar(int mode)
    {
        barShown = true;
        barState = 2;
        // The lowest set bit wins on each axis: 1, 2 and 4 put the bar left, right or centered,
        // and 8, 16 and 32 put it top, bottom or middle. An axis with no bit keeps its old
        // position. The shift applies after the subtraction, so a 176-wide screen centers the
        // 88-wide bar at x 44.
        barWidth = Screen.width >> 1;
        barHeight = 4;
        if((mode & 1) == 1)
            barX = 1;
        else
        if((mode & 2) == 2)
            barX = Screen.width - (barWidth + 1);
        else
        if((mode & 4) == 4)
            barX = Screen.width - barWidth >> 1;
        if((mode & 8) == 8)
            barY = 1;
        else
        if((mode & 0x10) == 16)
            barY = Screen.height - (barHeight + 1);
        else
        if((mode & 0x20) == 32)
            barY = Screen.height - barHeight >> 1;
    }

    public static final boolean updateProgress(int percent)
    {
        // Values above 100 are clamped to 100.
        if(percent > 100)
            percent = 100;
        // The clock is advanced on both sides of the forced repaint, so time spent painting is not
        // counted by the next updateElapsed call elsewhere.
        TextDecoder.updateElapsed();
        progress = percent;
        // serviceRepaints right after repaint makes the bar paint before this method goes on.
        Screen.canvas.repaint();
        Screen.canvas.serviceRepaints();
        TextDecoder.updateElapsed();
        try
        {
            java.lang.Thread.sleep(10L);
        }
        catch(java.lang.Exception excp) { }
        if(percent == 100)
            progress = -1;
        // A key code of 97 or a stopped Screen ends loading: startProgress resets progress, and
        // false tells the caller to stop.
        if(Screen.keyCode == 97 || !Screen.running)
        {
            startProgress();
            return false;
        } else
        {
            return true;
        }
    }

    public static final boolean isProgressActive()
    {
        if(progress != -1 && barShown)
            return true;
        else
            return false;
    }

    public static final void hideBar()
    {
        barShown = false;
    }

    public static final void showBar()
    {
        barShown = true;
    }

    public static final void setSlotMode(byte slotMode, byte index)
    {
        // Modes 1 to 10 load their string; any other value leaves the slot at 0, empty.
        slotModes[index] = slotMode;
        switch(slotMode)
        {
        case 1:
            slotTexts[index] = GameEngine.loadString(49);
            return;

        case 2:
            slotTexts[index] = GameEngine.loadString(53);
            return;

        case 3:
            slotTexts[index] = GameEngine.loadString(24);
            return;

        case 4:
            slotTexts[index] = GameEngine.loadString(28);
            return;

        case 5:
            slotTexts[index] = GameEngine.loadString(35);
            return;

        case 6:
            slotTexts[index] = GameEngine.loadString(63);
            return;

        case 7:
            slotTexts[index] = GameEngine.loadString(935);
            return;

        case 8:
            slotTexts[index] = GameEngine.loadString(991);
            return;

        case 9:
            slotTexts[index] = GameEngine.loadString(67);
            return;

        case 10:
            slotTexts[index] = GameEngine.loadString(997);
            return;
        }
        slotModes[index] = 0;
    }

    public static final void setSlotModeWithFont(byte slotMode, byte index, Font font)
    {
        // Without a font, the slot falls back to plain text.
        if(font == null)
        {
            setSlotMode(slotMode, index);
            return;
        }
        int t;
        // An image already rendered for the same mode in any slot is shared instead of drawn
        // again.
        for(t = 0; t < slotKinds.length && slotMode != slotKinds[t]; t++);
        if(t >= slotKinds.length)
        {
            char txt[] = null;
            // Only modes 4 and 6 have text here, so other modes must not reach this branch.
            switch(slotMode)
            {
            case 4:
                txt = GameEngine.loadString(28);
                break;

            case 6:
                txt = GameEngine.loadString(63);
                break;
            }
            int width = font.stringWidth(txt, 0, txt.length);
            int height = font.lineHeight - 1;
            slotKinds[index] = slotMode;
            slotImages[index] = Image.createImage(width, height);
            Graphics g = slotImages[index].getGraphics();
            // Drawing is redirected into the new image through TextRenderer, and the previous
            // graphics are put back afterwards; the font set by setFont stays in TextRenderer
            // after return.
            Graphics previous = TextRenderer.swapGraphics(g);
            g.setColor(0);
            g.fillRect(0, 0, slotImages[index].getWidth(), slotImages[index].getHeight());
            setFont(font);
            TextRenderer.drawText(txt, 0, txt.length, 0, -1);
            TextRenderer.swapGraphics(previous);
        } else
        {
            slotKinds[index] = slotMode;
            slotImages[index] = slotImages[t];
        }
        slotModes[index] = -2;
    }

    public static final void drawSlots(Font font)
    {
        // Slot 0 is left-aligned, slot 1 centered and slot 2 right-aligned: on a 176-pixel screen,
        // 40-pixel text starts at x 0, 68 or 136. Text slots draw only when a font is given.
        for(int slot = 0; slot < 3; slot++)
            if(slotModes[slot] != 0 && font != null && slotModes[slot] != -2)
            {
                int x = 0;
                int y = 0;
                x = 0;
                y = Screen.height - font.lineHeight + 1;
                char txt[] = slotTexts[slot];
                int txtW = font.stringWidth(txt, 0, txt.length);
                x = Screen.width - txtW;
                if(slot == 1)
                    x >>= 1;
                else
                if(slot == 0)
                    x = 0;
                TextRenderer.fallbackFont = null;
                TextRenderer.font = font;
                TextRenderer.useFallback = false;
                TextRenderer.drawText(txt, 0, txt.length, x, y + 1);
            } else
            if(slotModes[slot] == -2)
            {
                int x = 0;
                int y = 0;
                x = 0;
                y = Screen.height - slotImages[slot].getHeight() + 2;
                x = Screen.width - slotImages[slot].getWidth();
                if(slot == 1)
                    x >>= 1;
                else
                if(slot == 0)
                    x = 0;
                TextRenderer.drawImage(slotImages[slot], x, y);
            }

    }

    public static final void fillBottomBar(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, Screen.height - 8, Screen.width, 8);
    }

    public static final byte[] getSlotModes()
    {
        return slotModes;
    }

    public static void drawTiledBackground(CacheEntry entry, int rows)
    {
        int screenWidth = Screen.width;
        int screenHeight = Screen.height;
        int y = 0;
        // rows is clamped to 0..32 and selects the 4-pixel strip of the tile image at y = rows *
        // 4, so rows 3 reads from y 12.
        if(rows < 0)
            rows = 0;
        if(rows > 32)
            rows = 32;
        int tileWidth = ((Image)entry.data).getWidth();
        for(y = 0; y < screenHeight; y += 4)
        {
            int x = 0;
            // The loop stops before the tile that reaches the right edge, which the call after it
            // draws with the remaining width. A 50-wide tile on a 176-wide screen draws at 0, 50
            // and 100, then 26 pixels at 150. The last band is shortened when the height is not a
            // multiple of 4.
            for(; x + tileWidth < screenWidth; x += tileWidth)
                TextRenderer.drawHolderRegion(entry, 0, rows << 2, tileWidth, (y + 4 >= screenHeight ? screenHeight - y : 4), 0, x, y);

            TextRenderer.drawHolderRegion(entry, 0, rows << 2, screenWidth - x, (y + 4 >= screenHeight ? screenHeight - y : 4), 0, x, y);
        }

    }

    public static final void setFont(Font fnt)
    {
        TextRenderer.font = fnt;
        TextRenderer.fallbackFont = null;
        TextRenderer.useFallback = false;
        TextRenderer.fallbackDx = 0;
        TextRenderer.fallbackDy = 0;
    }

    public static int indexOfChar(char c[], char character, int index, int firstIndex)
    {
        // Searches backwards from index down to firstIndex inclusive; the pre-increment makes the
        // first test at index itself.
        for(index++; --index >= firstIndex && character != c[index];);
        if(index < firstIndex)
            index = -1;
        return index;
    }

    public static int indexOfCharForward(char c[], char character, int index, int count)
    {
        int i;
        // Searches count characters starting at index and returns -1 when none matches.
        for(i = index; i < count + index && c[i] != character; i++);
        if(i >= count + index)
            i = -1;
        return i;
    }

    public static int indexOfString(char c[], String string, int index, int count)
    {
        int strPos = index;
        int strLen = string.length();
        int i = 0;
        boolean found = false;
        // Tries start positions from index up to index + count - strLen inclusive. Because the
        // loop still increments after a match, strPos is stepped back afterwards: "ab" in "xxab"
        // from 0 with count 4 is found at 2.
        for(; strPos < (count - (strLen - 1)) + index && !found; strPos++)
        {
            found = true;
            for(i = 0; i < strLen && found; i++)
                if(c[strPos + i] != string.charAt(i))
                    found = false;

        }

        if(found)
            strPos--;
        else
            strPos = -1;
        return strPos;
    }

    public static void replaceChars(char c[], char old, char replacement, int firstIndex, int lastIndex)
    {
        for(int i = firstIndex; i < lastIndex; i++)
            if(c[i] == old)
                c[i] = replacement;

    }

    /**
     * Inserts '~' after the first character of each occurrence of marker, shifting the characters
     * up to bufferIndex one place right; the search then resumes at that occurrence, now split by
     * the '~'.
     */
    public static void insertMarkers(char c[], String marker, char tilde, int endIndex, int bufferIndex)
    {
        int index = 0;
        int i = -1;
        do
        {
            if((index = indexOfString(c, marker, index, bufferIndex - ++i)) != -1)
            {
                for(int j = bufferIndex - 1; j > index; j--)
                    c[j + 1] = c[j];

                c[index + 1] = '~';
            }
        } while(index != -1);
    }

    public static void copyChars(char c1[], char c2[], int index, int start, int end)
    {
        // Copies the first end characters of c2 into c1 starting at index.
        for(int i = 0; i < end; i++)
            c1[index + i] = c2[i];

    }

    /**
     * The byte at offset is skipped, and decoding runs until the zero byte that ends the text.
     */
    public static final String readText(int offset, CacheEntry entry)
    {
        ((DataReader)entry.data).seek(offset + 1);
        return TextDecoder.decodeText((DataReader)entry.data, null).toString();
    }

    /**
     * Sleeps 10 ms and returns Screen.done whether or not the sleep is interrupted.
     */
    public static boolean isDone()
    {
        try
        {
            java.lang.Thread.sleep(10L);
        }
        catch(java.lang.Exception e)
        {
            return Screen.done;
        }
        return Screen.done;
    }

}
