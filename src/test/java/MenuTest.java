import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

// the last class of the run (the pom orders the classes): its last test ends the game
@Order(Integer.MAX_VALUE)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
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
            // setBit writes into the game's live flags, so the rebuilt menu shows them; the clone
            // above puts them back
            TextDecoder.setBit(flags, 31, true);
            TextDecoder.setBit(flags, 30, true);
            TextDecoder.setBit(flags, 32, true);
            TextDecoder.setBit(flags, 1, true);
            Device.rebuildMenu();
            assertEquals("Continue|New game|Tutorial|Replay|Bonus|Sound: On|About|Exit", Device.menu());
        }
        finally
        {
            // restored in place, then rebuilt so later tests see the usual items
            System.arraycopy(saved, 0, flags, 0, flags.length);
            Device.rebuildMenu();
        }
    }

    // on a screen over twice as tall as the menu background (the resizable device at 176x320) the background
    // is drawn centred across the screen, between the black bands above and below it
    @Test
    void aShortBackgroundSitsBetweenItsBands() throws Exception
    {
        Device.start();
        int height = Screen.height;
        try
        {
            // the height and the buffer change together: the menu draws into ScreenUtil's image at
            // the new size
            Screen.height = 320;
            ScreenUtil.createBuffer(Screen.width, 320);
            Device.rebuildMenu();
            Image buffer = (Image) Device.get(ScreenUtil.class, "image");
            int[] top = new int[2];
            int[] bottom = new int[2];
            // rows 89 and 90 of column 0: the band, then the background; a background 140 tall
            // sits at (320 - 140) / 2 = 90
            buffer.getRGB(top, 0, 1, 0, 89, 1, 2);
            // rows 229 and 230 of the right-hand column: the background's last row (90 + 140 - 1),
            // then the lower band
            buffer.getRGB(bottom, 0, 1, Screen.width - 1, 229, 1, 2);
            assertEquals(0xff000000, top[0]);
            assertNotEquals(0xff000000, top[1]);
            assertNotEquals(0xff000000, bottom[0]);
            assertEquals(0xff000000, bottom[1]);
        }
        finally
        {
            // height and buffer go back together, as they were changed together
            Screen.height = height;
            ScreenUtil.createBuffer(Screen.width, height);
            Device.rebuildMenu();
        }
    }

    // About puts the JAD's name and version into its text (the test device starts without a JAD: the test gives
    // it the two properties); the right soft key goes back
    @Test
    void aboutShowsTheNameAndVersionOfTheJad() throws Exception
    {
        Device.start();
        // the properties go straight into the emulator's parsed JAD, reached through reflection
        Attributes jad = ((Manifest) Device.get(MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes();
        jad.putValue("MIDlet-Name", "Rap Battle");
        jad.putValue("MIDlet-Version", "1.2.3");
        Device.choose("About");
        // cutSceneText may be set after the command changes to 18, so both are waited for
        Device.until(() -> Device.command() == 18 && Device.get(GameEngine.instance, "cutSceneText") != null, 2000);
        TextPager about = (TextPager) Device.get(GameEngine.instance, "cutSceneText");
        assertTrue(new String(about.paragraphs[0]).startsWith("Rap Battle\nVersion 1.2.3\n"));
        Device.press(Device.SOFT_RIGHT);
        Device.await(4, 2000);
    }

    // Exit asks first: No (the default) stays on the main menu, Yes ends the MIDlet
    @Test
    @Order(Integer.MAX_VALUE)
    void exitAsksAndYesEndsTheGame() throws Exception
    {
        // start runs the emulator only once per run, so no test after this one could play; hence
        // the last Order in the last class
        Device.start();
        Device.choose("Exit");
        Device.until(() -> Device.get(GameEngine.instance, "popupList") != null, 2000);
        Device.press(Device.FIRE);
        Device.until(() -> Device.get(GameEngine.instance, "popupList") == null, 2000);
        assertEquals(4, Device.command());
        // TextDecoder.midlet is null once the MIDlet has ended, as the last wait below shows
        assertTrue(TextDecoder.midlet != null, "the game goes on");
        Device.choose("Exit");
        Device.until(() -> Device.get(GameEngine.instance, "popupList") != null, 2000);
        // UP moves from No to Yes
        Device.press(Device.UP);
        Device.press(Device.FIRE);
        Device.until(() -> TextDecoder.midlet == null, 5000);
    }
}
