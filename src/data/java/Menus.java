/*
 * Parses menus.txt into records, registering each quoted text as it goes, and later lays the
 * records out in one resource. build first sorts the records by kind. It then places them using
 * bodies whose references are blank, which have the same size as the final bodies. Next it derives
 * each kind's start offset, and finally it writes the real bodies, with their references resolved
 * to the offsets of the named records.
 */
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The menus (resource 11265) as GameEngine.loadHeader and SpecEntry read them: 12 shorts (where each kind
// of record starts, counted from the header's end), the header's size, then the records ordered by kind.
// menus.txt: "name[@byte] kind args... [> name name ...]"; kinds: popup (4), item (5), key (6), group (7),
// command (8), toggle (9), shown (10), greyed (11); a group's @byte is where the code reads it.
final class Menus
{
    /**
     * 24 bytes of start shorts plus four more, of which only byte 27 (the header size) is set.
     */
    static final int HEADER = 12 * 2 + 4;
    static final String[] KINDS = {"popup", "item", "key", "group", "command", "toggle", "shown", "greyed"};

    static final class Record
    {
        String name;
        int kind;
        /**
         * -1 means the record is not fixed; otherwise the position counts from the header's end.
         */
        int at = -1;
        List<String> args = new ArrayList<>();
        List<Texts.Text> texts = new ArrayList<>();
        String[] refs = new String[0];
        int offset;
    }

    final List<Record> records = new ArrayList<>();

    Menus(List<String> lines)
    {
        for (String line : lines)
        {
            Record record = new Record();
            int arrow = line.indexOf(" > ");
            if (arrow >= 0)
            {
                record.refs = line.substring(arrow + 3).trim().split("\\s+");
                line = line.substring(0, arrow);
            }
            List<String> words = split(line);
            record.name = words.get(0);
            if (record.name.contains("@"))
            {
                // The @ value is a position in the whole resource, so "@40" becomes 40 - 28 = 12.
                record.at = Integer.parseInt(record.name.substring(record.name.indexOf('@') + 1)) - HEADER;
                record.name = record.name.substring(0, record.name.indexOf('@'));
            }
            // An unknown kind gives -1 + 4 = 3, which no pass in build collects, so such a line is
            // left out.
            record.kind = List.of(KINDS).indexOf(words.get(1)) + 4;
            for (String arg : words.subList(2, words.size()))
            {
                if (arg.startsWith("\""))
                {
                    // The null placeholder keeps each text's position among the arguments, and
                    // body takes texts in that order.
                    record.texts.add(Texts.add(0, -1, arg.substring(1, arg.length() - 1)));
                    record.args.add(null);
                }
                else
                {
                    record.args.add(arg);
                }
            }
            records.add(record);
        }
    }

    // the words of a line, a quoted text as one word
    static List<String> split(String line)
    {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length())
        {
            if (line.charAt(i) == ' ')
            {
                i++;
                continue;
            }
            // A quoted word ends after its closing quote; when no closing quote or space is found,
            // indexOf gives -1 (or 0 after the + 1), and the word runs to the end of the line.
            int end = line.charAt(i) == '"' ? line.indexOf('"', i + 1) + 1 : line.indexOf(' ', i);
            end = end <= 0 ? line.length() : end;
            words.add(line.substring(i, end));
            i = end;
        }
        return words;
    }

    void build()
    {
        Map<String, Record> byName = new HashMap<>();
        List<Record> ordered = new ArrayList<>();
        // Within a kind, records keep their file order; for duplicate names the last record wins
        // in byName.
        for (int kind = 4; kind <= 11; kind++)
        {
            for (Record record : records)
            {
                if (record.kind == kind)
                {
                    ordered.add(record);
                    byName.put(record.name, record);
                }
            }
        }
        // place the records: fixed ones where the code reads them, the others after each other
        int offset = 0;
        for (Record record : ordered)
        {
            if (record.at >= 0)
            {
                // A fixed record may not overlap earlier records, and any gap before it stays
                // zero.
                if (record.at < offset)
                {
                    throw new IllegalStateException("menu record " + record.name + " cannot stand at " + (record.at + HEADER));
                }
                offset = record.at;
            }
            record.offset = offset;
            // With no map every reference is written as 0 in two bytes, so the size measured here
            // matches the final body.
            offset += body(record, null).length;
        }
        // kind k + 1 starts at the first record of that kind or a later one
        int[] starts = new int[12];
        for (int k = 0; k < 12; k++)
        {
            starts[k] = offset;
            for (Record record : ordered)
            {
                if (record.kind >= k + 1)
                {
                    starts[k] = Math.min(starts[k], record.offset);
                }
            }
        }
        byte[] data = new byte[HEADER + offset];
        for (int k = 0; k < 12; k++)
        {
            data[2 * k] = (byte) (starts[k] >> 8);
            data[2 * k + 1] = (byte) starts[k];
        }
        data[27] = HEADER;
        for (Record record : ordered)
        {
            // Second pass: with the map given, references resolve to the offsets set above.
            byte[] body = body(record, byName);
            System.arraycopy(body, 0, data, HEADER + record.offset, body.length);
        }
        DataBuilder.put(11265, 11, data);
    }

    private static byte[] body(Record record, Map<String, Record> byName)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(record.refs.length);
        for (String ref : record.refs)
        {
            Record target = byName == null ? null : byName.get(ref);
            if (byName != null && target == null)
            {
                // Only the second pass checks names, so a missing target fails the build.
                throw new IllegalStateException("menu record " + record.name + " names no record " + ref);
            }
            int value = target == null ? 0 : target.offset;
            out.write(value >> 8);
            out.write(value);
        }
        int text = 0;
        for (String arg : record.args)
        {
            if (arg == null)
            {
                out.writeBytes(record.texts.get(text++).encoded);
            }
            else if (record.kind == 6)
            {
                // Key arguments are 32-bit big-endian, and every other plain argument is a single
                // byte.
                int value = Integer.parseInt(arg);
                out.writeBytes(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
            }
            else
            {
                out.write(Integer.parseInt(arg));
            }
            // Holds only right after a group's first text, which is followed by one zero byte.
            if (record.kind == 7 && text == 1 && arg == null)
            {
                out.write(0);
            }
        }
        return out.toByteArray();
    }
}
