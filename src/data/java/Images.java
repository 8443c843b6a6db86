import java.util.List;

// Placeholder art (images.txt), sized as the drawing code needs it:
// "image ID W H COLOUR" a PNG of one colour (AARRGGBB, or RRGGBB for opaque);
// "indexed ID W H COLOUR COLOUR" a PNG with a two-colour palette, filled with the first;
// "palette ID COLOUR COLOUR" the PLTE data (and CRC) that a keyed image ID | PALETTE << 16 copies over it;
// "transition ID" the wipe of ScreenUtil.drawTiledBackground: 33 strips of 4 rows, from clear to black;
// "sprite ID FRAME W H COLOUR" a character (type 4) whose frame is the image FRAME of one colour.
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
                case "sprite":
                {
                    int frame = Integer.parseInt(f[2]);
                    int w = Integer.parseInt(f[3]);
                    int h = Integer.parseInt(f[4]);
                    int[] pixels = new int[w * h];
                    java.util.Arrays.fill(pixels, colour(f[5]));
                    DataBuilder.put(frame, 1, DataBuilder.png(w, h, null, pixels));
                    DataBuilder.put(id, 4, sprite(frame, w, h));
                    break;
                }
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

    // a sprite as Sprite reads it with external frames: the frame ids, format 0 (one-byte fields), the bounding
    // box (left, right, top, bottom: the anchor is the top centre), no children, the key frames (image, x, y, w, h),
    // one point, the frames (a part each: flags, dx, dy, key frame) and the poses 0-5 (one frame each, with its
    // ticks, type and four shorts): pose 1, the beaten one, shows the image crouched by a quarter
    private static byte[] sprite(int frame, int w, int h)
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes(new byte[] {1, 1});
        out.writeBytes(DataBuilder.shorts(frame));
        out.write(0);
        out.writeBytes(DataBuilder.shorts(-w / 2, w / 2, 0, h));
        out.writeBytes(new byte[] {0, 2, 0, 0, 0, (byte) w, (byte) h, 0, 0, (byte) (h / 4), (byte) w, (byte) (h - h / 4)});
        out.write(1);
        out.writeBytes(DataBuilder.shorts(0));
        out.writeBytes(new byte[] {2, 1, 0, (byte) (-w / 2), 0, 0, 1, 0, (byte) (-w / 2), (byte) (h / 4), 1, 6});
        for (int pose = 0; pose < 6; pose++)
        {
            out.writeBytes(new byte[] {1, (byte) (pose == 1 ? 1 : 0), 1, 0});
            out.writeBytes(DataBuilder.shorts(0, 0, 0, 0));
        }
        return out.toByteArray();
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
