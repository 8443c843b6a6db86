import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

// Reads the game's resources (files in the jar, entries of the packs) and the save record.
// base is where the reader's data starts; seek and readBytes count from it; position and limit are absolute.
public final class DataReader
{
    public byte[] data;
    public int base;
    public int position;
    public int limit;

    // the key of the last save record opened, kept with the record when it is written again
    private static byte saveKey;

    public DataReader()
    {
        // An empty reader to write into; writeByte grows it.
        this(new byte[0], 0, 0);
    }

    public DataReader(String path)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream("/" + path);
            byte[] buffer = new byte[4096];
            int count = 0;
            int read;
            // The buffer doubles as soon as it is full, 4096 to 8192, so each read has room; a
            // zero-length read would end the loop early.
            while ((read = in.read(buffer, count, buffer.length - count)) > 0)
            {
                count += read;
                if (count == buffer.length)
                {
                    byte[] larger = new byte[buffer.length << 1];
                    System.arraycopy(buffer, 0, larger, 0, count);
                    buffer = larger;
                }
            }
            in.close();
            // data may be longer than the file; limit marks where the file ends.
            data = buffer;
            limit = count;
        }
        catch (Exception e)
        {
            // Any failure, a missing file included, becomes this exception naming the path.
            throw new RuntimeException("missing resource " + path);
        }
    }

    public DataReader(byte[] data, int offset, int length)
    {
        this.data = data;
        base = offset;
        position = offset;
        limit = offset + length;
    }

    public DataReader(DataReader source, int offset, int length)
    {
        this(source.data, source.position + offset, length);
    }

    // the index-th entry of the table of offsets and lengths at the reader's position
    public DataReader(DataReader source, int index)
    {
        this(source.data, 0, 0);
        // One byte comes before the table, then four bytes per entry, so index 2 is read at
        // position + 9.
        int entry = source.position + 1 + (index << 2);
        // The first short is an offset from the source's base, the second the entry's length.
        base = source.base + ((data[entry] & 0xFF) << 8 | data[entry + 1] & 0xFF);
        position = base;
        limit = base + ((data[entry + 2] & 0xFF) << 8 | data[entry + 3] & 0xFF);
    }

    public final byte readByte()
    {
        return data[position++];
    }

    public final short readShort()
    {
        // The sign is kept in the high byte; readOffset gives 0 to 65535 instead.
        return (short) ((readByte() << 8) | (readByte() & 0xFF));
    }

    public final int readInt()
    {
        // The low half is masked so its sign does not spill into the high half.
        return (readShort() << 16) | (readShort() & 0xFFFF);
    }

    public final boolean readBoolean()
    {
        return readByte() != 0;
    }

    public final boolean readFlag()
    {
        return readBoolean();
    }

    public final byte readCount()
    {
        return readByte();
    }

    public final int readOffset()
    {
        return readShort() & 0xFFFF;
    }

    // bytes left from the position to the limit
    public final int readLength()
    {
        return limit - position;
    }

    public final byte[] readAll()
    {
        return data;
    }

    public final byte[] readArray()
    {
        // This copies the rest up to the limit and leaves the position at the limit.
        byte[] array = new byte[limit - position];
        readInto(array, array.length);
        return array;
    }

    public final void readInto(byte[] target, int count)
    {
        System.arraycopy(data, position, target, 0, count);
        position += count;
    }

    // count bytes from offset (after base) into buffer, a new one unless it has that length
    public final byte[] readBytes(int offset, int count, byte[] buffer)
    {
        if (buffer == null || buffer.length != count)
        {
            buffer = new byte[count];
        }
        seek(offset);
        readInto(buffer, count);
        return buffer;
    }

    // a copy of the bytes from offset to the limit, or of count bytes
    public final byte[] readBytes(int offset, int count, Object unused)
    {
        // A count of 0 takes everything from offset to the limit.
        return readBytes(offset, count == 0 ? limit - base - offset : count, (byte[]) null);
    }

    public final boolean isEnd()
    {
        return position >= limit;
    }

    public final void seek(int offset)
    {
        position = base + offset;
    }

    public final void skip(int offset)
    {
        seek(offset);
    }

    public final int getPosition()
    {
        return position - base;
    }

    public final InputStream openStream()
    {
        return new ByteArrayInputStream(data, position, limit - position);
    }

    // the save record: its bytes, then a check byte made with the key
    public static DataReader open(String name, int length, byte key)
    {
        // The key is kept so commit() makes its check byte with the same key.
        saveKey = key;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, false);
            // Record 1 is the first record a store gets.
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            // A record of the wrong length, or with a wrong last byte, counts as no save.
            if (record == null || record.length != length || record[length - 1] != check(record, length - 1))
            {
                return null;
            }
            // The reader stops before the check byte.
            return new DataReader(record, 0, length - 1);
        }
        catch (Exception e)
        {
            close(store);
            return null;
        }
    }

    // a store left open by a failed read or write, if it was opened at all
    private static void close(RecordStore store)
    {
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception notOpen)
            {
            }
        }
    }

    private static byte check(byte[] record, int count)
    {
        byte value = saveKey;
        for (int i = 0; i < count; i++)
        {
            // Each step rotates the value left by one bit, then XORs in the next byte: key 0x81
            // becomes 0x03 before the first byte.
            value = (byte) ((value << 1 | (value & 0xFF) >> 7) ^ record[i]);
        }
        return value;
    }

    public final void writeByte(int value)
    {
        if (position >= data.length)
        {
            // The array grows by 32 bytes at a time.
            byte[] larger = new byte[data.length + 32];
            System.arraycopy(data, 0, larger, 0, data.length);
            data = larger;
        }
        data[position++] = (byte) value;
        if (position > limit)
        {
            limit = position;
        }
    }

    public final void writeBytes(byte[] values, int count)
    {
        for (int i = 0; i < count; i++)
        {
            writeByte(values[i]);
        }
    }

    // ends the record with its check byte
    public final void commit()
    {
        // This cuts off anything an earlier, longer record left past the position; the check byte
        // goes right after.
        limit = position;
        writeByte(check(data, position));
    }

    public final void save(String name)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0)
            {
                // A new store gets its one record; after that, the record is replaced.
                store.addRecord(data, 0, limit);
            }
            else
            {
                store.setRecord(1, data, 0, limit);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // A failed save is dropped; the store is only closed.
            close(store);
        }
        // The limit goes back to before the check byte, where commit() set it.
        limit = position - 1;
    }
}
