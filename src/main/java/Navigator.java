/**
 * Reads a chain of entries from a data resource and keeps the battle setup of each battle entry,
 * along with the state of a battle's challenge turns. openReader obtains the reader, and
 * loadLevels reads each level's start position from the reader's current position. buildEntries
 * then walks the chain from position 0, so levels must be loaded first for entry levels to come
 * out right. Each step goes through readEntry, which fills the shared current slot and appends a
 * cell for battle-level entries. select(int) then picks an entry and its cell.
 */
public final class Navigator  {
    public static Navigator instance;
    private static byte maxBattles = 28;
    private static byte battleLevel = 1; //level whose entries carry cell data
    private static byte levelCount = 12;
    private static byte entryLength = 10; //bytes of cell data per entry

    private short[] levels; //first entry position of each level
    private DataReader reader;
    private Slot current; //current entry 
    public Slot[] entries; //entries
    public BattleSetup selected; //selected cell
    private BattleSetup[] cells;
    private byte cellCount;

    // the state of a battle's challenge, which BattleCanvas reads between its rounds
    public boolean busy;
    public boolean confirmed;
    public boolean readyFlag;
    public boolean redrawNeeded;
    public boolean restarted;
    public boolean resumePending;
    public boolean resumed;
    public boolean retryTurn;
    public boolean roundChanged;
    public boolean visible;
    public byte round;
    public byte turn;
    private int selection;
    private int results;

    private static byte[] buffer = null;
    private static byte[] scratch = null;


    /** Creates a new instance of Navigator */
    public Navigator() {
        new Placeholder();
        current = new Slot();
        selected =  new BattleSetup();
        levels = new short[levelCount];
    }


    private void  readEntry(short position)
    {        
        current.position = position;
        // Entries follow the level table of levelCount shorts, so position 0 is read at byte 24.
        short index = (short)(position + (levelCount << 1));
        
        buffer = reader.readBytes(index, 1, buffer);
        
        // A zero first byte marks a two-byte entry with no successor (kind, number); otherwise
        // four bytes carry kind, a big-endian next position and number.
        if ( buffer[0] == 0x0)
        {
            buffer = reader.readBytes(index, 2, buffer);
            
            current.kind = buffer[0];
            current.next = 0;
            current.number = buffer[1];            
        }
        else
        {
            buffer = reader.readBytes(index, 4, buffer);
            
            current.kind = buffer[0];
            current.next = (short)((short)((short)(0xff & buffer[1]) << 8 )
                                     + (short)(0xff & buffer[2]));
            current.number =  (byte)(0xff & buffer[3]);          
        }
        current.level = 0;
        
        // The level is the highest i + 1 whose non-zero start lies at or below the position, or 0
        // for entries before every listed start.
        for (byte i = 0; i < levelCount; i++)
            if (current.position >= levels[i] && levels[i] != 0 )
                 current.level = (byte)(i + 1);
        
        
        if (current.level == battleLevel)
        {
            
            // In both forms the ten bytes begin at the entry's number byte (index + 1 or index +
            // 3), so battleId is that same value.
            if (current.next == 0)
                scratch = reader.readBytes(index + 1, entryLength, scratch);
            else
                scratch = reader.readBytes(index + 3, entryLength, scratch);
                    
            
            // cells has room for maxBattles entries and is reset by buildEntries.
            cells[cellCount] = new BattleSetup();
            
            cells[cellCount].battleId = scratch[0];
            cells[cellCount].mode = scratch[1];
            cells[cellCount].skillLevel = scratch[2];            
            cells[cellCount].passLevel = scratch[3];                
            cells[cellCount].primarySprite = scratch[4];
            
            cells[cellCount].secondarySprite = scratch[5];                
            cells[cellCount].thirdSprite = scratch[6];
            cells[cellCount].fourthSprite = scratch[7];
            cells[cellCount].backdropId = scratch[8];
            cells[cellCount].stage = scratch[9];                        
                        
            cellCount++;
        }
    }
    
    public final boolean isCutScene()
    {
        boolean flag = false;
        if (current.level == 0)
            flag = true;    
        return flag;
    }
    
    public final boolean isBattle()
    {
        boolean flag = false;
        if (current.level == battleLevel)
            flag = true;    
        return flag;
    }
    
    
    public final boolean select(int mode)
    {
        int id;
            // mode is a 1-based entry index; for an entry with a level, the cell whose battleId
            // equals that index becomes selected, and the scan relies on such a cell existing.
            current = entries[mode-1];    
            if (current.level != 0)
            {            
                id = mode;
                for (mode = 0; cells[mode].battleId != id; mode++);            
                selected = cells[mode];
            }
        // True only when the entry's number equals entries.length, which buildEntries sets to 62.
        if ( current.number  == entries.length)
            return true;
        else
            return false;
    }

    public final  int getTotal()
    {
        // Selects the last of the 62 slots and returns its number.
        select(entries.length);        
        return current.number;
    }
    
    public final void loadLevels()
    {
        levels = new short[levelCount];
        if (reader != null)
        {
            for (int i = 0; i < levelCount; i++)
                levels[i] = reader.readShort();
            // Walking down from the end zeroes every start equal to the one before it, so {10, 10,
            // 10} becomes {10, 0, 0}, and readEntry skips those levels.
            for (int i = levelCount-1 ; i > 0; i--)
                if ( i > 0 && levels[i] == levels[i - 1]) levels[i] = 0;
        }
    }
    
    public final void openReader(int mode)
    {
        CacheEntry entry = ImageCache.loadCached(26624,11);
        reader = (DataReader)entry.data;
        // The DataReader is kept after its cache slot is released.
        ImageCache.release(entry.index);
    }
    
    
    
    public final void buildEntries()
    {
        entries = new Slot[62];
        
        short entryPosition = 0;
        byte counter = 0;
        byte count = 0;
        
        cellCount = 0;
        cells = new BattleSetup[maxBattles];
        
        readEntry(entryPosition);
        do {                    
            // Each slot is copied because readEntry reuses the single current object; the final
            // entry, whose next is 0, is still stored.
            entries[counter] = new Slot();
            entries[counter].next =  current.next;
            entries[counter].kind =   current.kind;
            entries[counter].number =  current.number;
            entries[counter].position =   current.position;
            entries[counter].level =  current.level;
            counter++;      
            
            // a non-zero next is the position of the next entry
            if ( current.next != 0 )
            {
                entryPosition = current.next;
                readEntry(entryPosition);
                count = 1;                
            }
            else
                count = 0;
            
        } while (count == 1);        
    }

    // the challenge chosen for the battle's next turn
    public final int getSelection()
    {
        return selection;
    }

    public final boolean isComplete()
    {
        return !busy;
    }

    public final boolean isTapChallenge()
    {
        return selection == 1;
    }

    public final boolean isHoldChallenge()
    {
        return selection == 2;
    }

    public final boolean isRhythmChallenge()
    {
        return selection == 3;
    }

    public final boolean isSingChallenge()
    {
        return selection == 0;
    }

    public final void reportSuccess()
    {
        // Each report shifts in one bit, newest in bit 0: success, failure, success starting from
        // 0 gives binary 101, or 5.
        results = results << 1 | 1;
    }

    public final void reportFailure(boolean turnLost)
    {
        results <<= 1;
        // retryTurn is set when the failure did not lose the turn.
        retryTurn = !turnLost;
    }

    // single play: the sung turn goes on where the battle stands
    public final void select(Font font)
    {
        // Clearing busy makes isComplete true; selection 0 is the sing challenge, and no turn is
        // left to retry.
        busy = false;
        selection = 0;
        retryTurn = false;
    }
}
