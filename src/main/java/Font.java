import javax.microedition.lcdui.Image;

// A bitmap font of a .fpak file: its glyph pages (PNG images) and, for each of 256 characters,
// the glyph's y offset, advance, height and place on its page. setColor tints the next font loaded.
public final class Font
{
    public int lineHeight;
    public int height;
    // 5 tables of 256: y offset, advance, height, page x, page y
    public short[] glyphs = new short[5 * 256];
    public Image[] pages;
    public int pageShift;
    public boolean doubled;
    public boolean cacheEnabled;

    private static boolean nextCache;
    private static int tint = 0xFFFFFF;

    public static void setCache(boolean enabled)
    {
        nextCache = enabled;
    }

    public static void setColor(int r, int g, int b)
    {
        tint = (r << 16) | (g << 8) | b;
    }

    // lineHeight, height, pageShift, doubled, page count, the pages (length, PNG), then the glyph tables
    public Font(DataReader source)
    {
        cacheEnabled = nextCache;
        lineHeight = source.readByte();
        height = source.readByte();
        pageShift = source.readByte();
        doubled = source.readBoolean();
        pages = new Image[source.readByte()];
        for (int i = 0; i < pages.length; i++)
        {
            int length = source.readOffset();
            pages[i] = tinted(Image.createImage(source.data, source.position, length));
            source.position += length;
        }
        for (int i = 0; i < glyphs.length; i++)
        {
            glyphs[i] = (short) (i >= 768 && i < 1024 ? source.readOffset() : source.readByte() & 0xFF);
        }
    }

    // glyph pixels are white: each takes the tint, keeping its alpha
    private static Image tinted(Image page)
    {
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getRGB(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        for (int i = 0; i < pixels.length; i++)
        {
            pixels[i] = (pixels[i] & 0xFF000000) | tint;
        }
        return Image.createRGBImage(pixels, page.getWidth(), page.getHeight(), true);
    }

    public int charWidth(char ch)
    {
        int advance = glyphs[(ch & 0xFF) + 256];
        return advance == 0 ? 0 : advance + 1 + (doubled ? 1 : 0);
    }

    public int stringWidth(char[] chars, int offset, int length)
    {
        int width = 0;
        for (int i = offset; i < offset + length; i++)
        {
            width += charWidth(chars[i]);
        }
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
