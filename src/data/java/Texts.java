import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// The game's texts, encoded as TextDecoder reads them: 1 + a byte is a literal character; a byte with bit 7
// set and the next byte name a word of Words.dat (12 bits) with its case, space and punctuation (3 bits);
// bytes 2..127 are one-byte codes for either, through the first 252 bytes of Words.dat.
// A text of a text resource stands at byte offset + 1 of it, ended by a 0.
final class Texts
{
    static final class Text
    {
        final int resource;
        int offset;
        final String value;
        List<int[]> tokens;
        byte[] encoded;

        Text(int resource, int offset, String value)
        {
            this.resource = resource;
            this.offset = offset;
            this.value = value;
        }
    }

    static final List<Text> texts = new ArrayList<>();
    static final Map<String, Integer> words = new LinkedHashMap<>();
    // token (hi << 8 | lo) -> one-byte code
    static final Map<Integer, Integer> codes = new HashMap<>();

    // texts.txt: "[id]" starts the texts of a resource; "offset<TAB>text" with \n for a new line
    static void load(List<String> lines)
    {
        int resource = 0;
        for (String line : lines)
        {
            if (line.startsWith("["))
            {
                resource = Integer.parseInt(line.substring(1, line.indexOf(']')));
                continue;
            }
            int tab = line.indexOf('\t');
            add(resource, Integer.parseInt(line.substring(0, tab).trim()), line.substring(tab + 1).replace("\\n", "\n"));
        }
    }

    // a text at a fixed offset of a resource, or (offset -1) placed after them; resource 0: a text inside other data
    static Text add(int resource, int offset, String value)
    {
        Text text = new Text(resource, offset, value);
        texts.add(text);
        return text;
    }

    // the tokens of a text: {hi, lo} pairs, hi 1 for a literal character
    private static List<int[]> tokenize(String value)
    {
        List<int[]> tokens = new ArrayList<>();
        int i = 0;
        while (i < value.length())
        {
            char c = value.charAt(i);
            int end = i;
            while (end < value.length() && end - i < 31 && isLetter(value.charAt(end)))
            {
                end++;
            }
            String word = value.substring(i, end);
            int mode = caseMode(word);
            if (end > i && mode >= 0)
            {
                char next = end < value.length() ? value.charAt(end) : 0;
                char after = end + 1 < value.length() ? value.charAt(end + 1) : 0;
                if (next == ' ')
                {
                    mode += 3;
                    end++;
                }
                else if (mode == 0 && next == '.')
                {
                    mode = 6;
                    end++;
                }
                else if (mode == 0 && next == ',' && after == ' ')
                {
                    mode = 7;
                    end += 2;
                }
                int index = words.computeIfAbsent(word.toLowerCase(), w -> words.size());
                tokens.add(new int[] {0x80 | mode << 4, index});
                i = end;
            }
            else
            {
                tokens.add(new int[] {1, c > 255 || c == 0 ? '?' : c});
                i++;
            }
        }
        return tokens;
    }

    private static boolean isLetter(char c)
    {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    // 0 lower case, 1 capitalized, 2 upper case, -1 none of them
    private static int caseMode(String word)
    {
        if (word.isEmpty())
        {
            return -1;
        }
        if (word.equals(word.toLowerCase()))
        {
            return 0;
        }
        if (word.length() > 1 && word.equals(word.toUpperCase()))
        {
            return 2;
        }
        return word.substring(1).equals(word.substring(1).toLowerCase()) && Character.isUpperCase(word.charAt(0)) ? 1 : -1;
    }

    // numbers the words by length, chooses the one-byte codes and encodes every text: the bytes of Words.dat
    static byte[] encode()
    {
        for (Text text : texts)
        {
            text.tokens = tokenize(text.value);
        }
        // words are numbered by length, then in the order met
        List<String> sorted = new ArrayList<>(words.keySet());
        sorted.sort((a, b) -> a.length() - b.length());
        Map<String, Integer> numbers = new HashMap<>();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        int number = 0;
        for (int length = 1; length < 32; length++)
        {
            for (String word : sorted)
            {
                if (word.length() == length)
                {
                    numbers.put(word, number++);
                    table.writeBytes(word.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                }
            }
            table.write(0);
        }
        if (number > 4096)
        {
            throw new IllegalStateException("more than 4096 words");
        }
        List<String> byIndex = new ArrayList<>(words.keySet());
        for (Text text : texts)
        {
            for (int[] token : text.tokens)
            {
                if (token[0] != 1)
                {
                    int n = numbers.get(byIndex.get(token[1]));
                    token[0] |= n >> 8;
                    token[1] = n & 0xFF;
                }
            }
        }
        chooseCodes();
        byte[] head = new byte[252];
        for (Map.Entry<Integer, Integer> code : codes.entrySet())
        {
            head[code.getValue() - 2] = (byte) (code.getKey() >> 8);
            head[code.getValue() + 124] = (byte) (code.getKey() & 0xFF);
        }
        for (Text text : texts)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int[] token : text.tokens)
            {
                Integer code = codes.get(token[0] << 8 | token[1]);
                if (code != null)
                {
                    out.write(code);
                }
                else
                {
                    out.write(token[0]);
                    out.write(token[1]);
                }
            }
            out.write(0);
            text.encoded = out.toByteArray();
        }
        ByteArrayOutputStream words = new ByteArrayOutputStream();
        words.writeBytes(head);
        words.writeBytes(table.toByteArray());
        return words.toByteArray();
    }

    // first the tokens of texts that don't fit before the next fixed text, then the most used ones
    private static void chooseCodes()
    {
        Map<Integer, Integer> uses = new HashMap<>();
        for (Text text : texts)
        {
            int room = room(text);
            for (int[] token : text.tokens)
            {
                int key = token[0] << 8 | token[1];
                if (room < 2 * text.tokens.size() + 1)
                {
                    codes.putIfAbsent(key, codes.size() + 2);
                }
                uses.merge(key, 1, Integer::sum);
            }
        }
        List<Integer> common = new ArrayList<>(uses.keySet());
        common.sort((a, b) -> uses.get(b) - uses.get(a));
        for (int key : common)
        {
            if (codes.size() >= 126)
            {
                break;
            }
            codes.putIfAbsent(key, codes.size() + 2);
        }
        if (codes.size() > 126)
        {
            throw new IllegalStateException("more than 126 one-byte codes");
        }
    }

    // bytes free from a fixed text to the next fixed text of its resource
    private static int room(Text text)
    {
        int room = Integer.MAX_VALUE;
        if (text.resource != 0 && text.offset >= 0)
        {
            for (Text other : texts)
            {
                if (other.resource == text.resource && other.offset > text.offset)
                {
                    room = Math.min(room, other.offset - text.offset);
                }
            }
        }
        return room;
    }

    // places the texts in their resources (type 11 entries of the packs)
    static void place()
    {
        Map<Integer, List<Text>> resources = new TreeMap<>();
        for (Text text : texts)
        {
            if (text.resource != 0)
            {
                resources.computeIfAbsent(text.resource, k -> new ArrayList<>()).add(text);
            }
        }
        for (Map.Entry<Integer, List<Text>> resource : resources.entrySet())
        {
            byte[] data = new byte[0x10000];
            boolean[] used = new boolean[data.length];
            int end = 1;
            for (Text text : resource.getValue())
            {
                if (text.offset >= 0)
                {
                    for (int i = 0; i < text.encoded.length; i++)
                    {
                        if (used[text.offset + 1 + i])
                        {
                            throw new IllegalStateException("text at " + text.offset + " of " + resource.getKey()
                                    + " runs into the next: " + text.value);
                        }
                        used[text.offset + 1 + i] = true;
                        data[text.offset + 1 + i] = text.encoded[i];
                    }
                    end = Math.max(end, text.offset + 1 + text.encoded.length);
                }
            }
            for (Text text : resource.getValue())
            {
                if (text.offset < 0)
                {
                    text.offset = end - 1;
                    System.arraycopy(text.encoded, 0, data, end, text.encoded.length);
                    end += text.encoded.length;
                }
            }
            byte[] payload = new byte[end];
            System.arraycopy(data, 0, payload, 0, end);
            DataBuilder.put(resource.getKey(), 11, payload);
        }
    }
}
