import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The lyrics of the battles (battles.txt) as BattleCanvas.buildLyrics reads them. A battle level has its lyric
// texts (type 11, the id loadLevel names), a bit stream (type 125, 30720 + 2k) and a word stream (30721 + 2k).
// The word stream holds per round the text id of each of the four rows. The bit stream holds per round and row
// three groups: the beats (length, a spare byte, a bit per character of the row), the words played with an
// arrow (length, then start and length of each) and the cells (count and variants in a byte, the best and the
// good cell in a byte, then number and weight of each word). The cell words are texts of 31745, which 31744
// numbers from 1 by their offsets.
final class Battles
{
    static final int[] LEVELS = {2, 5, 7, 9, 11, 14, 16, 19, 21, 23, 26, 28, 30, 32, 35, 37, 39, 41, 43, 46, 48, 50,
            52, 54, 56, 58, 61, 62};
    static final int[] TEXTS = {27650, 27651, 27652, 27653, 24576, 27654, 24577, 24578, 24579, 24580, 24581, 24582,
            24583, 25600, 25601, 25602, 25603, 25604, 25605, 25606, 25607, 26625, 26626, 26627, 26628, 26629, 26630,
            26631};

    private final List<List<String>> verses = new ArrayList<>();
    // per level: the verse of each round, and the texts of its rounds and rows
    private final int[][] rounds = new int[LEVELS.length][];
    private final Texts.Text[][][] rows = new Texts.Text[LEVELS.length][][];
    private final Map<String, Texts.Text> words = new LinkedHashMap<>();

    // reads the verses and levels and registers their texts
    Battles(List<String> lines, List<String> scenes)
    {
        Map<Integer, Integer> slots = new HashMap<>();
        for (String scene : scenes)
        {
            String[] f = scene.trim().split("\\s+");
            if (f[1].equals("battle"))
            {
                int mode = Integer.parseInt(f[2]);
                int number = Integer.parseInt(f[0]);
                slots.put(number, mode == 1 || mode == 4 ? 3 : mode == 7 ? 5 : mode == 6 || number == 52 ? 4 : 6);
            }
        }
        for (String line : lines)
        {
            if (line.equals("verse"))
            {
                verses.add(new ArrayList<>());
            }
            else if (line.startsWith("level "))
            {
                String[] f = line.substring(6).split(":?\\s+");
                int k = java.util.Arrays.binarySearch(LEVELS, Integer.parseInt(f[0]));
                rounds[k] = new int[f.length - 1];
                for (int r = 1; r < f.length; r++)
                {
                    rounds[k][r - 1] = Integer.parseInt(f[r]) - 1;
                }
                check(rounds[k].length == slots.get(LEVELS[k]), line);
            }
            else
            {
                verses.get(verses.size() - 1).add(line);
            }
        }
        for (int k = 0; k < LEVELS.length; k++)
        {
            Map<String, Texts.Text> texts = new HashMap<>();
            int resource = TEXTS[k];
            rows[k] = new Texts.Text[rounds[k].length][4];
            for (int r = 0; r < rounds[k].length; r++)
            {
                for (int row = 0; row < 4; row++)
                {
                    String[] parts = verses.get(rounds[k][r]).get(row).split(" \\| ");
                    rows[k][r][row] = texts.computeIfAbsent(parts[0], t -> Texts.add(resource, -1, t));
                    check(parts.length == (row == 0 ? 1 : 2), parts[0]);
                    for (int w = 1; w < parts.length; w++)
                    {
                        for (String word : parts[w].split(" "))
                        {
                            check(word.length() <= 9, word);
                            words.computeIfAbsent(word, t -> Texts.add(31745, -1, t));
                        }
                    }
                }
            }
        }
    }

    static void check(boolean ok, String line)
    {
        if (!ok)
        {
            throw new IllegalStateException("battles.txt: " + line);
        }
    }

    // the streams of every level and the word offsets, once the texts have their places
    void build()
    {
        int[] offsets = new int[words.size()];
        List<String> numbered = new ArrayList<>(words.keySet());
        for (int i = 0; i < offsets.length; i++)
        {
            offsets[i] = words.get(numbered.get(i)).offset;
        }
        DataBuilder.put(31744, 125, DataBuilder.shorts(offsets));
        for (int k = 0; k < LEVELS.length; k++)
        {
            ByteArrayOutputStream bits = new ByteArrayOutputStream();
            ByteArrayOutputStream ids = new ByteArrayOutputStream();
            for (int r = 0; r < rounds[k].length; r++)
            {
                for (int row = 0; row < 4; row++)
                {
                    ids.writeBytes(DataBuilder.shorts(rows[k][r][row].offset));
                    row(verses.get(rounds[k][r]).get(row).split(" \\| "), numbered, bits);
                }
            }
            DataBuilder.put(30720 + 2 * k, 125, bits.toByteArray());
            DataBuilder.put(30721 + 2 * k, 125, ids.toByteArray());
        }
    }

    // the groups of a row: 16 beats (14 spread over the letters before its last word, then that word's
    // brackets, which the marker reaches on the last two beats), four words of the line, the cells
    private static void row(String[] parts, List<String> numbered, ByteArrayOutputStream out)
    {
        String text = parts[0];
        int last = text.lastIndexOf(' ') + 1;
        List<Integer> letters = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i < last - 1; i++)
        {
            if (Character.isLetter(text.charAt(i)))
            {
                letters.add(i);
                if (i > 0 && text.charAt(i - 1) == ' ')
                {
                    starts.add(i);
                }
            }
        }
        check(text.length() < 100 && letters.size() >= 27 && letters.get(0) == 0 && starts.size() >= 4
                && text.charAt(last) == '(' && text.endsWith(")") && last < text.length() - 2, text);
        byte[] beats = new byte[text.length() + 7 >> 3];
        for (int b = 0; b < 14; b++)
        {
            int at = letters.get(b * (letters.size() - 1) / 13);
            beats[at >> 3] |= 0x80 >> (at & 7);
        }
        beats[last >> 3] |= 0x80 >> (last & 7);
        beats[text.length() - 1 >> 3] |= 0x80 >> (text.length() - 1 & 7);
        out.write(beats.length + 2);
        out.write(0);
        out.writeBytes(beats);
        out.write(9);
        for (int w = 0; w < 4; w++)
        {
            int start = starts.get((2 * w + 1) * starts.size() / 8);
            int end = start;
            while (Character.isLetter(text.charAt(end)))
            {
                end++;
            }
            out.write(start);
            out.write(end - start);
        }
        if (parts.length == 1)
        {
            out.write(0);
            return;
        }
        // four words: the first the best, the second good
        out.write(14 << 4);
        out.write(0x12);
        for (String word : parts[1].split(" "))
        {
            int number = numbered.indexOf(word) + 1;
            out.writeBytes(new byte[] {(byte) (number >> 8), (byte) number, 1});
        }
    }
}
