/**
 * Reads one entry record from a DataReader held in a cache entry. readEntry moves the reader
 * forward and derives the entry's kind from a table of range starts. The private constructor then
 * reads a count-prefixed list of shorts, followed by fields chosen by kind. Fields a kind does not
 * use keep their defaults.
 */
public final class SpecEntry {

    public int kind;
    public short[] values;
    
    public boolean greyed;
    public String text;
    public String label;
    
    public int intValue;
    
    public boolean enabled;
    
    public byte leftSoftKey;

    public byte rightSoftKey;
    
    public byte centerSoftKey;

    public SpecEntry() {}

    private SpecEntry(DataReader reader, int kind, short index) {
        this.kind = kind;

        // A count byte gives how many shorts come before the fields chosen by kind.
        byte count = reader.readByte();

        values = new short[count];
        
        for (int i = 0; i < count; ++i) {
            values[i] = reader.readShort();
        }

        switch (this.kind) {
            case 4:
            case 5: {
                text = TextDecoder.decodeText(reader, null).toString();
                intValue = reader.readByte();
                break;
            }
            
            case 6: {
                intValue = reader.readInt();
                break;
            }
            
            case 7: {
                text = TextDecoder.decodeText(reader, null).toString();
                
                // A nonzero flag byte is followed by a short that is read and discarded.
                if (reader.readByte() != 0)
                    reader.readShort();
                
                // The stored order is left, center, right.
                leftSoftKey = reader.readByte();
                centerSoftKey = reader.readByte();
                rightSoftKey = reader.readByte();
                break;
            }
            
            case 8: {
                intValue = reader.readByte();
                break;
            }
            
            case 9: {
                intValue = reader.readByte();
                text = TextDecoder.decodeText(reader, null).toString();
                label = TextDecoder.decodeText(reader, null).toString();
                break;
            }
            
            case 10:
            case 11: {
                intValue = reader.readByte();
                enabled = reader.readBoolean();
                break;
            }
        }
    }

    public static final SpecEntry readEntry(CacheEntry handle, short[] keyIndices, int index, int keyIndex) {
        // Example: with keyIndices starting 0, 3, 5, keyIndex 4 passes 0 and 3 and stops at 5,
        // giving kind 2; the loop stops at 12.
        short kind = 0;
        
        // Example: index 10 and keyIndex 4 call skip(14).
        int position = index + keyIndex;
        ((DataReader) handle.data).skip(position);
        
        // the kind is the number of range starts not above keyIndex
        for (; kind < 12 && keyIndex >= keyIndices[kind]; ++kind);
        
        return new SpecEntry((DataReader) handle.data, kind, (short) keyIndex);
    }

}
