/*
 * Turns the plain-text sources in a source folder into the game's data files in a target folder,
 * or writes the JAD descriptor of a built jar. main first runs every parser, which registers texts
 * and resources, writes Words.dat from Texts.encode, and calls Texts.place; only then do the menu,
 * cut-scene and battle build steps write their entries. Resources pass through put into the shared
 * entries map, keyed by id. writePacks then groups those ids by id >> 10 into numbered pack files,
 * and the PNG helpers here serve the font and image builders.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

// Builds the game's data from the plain sources of src/data into the classes folder:
// Words.dat, the two .fpak fonts and the numbered packs N.pak. With --jad it writes the JAD of a built jar.
public final class DataBuilder
{
    /**
     * Set by main before any call to lines, which resolves every source name against it.
     */
    static File source;
    // resource id -> entry bytes (type byte first)
    static final TreeMap<Integer, byte[]> entries = new TreeMap<>();

    public static void main(String[] args) throws Exception
    {
        // Either "--jad JAR NAME VERSION VENDOR" or "SOURCE TARGET"; the two forms share nothing.
        if (args[0].equals("--jad"))
        {
            writeJad(new File(args[1]), args[2], args[3], args[4]);
            return;
        }
        source = new File(args[0]);
        File target = new File(args[1]);
        target.mkdirs();
        // Loaded first because the constructors below register further texts through Texts.add.
        Texts.load(lines("texts.txt"));
        Menus menus = new Menus(lines("menus.txt"));
        CutScenes cutScenes = new CutScenes(lines("cutscenes.txt"));
        Scenes.build(lines("scenes.txt"));
        // scenes.txt is read a second time so that Battles can check each level's round count
        // against the mode of its battle scene.
        Battles battles = new Battles(lines("battles.txt"), lines("scenes.txt"));
        Images.build(lines("images.txt"));
        Music.build();
        sinTable();
        Files.write(new File(target, "Words.dat").toPath(), Texts.encode());
        // Runs after all texts are added; the build calls below come after it and write the
        // results into their entries.
        Texts.place();
        menus.build();
        cutScenes.build();
        battles.build();
        Fonts.write(new File(target, "fontCutScene.fpak"), "SansSerif", java.awt.Font.PLAIN, 11);
        Fonts.write(new File(target, "fontBattle.fpak"), "SansSerif", java.awt.Font.BOLD, 12);
        writePacks(target);
    }

    // entry 0 of pack 0: sin of 0..90 degrees, 1 << 14 at 90
    static void sinTable()
    {
        int[] sin = new int[91];
        for (int i = 0; i <= 90; i++)
        {
            // Scaled by 16384, for example 30 degrees gives 0.5 * 16384 = 8192 and 90 degrees
            // gives 16384.
            sin[i] = (int) Math.round(Math.sin(Math.toRadians(i)) * (1 << 14));
        }
        // 91 big-endian shorts (182 bytes) under id 0, type 125.
        put(0, 125, shorts(sin));
    }

    static List<String> lines(String name) throws IOException
    {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(source, name).toPath(), StandardCharsets.UTF_8))
        {
            // Only a '#' in the first column marks a comment; an indented '#' line is kept.
            if (!line.isBlank() && !line.startsWith("#"))
            {
                result.add(line);
            }
        }
        return result;
    }

    static void put(int id, int type, byte[] payload)
    {
        byte[] entry = new byte[payload.length + 1];
        entry[0] = (byte) type;
        System.arraycopy(payload, 0, entry, 1, payload.length);
        // A second put for the same id throws, so each id can come from only one builder.
        if (entries.put(id, entry) != null)
        {
            throw new IllegalStateException("resource " + id + " given twice");
        }
    }

    // pack N holds the ids N << 10 .. (N << 10) + 1023: a count, a table of (offset, length), the entries
    static void writePacks(File target) throws IOException
    {
        TreeMap<Integer, List<Integer>> packs = new TreeMap<>();
        for (int id : entries.keySet())
        {
            // The high bits pick the pack and the low ten bits the slot, for example 11265 goes to
            // pack 11, slot 1, and 31744 to pack 31, slot 0.
            packs.computeIfAbsent(id >> 10, k -> new ArrayList<>()).add(id);
        }
        for (int pack : packs.keySet())
        {
            List<Integer> ids = packs.get(pack);
            // ids are in ascending order, so the last one gives the highest slot; slots below it
            // with no entry keep a zero offset and length in the table.
            int count = (ids.get(ids.size() - 1) & 0x3FF) + 1;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] table = new byte[2 + (count << 2)];
            table[0] = (byte) (count >> 8);
            table[1] = (byte) count;
            // Offsets count from the start of the file, so the first entry begins right after the
            // table.
            int offset = table.length;
            for (int id : ids)
            {
                byte[] entry = entries.get(id);
                int at = 2 + ((id & 0x3FF) << 2);
                // Offsets and lengths are stored in 16 bits, so the end of each entry must stay
                // within 0xFFFF.
                if (offset + entry.length > 0xFFFF)
                {
                    throw new IllegalStateException("pack " + pack + " is over 64 KB");
                }
                table[at] = (byte) (offset >> 8);
                table[at + 1] = (byte) offset;
                table[at + 2] = (byte) (entry.length >> 8);
                table[at + 3] = (byte) entry.length;
                out.write(entry);
                offset += entry.length;
            }
            try (FileOutputStream file = new FileOutputStream(new File(target, pack + ".pak")))
            {
                file.write(table);
                out.writeTo(file);
            }
        }
    }

    static void writeJad(File jar, String name, String version, String vendor) throws IOException
    {
        // The jar size comes from the file's length on disk, so the jar must be in its final form
        // before this runs.
        String jad = "MIDlet-Name: " + name + "\nMIDlet-Version: " + version + "\nMIDlet-Vendor: " + vendor
                + "\nMIDlet-1: " + name + ",,GameMidlet\nMIDlet-Jar-URL: " + jar.getName() + "\nMIDlet-Jar-Size: "
                + jar.length() + "\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n";
        // Opening the jar throws if the file is not a readable zip, so no JAD is written for a
        // broken jar.
        new JarFile(jar).close();
        Files.write(new File(jar.getParentFile(), jar.getName().replace(".jar", ".jad")).toPath(),
                jad.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps only the low 16 bits of each value, high byte first: 0x12345 gives 23 45 and -1 gives
     * FF FF; callers write 32-bit values as two shorts (v >> 16, v).
     */
    static byte[] shorts(int... values)
    {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++)
        {
            bytes[2 * i] = (byte) (values[i] >> 8);
            bytes[2 * i + 1] = (byte) values[i];
        }
        return bytes;
    }

    // a PNG with a palette (bit depth 8) or, without one, RGBA pixels
    static byte[] png(int width, int height, int[] palette, int[] pixels) throws IOException
    {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++)
        {
            // Filter type 0 (none) opens every scanline, so the pixel bytes go to the compressor
            // unchanged.
            raw.write(0);
            for (int x = 0; x < width; x++)
            {
                int p = pixels[y * width + x];
                if (palette != null)
                {
                    // In indexed mode the pixel value is the palette index, and only its low byte
                    // is written.
                    raw.write(p);
                }
                else
                {
                    // ARGB ints are reordered into RGBA bytes; write keeps the low 8 bits and >>>
                    // 24 pulls out the alpha.
                    raw.write(p >> 16);
                    raw.write(p >> 8);
                    raw.write(p);
                    raw.write(p >>> 24);
                }
            }
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Drains the compressed stream in 4 KB pieces until finish() has been fully honoured.
        while (!deflater.finished())
        {
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // Width and height are 32-bit fields, written as (0, w) and (0, h) shorts, so both must be
        // below 65536.
        header.write(shorts(0, width, 0, height));
        // Bit depth 8, colour type 3 (indexed) or 6 (RGBA), then compression, filter and interlace
        // all 0.
        header.write(new byte[] {8, (byte) (palette != null ? 3 : 6), 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        if (palette != null)
        {
            // PNG requires PLTE before IDAT.
            chunk(out, "PLTE", plte(palette));
        }
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static byte[] plte(int[] palette)
    {
        // Three bytes per colour; the alpha byte of each colour is dropped.
        byte[] data = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++)
        {
            data[3 * i] = (byte) (palette[i] >> 16);
            data[3 * i + 1] = (byte) (palette[i] >> 8);
            data[3 * i + 2] = (byte) palette[i];
        }
        return data;
    }

    // the PLTE data of a palette followed by the chunk's CRC: what a keyed image copies over its own
    static byte[] paletteEntry(int[] palette)
    {
        byte[] data = plte(palette);
        byte[] entry = new byte[data.length + 4];
        System.arraycopy(data, 0, entry, 0, data.length);
        // The CRC covers the chunk type and its data, exactly as chunk computes it.
        int crc = crc("PLTE", data);
        System.arraycopy(new byte[] {(byte) (crc >> 24), (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc}, 0,
                entry, data.length, 4);
        return entry;
    }

    static int crc(String type, byte[] data)
    {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        // getValue returns the CRC as an unsigned long, and the cast keeps its 32 bits.
        return (int) crc.getValue();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
    {
        // Length and CRC are both written as 32-bit big-endian values, each as two shorts.
        out.write(shorts(data.length >> 16, data.length));
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        int crc = crc(type, data);
        out.write(shorts(crc >> 16, crc));
    }
}
