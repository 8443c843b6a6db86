/*
 * Draws the characters 32-255 of a desktop font in white onto one 256-pixel-wide page and writes
 * that page as a PNG, together with per-character tables, in the .fpak layout. A first pass lays
 * out the glyphs row by row and fills the tables, and a second pass draws them at the recorded
 * positions.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

// A bitmap font file (.fpak) as Font reads it: line height, glyph height, page shift, doubled, page count,
// each page (length, PNG of white glyphs), then five tables of 256: y offset, advance, height, page x (two
// bytes), page y. Drawn from a system font of the build machine.
final class Fonts
{
    static void write(File file, String name, int style, int size) throws Exception
    {
        java.awt.Font font = new java.awt.Font(name, style, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        java.awt.FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        // The row height of a glyph cell is ascent plus descent.
        int height = metrics.getAscent() + metrics.getDescent();
        int pageWidth = 256;
        int[][] tables = new int[5][256];
        int x = 0;
        int y = 0;
        for (int c = 32; c < 256; c++)
        {
            // Control codes 127-159 and the soft hyphen are skipped, so all their table values
            // stay 0.
            if (c >= 127 && c < 160 || c == 0xAD)
            {
                continue;
            }
            int width = Math.max(1, metrics.charWidth((char) c));
            // Wraps to a new row when the glyph would run past the 256-pixel page edge.
            if (x + width > pageWidth)
            {
                x = 0;
                y += height;
            }
            // The advance is one less than the cell width, at least 1: a width of 7 gives 6.
            tables[1][c] = Math.max(1, width - 1);
            // A height of 0 marks the space as blank, so the drawing pass skips it.
            tables[2][c] = c == ' ' ? 0 : height;
            tables[3][c] = x;
            tables[4][c] = y;
            x += width;
        }
        // Character 3 gets the advance of the space.
        tables[1][3] = tables[1][' '];
        BufferedImage page = new BufferedImage(pageWidth, y + height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = page.createGraphics();
        g.setFont(font);
        g.setColor(java.awt.Color.WHITE);
        for (int c = 33; c < 256; c++)
        {
            if (tables[2][c] > 0)
            {
                // drawString takes the baseline, so ascent is added to the row's top.
                g.drawString(String.valueOf((char) c), tables[3][c], tables[4][c] + metrics.getAscent());
            }
        }
        int[] pixels = page.getRGB(0, 0, pageWidth, page.getHeight(), null, 0, pageWidth);
        byte[] png = DataBuilder.png(pageWidth, page.getHeight(), null, pixels);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) metrics.getHeight(), (byte) height, 8, 0, 1});
        out.writeBytes(DataBuilder.shorts(png.length));
        out.writeBytes(png);
        // Table 0 is never set and is written as zeros; table 3 is the only two-byte table.
        for (int t = 0; t < 5; t++)
        {
            for (int c = 0; c < 256; c++)
            {
                if (t == 3)
                {
                    out.writeBytes(DataBuilder.shorts(tables[t][c]));
                }
                else
                {
                    out.write(tables[t][c]);
                }
            }
        }
        Files.write(file.toPath(), out.toByteArray());
    }
}
