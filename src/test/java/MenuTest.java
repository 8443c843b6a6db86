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
            rebuild();
            assertEquals("Continue|New game|Tutorial|Replay|Bonus|Sound: On|More games|About|Exit", Device.menu());
        }
        finally
        {
            System.arraycopy(saved, 0, flags, 0, flags.length);
            rebuild();
        }
    }

    // About and back: the game builds the main menu again
    private static void rebuild() throws Exception
    {
        while (!Device.menu().endsWith("About|Exit") || Device.selected() != Device.menu().split("\\|").length - 2)
        {
            Device.press(Device.UP);
        }
        Device.press(Device.FIRE);
        Device.await(18, 2000);
        Device.press(Device.SOFT_RIGHT);
        Device.await(4, 2000);
        Thread.sleep(1100);
    }
}
