/*
 * Checks the game's save record against the running engine, reading and setting its private fields
 * by reflection: one test saves progress, wipes it in memory and loads it back, the other damages
 * the stored record and expects it refused. Each test puts the record store and the flags back in
 * its finally block, since the game runs once for the whole test run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class SaveTest
{
    // the furthest scene and the ratings go to the "brsave" record store and come back, opening Continue
    @Test
    void progressIsSavedAndLoadedAgain() throws Exception
    {
        Device.start();
        GameEngine game = GameEngine.instance;
        byte[] flags = (byte[]) Device.get(game, "saveFlags");
        byte[] savedFlags = flags.clone();
        byte[] ratings = (byte[]) Device.get(game, "sceneRatings");
        try
        {
            set(game, "maxScene", (byte) 7);
            ratings[0] = 2;
            Device.call(game, "saveProgress", new Class<?>[0]);
            set(game, "maxScene", (byte) 0);
            ratings[0] = 0;
            TextDecoder.setBit(flags, 31, false);
            assertTrue((Boolean) Device.call(game, "loadSave", new Class<?>[0]));
            assertEquals((byte) 7, Device.get(game, "maxScene"));
            assertEquals(2, ((byte[]) Device.get(game, "sceneRatings"))[0]);
            assertTrue(TextDecoder.getBit(flags, 31), "Continue is open");
            assertTrue(TextDecoder.getBit(flags, 1 + 0), "the first battle (scene 2) counts as reached");
        }
        finally
        {
            set(game, "maxScene", (byte) 0);
            // Saving the zeroed progress leaves a cleared record for the tests that follow; the
            // flags are only copied back in memory.
            java.util.Arrays.fill((byte[]) Device.get(game, "sceneRatings"), (byte) 0);
            Device.call(game, "saveProgress", new Class<?>[0]);
            System.arraycopy(savedFlags, 0, flags, 0, flags.length);
        }
    }

    // a record whose check byte does not match is not loaded
    @Test
    void aDamagedRecordIsRefused() throws Exception
    {
        Device.start();
        // Reads record 1 without changing it, so the finally block can write the original back.
        byte[] record = write(null);
        try
        {
            byte[] damaged = record.clone();
            // Flipping the low bit of byte 3 must make both the reader and loadSave refuse the
            // record.
            damaged[3] ^= 1;
            write(damaged);
            assertNull(DataReader.open("brsave", 29, (byte) 76));
            assertFalse((Boolean) Device.call(GameEngine.instance, "loadSave", new Class<?>[0]));
        }
        finally
        {
            write(record);
        }
    }

    // writes the record (unless null) and returns what it was
    private static byte[] write(byte[] record) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("brsave", true);
        byte[] old = store.getRecord(1);
        if (record != null)
        {
            store.setRecord(1, record, 0, record.length);
        }
        store.closeRecordStore();
        return old;
    }

    private static void set(Object target, String name, Object value) throws Exception
    {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
