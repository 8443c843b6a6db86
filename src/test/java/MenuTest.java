import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MenuTest
{
    // flag 31 shows Continue, flag 30 opens Replay, flag 32 picks the sound label; bit 1 set by the first
    // battle does not show More games when the properties offer nothing
    @Test
    void itemsFollowTheirFlags() throws Exception
    {
        Device.start();
        byte[] flags = (byte[]) Device.get(GameEngine.instance, "saveFlags");
        byte[] saved = flags.clone();
        try
        {
            TextDecoder.setBit(flags, 31, true);
            TextDecoder.setBit(flags, 30, true);
            TextDecoder.setBit(flags, 32, true);
            TextDecoder.setBit(flags, 1, true);
            Device.rebuildMenu();
            assertEquals("Continue|New game|Tutorial|Replay|Bonus|Sound: On|About|Exit", Device.menu());
        }
        finally
        {
            System.arraycopy(saved, 0, flags, 0, flags.length);
            Device.rebuildMenu();
        }
    }
}
