import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SoundTest
{
    // the Sound item switches the music on and off: its label, the flag kept with the progress and the mute
    // state of the music player follow
    @Test
    void theSoundItemSwitchesTheMusic() throws Exception
    {
        Device.start();
        byte[] flags = (byte[]) Device.get(GameEngine.instance, "saveFlags");
        Device.choose("Sound: Off");
        Device.await(4, 2000);
        Thread.sleep(300);
        assertTrue(Device.menu().contains("Sound: On"));
        assertTrue(TextDecoder.getBit(flags, 32));
        assertFalse(MusicPlayer.instance.muted);
        Device.choose("Sound: On");
        Thread.sleep(300);
        assertTrue(Device.menu().contains("Sound: Off"));
        assertFalse(TextDecoder.getBit(flags, 32));
        assertTrue(MusicPlayer.instance.muted);
        assertEquals(4, Device.command());
    }
}
