import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The cut scenes (type 125, ids 30776-30809) as CutScene.loadCells reads them: the row count; per row a byte
// and its cell count; per cell a byte, its panel count, three bytes and its transitions (kind << 4 | variant);
// per panel its command count << 4 | border, x, y, right, bottom (12 bits each), the border colour if any,
// then the commands (type << 4 first; 1 line, 2 text, 3 fill, 4 gradient, 5 stripes, 6 rays, 8 image).
// The text styles (30810, loadStyles): a count, then per style its flags (8 bold, 4 box, 2 frame, 1 shadow),
// the offset of its font name (13315), its colour and the colours the flags add. Texts: 13314.
final class CutScenes
{
    /**
     * The index in this array is the align value, put into bits 2 and 3 of a line or text command:
     * "left" is 1, so a line gets 0x10 | 1 << 2 = 0x14.
     */
    static final String[] ALIGN = {"center", "left", "right"};

    /**
     * Every line's words are kept so build() can read them again once the text offsets are known.
     */
    final List<List<String>> lines = new ArrayList<>();
    final Map<String, Texts.Text> texts = new HashMap<>();
    final Map<String, Texts.Text> fonts = new HashMap<>();
    final List<String> styles = new ArrayList<>();

    // cutscenes.txt: registers the texts and font names before Texts.encode()
    CutScenes(List<String> source)
    {
        for (String line : source)
        {
            List<String> words = Menus.split(line);
            lines.add(words);
            for (String word : words)
            {
                // Quoted words are texts, each registered once however often it appears; the
                // quotes are cut off before it is added.
                if (word.startsWith("\"") && !texts.containsKey(word))
                {
                    texts.put(word, Texts.add(13314, -1, word.substring(1, word.length() - 1)));
                }
            }
            // Styles are listed here, before build(), so a command may name a style whose line
            // comes later.
            if (words.get(0).equals("style"))
            {
                styles.add(words.get(1));
                // A font shared by several styles is added once.
                fonts.computeIfAbsent(words.get(2), name -> Texts.add(13315, -1, name));
            }
        }
    }

    // after Texts.place(): the styles and the cut scenes
    void build()
    {
        ByteArrayOutputStream styleData = new ByteArrayOutputStream();
        // The style count goes first; the constructor has already counted every style line,
        // wherever it stands.
        styleData.write(styles.size());
        // a scene: rows of cells; a cell: its two header bytes and its panels
        List<List<List<byte[]>>> rows = null;
        int id = 0;
        for (List<String> words : lines)
        {
            switch (words.get(0))
            {
                case "style":
                    styleData.writeBytes(style(words));
                    break;
                case "cutscene":
                    // This writes out the scene before this one; the first time, rows is still
                    // null and nothing is written.
                    write(id, rows);
                    id = Integer.parseInt(words.get(2));
                    rows = new ArrayList<>();
                    break;
                case "row":
                    // Row, cell and panel lines belong to the last cutscene line above them.
                    rows.add(new ArrayList<>());
                    break;
                case "cell":
                {
                    List<byte[]> cell = new ArrayList<>();
                    // A cell starts with its transitions byte ("cell 2 3" gives 0x23); its panels
                    // follow it in the list.
                    cell.add(new byte[] {(byte) (Integer.parseInt(words.get(1)) << 4 | Integer.parseInt(words.get(2)))});
                    rows.get(rows.size() - 1).add(cell);
                    break;
                }
                case "panel":
                {
                    List<List<byte[]>> row = rows.get(rows.size() - 1);
                    row.get(row.size() - 1).add(panel(words));
                    break;
                }
                default:
                    throw new IllegalStateException("cutscenes.txt: " + words);
            }
        }
        // The last scene has no following cutscene line to write it.
        write(id, rows);
        DataBuilder.put(30810, 125, styleData.toByteArray());
    }

    private static void write(int id, List<List<List<byte[]>>> rows)
    {
        if (rows == null)
        {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Counts are single bytes, so only the low eight bits of each size are written.
        out.write(rows.size());
        for (List<List<byte[]>> row : rows)
        {
            out.write(0);
            out.write(row.size());
            for (List<byte[]> cell : row)
            {
                // There are six header bytes per cell; the panel count is the list size less the
                // transitions byte.
                out.writeBytes(new byte[] {0, (byte) (cell.size() - 1), 0, 0, 0, cell.get(0)[0]});
                for (byte[] panel : cell.subList(1, cell.size()))
                {
                    out.writeBytes(panel);
                }
            }
        }
        DataBuilder.put(id, 125, out.toByteArray());
    }

    // "style NAME FONT COLOUR [bold] [box COLOUR] [frame COLOUR] [shadow COLOUR DX DY]"
    private byte[] style(List<String> words)
    {
        int flags = 0;
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        for (String flag : new String[] {"box", "frame", "shadow"})
        {
            int at = words.indexOf(flag);
            // Index 0 is "style" itself, so a flag is only found from word 1 on.
            if (at > 0)
            {
                flags |= flag.equals("box") ? 4 : flag.equals("frame") ? 2 : 1;
                // The extra colours go in the fixed order box, frame, shadow, whatever the order
                // of the words.
                extra.writeBytes(colour(words.get(at + 1)));
                if (flag.equals("shadow"))
                {
                    // DX goes in the high nibble and DY in the low one: "shadow 0 1 -1" gives
                    // 0x1F.
                    extra.write(Integer.parseInt(words.get(at + 2)) << 4 | Integer.parseInt(words.get(at + 3)) & 0xF);
                }
            }
        }
        if (words.contains("bold"))
        {
            flags |= 8;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(flags);
        // The font is found by the same word the constructor registered it under.
        out.writeBytes(DataBuilder.shorts(fonts.get(words.get(2)).offset));
        out.writeBytes(colour(words.get(3)));
        out.writeBytes(extra.toByteArray());
        return out.toByteArray();
    }

    // "panel X Y RIGHT BOTTOM [border COLOUR] | command | command ..."
    private byte[] panel(List<String> words)
    {
        List<byte[]> commands = new ArrayList<>();
        // Commands are the runs of words after each bar; a panel without a bar has none.
        int bar = words.indexOf("|");
        while (bar > 0)
        {
            int next = words.subList(bar + 1, words.size()).indexOf("|");
            // next becomes an index into words, or the size of words after the last bar.
            next = next < 0 ? words.size() : bar + 1 + next;
            commands.add(command(words.subList(bar + 1, next)));
            bar = next < words.size() ? next : -1;
        }
        boolean border = words.get(5).equals("border");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The command count takes the high nibble, 0 to 15; bit 0 says a border colour follows the
        // corners.
        out.write(commands.size() << 4 | (border ? 1 : 0));
        out.writeBytes(pair(number(words.get(1)), number(words.get(2))));
        out.writeBytes(pair(number(words.get(3)), number(words.get(4))));
        if (border)
        {
            out.writeBytes(colour(words.get(6)));
        }
        for (byte[] command : commands)
        {
            out.writeBytes(command);
        }
        return out.toByteArray();
    }

    private byte[] command(List<String> w)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (w.get(0))
        {
            case "line": // line STYLE ALIGN X Y "TEXT"
                out.write(0x10 | List.of(ALIGN).indexOf(w.get(2)) << 2);
                // 0 means no style; a style's number is its place among the style lines plus one.
                out.write(styles.indexOf(w.get(1)) + 1);
                out.writeBytes(DataBuilder.shorts(texts.get(w.get(5)).offset));
                out.writeBytes(pair(number(w.get(3)), number(w.get(4))));
                break;
            case "text": // text STYLE ALIGN [bottom] "TEXT"
                out.write(0x20 | List.of(ALIGN).indexOf(w.get(2)) << 2 | (w.get(3).equals("bottom") ? 1 : 0));
                out.write(styles.indexOf(w.get(1)) + 1);
                // The text is always the last word, with or without "bottom".
                out.writeBytes(DataBuilder.shorts(texts.get(w.get(w.size() - 1)).offset));
                break;
            case "fill": // fill COLOUR
                out.write(0x30);
                out.writeBytes(colour(w.get(1)));
                break;
            case "gradient": // gradient vertical|horizontal FROM TO (top to bottom or left to right)
                out.write(0x40 | (w.get(1).equals("horizontal") ? 4 : 0));
                // The second colour goes out first.
                out.writeBytes(colour(w.get(3)));
                out.writeBytes(colour(w.get(2)));
                break;
            case "stripes": // stripes vertical|horizontal COLOUR [uneven]
                out.write(0x50 | (w.get(1).equals("horizontal") ? 4 : 0) | (w.contains("uneven") ? 1 : 0));
                out.writeBytes(colour(w.get(2)));
                break;
            case "rays": // rays COLOUR X Y [uneven]: around X, Y of the panel
                out.write(0x60 | (w.contains("uneven") ? 1 : 0));
                out.writeBytes(colour(w.get(1)));
                out.writeBytes(pair(number(w.get(2)), number(w.get(3))));
                break;
            case "image": // image ID X Y: X and Y have 12 bits each
            {
                int id = number(w.get(1));
                // The id goes out as two bytes, high first: id 300 gives 0x01, 0x2C.
                out.writeBytes(new byte[] {(byte) 0x80, (byte) (id >> 8), (byte) id});
                out.writeBytes(pair(number(w.get(2)), number(w.get(3))));
                break;
            }
            default:
                throw new IllegalStateException("cutscenes.txt: " + w);
        }
        return out.toByteArray();
    }

    private static int number(String word)
    {
        return Integer.parseInt(word);
    }

    // two 12-bit values in three bytes
    private static byte[] pair(int a, int b)
    {
        // a = 0x123 and b = 0x456 give 0x12, 0x34, 0x56; only the low 12 bits of each survive.
        return new byte[] {(byte) (a >> 4), (byte) ((a & 0xF) << 4 | b >> 8 & 0xF), (byte) b};
    }

    private static byte[] colour(String hex)
    {
        int c = Integer.parseInt(hex, 16);
        // "FF8000" gives 0xFF, 0x80, 0x00; anything above 24 bits is dropped.
        return new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c};
    }
}
