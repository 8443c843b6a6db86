/*
 * Provides app-wide helpers: a millisecond interval clock started at class load, app exit, bit
 * flags packed in byte arrays, and the text decoder. decodeText reads codes from a DataReader
 * until a zero byte and appends either a literal character or a word from the Words.dat table.
 * loadWordTable loads and expands that table once, on first use. Word codes also carry
 * capitalization, a trailing '.' or ',' and a trailing space.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Decodes text stored as references into the word table of Words.dat.

public final class TextDecoder 
{
        public static MIDlet midlet;
        public static long startTime = 0;
        
        public static int elapsedMs;

	static
        {
            startTime = System.currentTimeMillis();
        }


        public static void updateElapsed()
        {
            // elapsedMs is the time since the previous call, and startTime moves forward by it so
            // each call measures a fresh interval.
            elapsedMs = (int)(System.currentTimeMillis() - startTime);
            startTime = startTime + elapsedMs;
        }


        public static void exitApp() 
        {
            if (midlet != null) 
            {
                Display.getDisplay(midlet).setCurrent(null);
                midlet.notifyDestroyed();
                // Cleared so that a second call does nothing.
                midlet = null;
            }

        }


        public static byte[] createFlags()
        {
            // Five bytes hold 40 flags, ids 0 to 39.
            return new byte[5];
        }


        public static boolean getBit(byte[] flags, int id)
        {
            // id 10 reads byte 1 with mask 4.
            return ((flags[id >> 3] & (1 << (id & 7))) != 0) ? true : false;
        }


        public static void setBit(byte[] flags, int id, boolean value)
        {
            int mask = 1 << (id & 7);
            int offset = id >> 3;
            flags[offset] = (byte)((flags[offset] & ~mask) | (value ? mask : 0));
        }

	//word table and, per word length, the first word number and its start in the table
        private static CacheEntry wordsResource;
        private static short[] wordOffsets;
        private static short[] wordStarts;

        private static void loadWordTable()
        {
            if (wordsResource != null)
                return;

            wordsResource = ImageCache.loadResource("Words.dat", 5);
            byte[] data = (byte[])wordsResource.data;
            // One-byte codes 2 to 127 index data[0..125] and data[126..251], so words start at
            // byte 252. For each length 1 to 31, wordOffsets holds the number of its first word
            // and wordStarts its byte position. Each length's words run back to back and end with
            // a zero byte, and running off the data leaves later lengths empty.
            short idx = 252;
            short wordIdx = 0;
            wordOffsets = new short[32];
            wordStarts = new short[32];

            for (byte i = 1; i < 32; i++)
            {
                wordOffsets[i] = wordIdx;
                wordStarts[i] = idx;
                while (true)
                {
                    if (idx >= data.length)
                    {
                        idx--;
                        break;
                    }
                    if (data[idx] == 0)
                        break;
                    wordIdx++;
                    int end = idx + i;

                    while (idx < end)
                    {
                        // a 1 repeats the byte at the same place in the previous word
                        if (data[idx] == 1)
                            data[idx] = data[idx - i];
                        idx++;
                    }
                }
                idx++;
            }
        }

        public static StringBuffer decodeText(DataReader reader, StringBuffer sb) 
        {
            if (sb == null)
                sb = new StringBuffer(200);

            loadWordTable();

            byte[] data = (byte[])wordsResource.data;

            byte value = 0;          
            int ch = 0;
            byte upper = 0;
            int toUpper = 1;

            while ((value = reader.readByte()) != 0)
            {
                // Bytes 2 to 127 are one-byte codes, 1 introduces a literal character in the next
                // byte, and a negative byte starts a two-byte word code.
                if (value >= 2)
                {
                    // one-byte code: both bytes come from the tables at the start of the word data
                    ch = data[value + 124];
                    value = data[value - 2];
                }
                else
                    ch = reader.readByte();

                // A value of 1, read directly or from the one-byte table, means ch is a literal
                // appended from its low 8 bits; anything else is a word code.
                if (value != 1)
                {
                    // The low nibble and the second byte form a 12-bit word number. Bits 4 to 6
                    // give upper, which shifts 0xB82436 so that bit 0 capitalizes the first
                    // letter, bit 8 each later letter, and bit 16 adds a space. For example, upper
                    // 2 gives 0x2E090D: all capitals and no space.
                    ch = (value & 0x0F) << 8 | (ch & 0xFF);
                    upper = (byte)(value >> 4 & 7);
                    int upCaps = 0xB82436 >> upper;
                    toUpper = 1;
                    value = 1;
                    // Picks the longest length whose first word number is at most ch: with
                    // wordOffsets[3] at 10 and wordOffsets[4] at 40, word 25 has length 3 and
                    // starts 45 bytes after wordStarts[3].
                    while (value < 31 && ch >= wordOffsets[value + 1])
                        value++;
                    int pos = wordStarts[value] + (ch - wordOffsets[value]) * value;
                    while (value > 0)
                    {
                        ch = data[pos++] & 0xFF;

                        // a to z and codes 224 and above move down by 32 to their capital.
                        if ((upCaps & toUpper) != 0 && (ch >= 97 && ch <= 122 || ch >= 224)) 
                        {
                            ch -= 32;
                            toUpper = 1 << 8;
                        }

                        sb.append((char)ch);
                        value--;                        
                    }
                    // Punctuation is appended before the optional space.
                    if (upper == 6)
                        sb.append('.');
                    if (upper == 7)
                        sb.append(',');
                    if ((upCaps & 1 << 16) != 0)
                        sb.append(' ');
                }
                else
                    sb.append((char)(ch & 0x00FF));
            }
            return sb;
        } 
        
}
