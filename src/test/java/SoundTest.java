import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.media.Player;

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
        // start answered No to the sound question, so the item reads Sound: Off; choosing it turns
        // the music on and the label to Sound: On
        Device.choose("Sound: Off");
        Device.await(4, 2000);
        Thread.sleep(300);
        assertTrue(Device.menu().contains("Sound: On"));
        // flag 32 set means the music is on
        assertTrue(TextDecoder.getBit(flags, 32));
        assertFalse(MusicPlayer.instance.muted);
        Device.choose("Sound: On");
        Thread.sleep(300);
        assertTrue(Device.menu().contains("Sound: Off"));
        assertFalse(TextDecoder.getBit(flags, 32));
        assertTrue(MusicPlayer.instance.muted);
        assertEquals(4, Device.command());
    }

    // the battle's music stops and starts again (pause and resume, a turn's new player), or a new player comes
    // while the last one plays: the new one starts though the device reports a stop late (MicroEmulator never
    // does), and the late report of an old player leaves the new one playing
    @Test
    void theMusicStartsAgainThoughAStopIsReportedLate() throws Exception
    {
        Device.start();
        // a player of its own, so the game's instance and its mute state are left alone
        MusicPlayer music = new MusicPlayer();
        music.muted = false;
        music.setTrack((short) 2);
        music.play();
        // each play makes a new Player; the first is kept to report its stop late
        Player first = music.player;
        music.stop();
        music.play();
        Player second = music.player;
        assertEquals(Player.STARTED, second.getState());
        music.playAndWait(0);
        // stops reported for players no longer current must leave the current one playing
        music.playerUpdate(first, "stopped", null);
        music.playerUpdate(second, "stopped", null);
        Player third = music.player;
        assertEquals(Player.STARTED, third.getState());
        // play while the current player is started keeps it rather than making another
        music.play();
        assertSame(third, music.player);
        music.stop();
    }
}
