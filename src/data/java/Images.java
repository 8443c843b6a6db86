import java.util.List;

// Placeholder art (images.txt), sized as the drawing code needs it:
// "image ID W H COLOUR" a PNG of one colour (AARRGGBB, or RRGGBB for opaque);
// "indexed ID W H COLOUR COLOUR" a PNG with a two-colour palette, filled with the first;
// "palette ID COLOUR COLOUR" the PLTE data (and CRC) that a keyed image ID | PALETTE << 16 copies over it;
// "transition ID" the wipe of ScreenUtil.drawTiledBackground: 33 strips of 4 rows, from clear to black.
final class Images
{
    static void build(List<String> lines) throws Exception
    {
        for (String line : lines)
        {
            String[] f = line.trim().split("\\s+");
            int id = Integer.parseInt(f[1]);
            switch (f[0])
            {
                case "image":
                {
                    int w = Integer.parseInt(f[2]);
                    int h = Integer.parseInt(f[3]);
                    int[] pixels = new int[w * h];
                    java.util.Arrays.fill(pixels, colour(f[4]));
                    DataBuilder.put(id, 1, DataBuilder.png(w, h, null, pixels));
                    break;
                }
                case "indexed":
                {
                    int w = Integer.parseInt(f[2]);
                    int h = Integer.parseInt(f[3]);
                    DataBuilder.put(id, 1, DataBuilder.png(w, h, new int[] {colour(f[4]), colour(f[5])}, new int[w * h]));
                    break;
                }
                case "palette":
                    DataBuilder.put(id, 6, DataBuilder.paletteEntry(new int[] {colour(f[2]), colour(f[3])}));
                    break;
                case "transition":
                    DataBuilder.put(id, 1, transition());
                    break;
                default:
                    throw new IllegalStateException("images.txt: " + line);
            }
        }
    }

    static int colour(String hex)
    {
        long value = Long.parseLong(hex, 16);
        return (int) (hex.length() <= 6 ? value | 0xFF000000L : value);
    }

    // strip k covers k of each 16 pixels of a 4 x 4 dither; strips from 16 on the same in rows
    private static byte[] transition() throws Exception
    {
        int[] order = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
        int w = 8;
        int h = 33 * 4;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++)
        {
            int strip = Math.min(y >> 2, 31);
            int level = strip & 15;
            for (int x = 0; x < w; x++)
            {
                int rank = strip < 16 ? order[(y & 3) * 4 + (x & 3)] : (y & 3) * 4 + (x & 3);
                pixels[y * w + x] = rank < level || y >> 2 == 15 || y >> 2 >= 31 ? 0xFF000000 : 0;
            }
        }
        return DataBuilder.png(w, h, null, pixels);
    }
}
