import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rendering utilities for text, images and gradients.
 */
public final class TextRenderer {
    private static Graphics graphics;
    private static int anchor = Graphics.TOP | Graphics.LEFT;
    private static final CacheEntry holder = new CacheEntry();

    public static Font font;
    public static Font fallbackFont;
    public static boolean useFallback;
    public static int fallbackDx;
    public static int fallbackDy;

    public static Graphics swapGraphics(Graphics g) {
        Graphics previous = graphics;
        graphics = g;
        return previous;
    }

    public static Graphics getGraphics() {
        return graphics;
    }

    public static void drawImage(Image image, int x, int y) {
        holder.data = image;
        drawHolder(holder, x, y);
        holder.data = null;
    }

    public static void drawHolder(CacheEntry handle, int x, int y) {
        graphics.drawImage((Image) handle.data, x, y, anchor);
    }

    public static void drawRegion(Image image, int x, int y, int width, int height,
                                  int transform, int targetX, int targetY) {
        holder.data = image;
        drawHolderRegion(holder, x, y, width, height, transform, targetX, targetY);
        holder.data = null;
    }

    public static void drawHolderRegion(CacheEntry handle, int x, int y, int width, int height,
                                        int transform, int targetX, int targetY) {
        graphics.drawRegion((Image) handle.data, x, y, width, height, transform, targetX, targetY, anchor);
    }

    public static final void writeChecksum(byte[] data, int length) {
        int payloadLength = ((data[35] & 0xFF) << 8) + (data[36] & 0xFF);
        int checksum = Crc32Util.crc32(1269336405, data, 41, payloadLength);
        int idx = payloadLength + 41;
        data[idx++] = (byte)(checksum >> 24);
        data[idx++] = (byte)(checksum >> 16);
        data[idx++] = (byte)(checksum >> 8);
        data[idx] = (byte)checksum;
    }

    public static Image createBlankImage(int extra) {
        Image image = Image.createImage(1, 1);
        if (image == null || image.getWidth() != 1 || image.getHeight() != 1) {
            System.gc();
            image = Image.createImage(1, 1);
            if (image == null || image.getWidth() != 1 || image.getHeight() != 1) {
                return null;
            }
        }
        return image;
    }

    public static Image createGradientStrip(int length, int color) {
        return createGradientImage(length, color, 0, true);
    }

    public static Image createGradientImage(int length, int start, int end, boolean vertical) {
        if (length < 1) length = 1;
        int[] scanline = new int[length << 1];
        Image image = vertical ? Image.createImage(8, length) : Image.createImage(length, 8);
        if (image == null) {
            return null;
        }
        Graphics g = image.getGraphics();
        int r1 = start & 0x00F80000;
        int r2 = end & 0x00F80000;
        int g1 = (start << 8) & 0x00F80000;
        int g2 = (end << 8) & 0x00F80000;
        int b1 = (start << 16) & 0x00F80000;
        int b2 = (end << 16) & 0x00F80000;
        int dr = (r2 - r1) / length;
        int dg = (g2 - g1) / length;
        int db = (b2 - b1) / length;
        for (int i = 0; i < length; i++) {
            int colorA = (r1 >> 16 << 16) | (g1 >> 16 << 8) | (b1 >> 16);
            int colorB = colorA;
            if ((i & 1) == 0) {
                colorA += 0x040404;
            } else {
                colorB += 0x040404;
            }
            if (vertical) {
                scanline[i << 1] = 0xFF000000 | colorA;
                scanline[(i << 1) + 1] = 0xFF000000 | colorB;
            } else {
                scanline[i] = 0xFF000000 | colorA;
                scanline[i + length] = 0xFF000000 | colorB;
            }
            r1 += dr;
            g1 += dg;
            b1 += db;
        }
        if (vertical) {
            g.drawRGB(scanline, 0, 2, 0, 0, 2, length, false);
            g.drawRGB(scanline, 0, 2, 2, 0, 2, length, false);
            g.drawRGB(scanline, 0, 2, 4, 0, 2, length, false);
            g.drawRGB(scanline, 0, 2, 6, 0, 2, length, false);
        } else {
            g.drawRGB(scanline, 0, length, 0, 0, length, 2, false);
            g.drawRGB(scanline, 0, length, 0, 2, length, 2, false);
            g.drawRGB(scanline, 0, length, 0, 4, length, 2, false);
            g.drawRGB(scanline, 0, length, 0, 6, length, 2, false);
        }
        return image;
    }

    public static int stringWidth(char[] chars, int offset, int length) {
        int width = font.stringWidth(chars, offset, length);
        if (useFallback) {
            int fallbackWidth = fallbackFont.stringWidth(chars, offset, length) + fallbackDx;
            if (fallbackWidth > width) width = fallbackWidth;
        }
        return width;
    }

    public static int getLineHeight() {
        return font.lineHeight;
    }

    public static void drawText(char[] chars, int start, int length, int x, int y) {
        if (length <= 0) {
            return;
        }
        if (useFallback) {
            drawGlyphs(fallbackFont, chars, start, length, x + fallbackDx, y + fallbackDy);
        }
        drawGlyphs(font, chars, start, length, x, y);
    }

    private static void drawGlyphs(Font font, char[] chars, int start, int length, int x, int y) {
        int cursor = start;
        int originX = x;
        while (length > 0) {
            char ch = chars[cursor];
            switch (ch) {
                case '\n' -> {
                    x = originX;
                    y += font.lineHeight;
                }
                case '\u00ad' -> {
                    if (length != 1 && chars[cursor + 1] != '\n') {
                        break;
                    }
                    ch = '-';
                }
                case '\u0003' -> ch = ' ';
            }
            ch = (char)(ch & 0xFF);
            int advance = font.glyphs[ch + 256];
            if (advance != 0) {
                int glyphHeight = font.glyphs[ch + 512];
                if (glyphHeight > 0) {
                    int glyphY = font.glyphs[ch];
                    int imgX = font.glyphs[ch + 768];
                    int imgY = font.glyphs[ch + 1024] & 0xFF;
                    Image image = font.pages[ch >> font.pageShift];
                    drawRegion(image, imgX, imgY, advance, glyphHeight, 0, x, y + glyphY);
                    if (font.doubled) {
                        x++;
                        drawRegion(image, imgX, imgY, advance, glyphHeight, 0, x, y + glyphY);
                    }
                }
                x += advance + 1;
            }
            cursor++;
            length--;
        }
    }

    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void fillGradient(int x, int y, int width, int height, int start, int end) {
        int r1 = start >> 16;
        int g1 = (start >> 8) & 0xFF;
        int b1 = start & 0xFF;
        int r2 = end >> 16;
        int g2 = (end >> 8) & 0xFF;
        int b2 = end & 0xFF;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int half = height > 1 ? height >> 1 : 1;
        for (int i = 0; i < height; i++) {
            int step;
            if (i < height >> 1) {
                step = i;
            } else if (i == height >> 1) {
                r1 = r2;
                g1 = g2;
                b1 = b2;
                step = 0;
            } else {
                step = (height >> 1) - i;
            }
            graphics.setColor(
                    r1 + dr * step / half,
                    g1 + dg * step / half,
                    b1 + db * step / half
            );
            graphics.drawLine(x, y + i, x + width, y + i);
        }
    }
}
