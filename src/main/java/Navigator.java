public final class Navigator  {
    public static Navigator instance;
    private static byte maxEntries = 28;
    private static byte marker = 1; //level whose entries carry cell data
    private static byte levelCount = 12;
    private static byte entryLength = 10; //bytes of cell data per entry

    private short[] levels; //first entry position of each level
    private DataReader reader;
    private Slot current; //current entry 
    public Slot[] entries; //entries
    public Cell selected; //selected cell
    private Cell[] cells;
    private byte cellCount;

    private static byte[] buffer = null;
    private static byte[] scratch = null;


    /** Creates a new instance of Navigator */
    public Navigator() {
        new Placeholder();
        current = new Slot();
        selected =  new Cell();
        levels = new short[levelCount];
    }


    private void  readEntry(short position)
    {        
        current.position = position;
        short index = (short)(position + (levelCount << 1));
        
        buffer = reader.readBytes(index, 1, buffer);
        
        if ( buffer[0] == 0x0)
        {
            buffer = reader.readBytes(index, 2, buffer);
            
            current.kind = buffer[0];
            current.flags = 0;
            current.length = buffer[1];            
        }
        else
        {
            buffer = reader.readBytes(index, 4, buffer);
            
            current.kind = buffer[0];
            current.flags = (short)((short)((short)(0xff & buffer[1]) << 8 )
                                     + (short)(0xff & buffer[2]));
            current.length =  (byte)(0xff & buffer[3]);          
        }
        current.level = 0;
        
        for (byte i = 0; i < levelCount; i++)
            if (current.position >= levels[i] && levels[i] != 0 )
                 current.level = (byte)(i + 1);
        
        
        if (current.level == marker)
        {
            
            if (current.flags == 0)
                scratch = reader.readBytes(index + 1, entryLength, scratch);
            else
                scratch = reader.readBytes(index + 3, entryLength, scratch);
                    
            
            cells[cellCount] = new Cell();
            
            cells[cellCount].id = scratch[0];
            cells[cellCount].x = scratch[1];
            cells[cellCount].y = scratch[2];            
            cells[cellCount].width = scratch[3];                
            cells[cellCount].height = scratch[4];
            
            cells[cellCount].left = scratch[5];                
            cells[cellCount].top = scratch[6];
            cells[cellCount].right = scratch[7];
            cells[cellCount].bottom = scratch[8];
            cells[cellCount].extra = scratch[9];                        
                        
            cellCount++;
        }
    }
    
    public final boolean isEmpty()
    {
        boolean flag = false;
        if (current.level == 0)
            flag = true;    
        return flag;
    }
    
    public final boolean isMarked()
    {
        boolean flag = false;
        if (current.level == marker)
            flag = true;    
        return flag;
    }
    
    
    public final boolean select(int mode)
    {
        int id;
            current = entries[mode-1];    
            if (current.level != 0)
            {            
                id = mode;
                for (mode = 0; cells[mode].id != id; mode++);            
                selected = cells[mode];
            }
        if ( current.length  == entries.length)
            return true;
        else
            return false;
    }

    public final  int getTotal()
    {
        select(entries.length);        
        return (int)current.length;
    }
    
    public final void loadLevels()
    {
        levels = new short[levelCount];
        if (reader != null)
        {
            for (int i = 0; i < levelCount; i++)
                levels[i] = reader.readShort();
            for (int i = levelCount-1 ; i > 0; i--)
                if ( i > 0 && levels[i] == levels[i - 1]) levels[i] = 0;
        }
    }
    
    public final void openReader(int mode)
    {
        CacheEntry entry = ImageCache.loadCached(26624,11);
        reader = (DataReader)entry.data;
        ImageCache.release(entry.index);
    }
    
    
    
    public final void buildEntries()
    {
        entries = new Slot[62];
        
        short entryPosition = 0;
        byte counter = 0;
        byte count = 0;
        
        cellCount = 0;
        cells = new Cell[maxEntries];
        
        readEntry(entryPosition);
        do {                    
            entries[counter] = new Slot();
            entries[counter].flags =  current.flags;
            entries[counter].kind =   current.kind;
            entries[counter].length =  current.length;
            entries[counter].position =   current.position;
            entries[counter].level =  current.level;
            counter++;      
            
            // a non-zero flags value is the position of the next entry
            if ( current.flags != 0 )
            {
                entryPosition = current.flags;
                readEntry(entryPosition);
                count = 1;                
            }
            else
                count = 0;
            
        } while (count == 1);        
    }
}
