import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MenuTest
{
    // flag 31 shows Continue, flag 30 opens Replay, flag 32 picks the sound label, flag 1 shows More games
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
            GameEngine.instance.runCommand(4);
            assertEquals("Continue|New game|Tutorial|Replay|Bonus|Sound: On|More games|About|Exit", Device.menu());
        }
        finally
        {
            System.arraycopy(saved, 0, flags, 0, flags.length);
            GameEngine.instance.runCommand(4);
        }
    }
}
