import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SceneSelectorTest
{
    // the key sequence opens the selector; digits name a scene (a battle by mode and characters, or a cut
    // scene); the right soft key takes a digit back, and with none left returns to the main menu
    @Test
    void digitsNameTheSceneAndTheRightSoftKeyGoesBack() throws Exception
    {
        Device.start();
        Device.openSelector();
        // 16 names a battle: the text shows its mode and the two pairs of characters
        Device.press('1');
        Device.press('6');
        assertEquals("Coop||ICY/Lil|VS|Prototonic/Rhyme", text());
        // one digit taken back leaves 1, a cut scene
        Device.press(Device.SOFT_RIGHT);
        assertEquals("Cut Scene||||", text());
        // taking back the last digit leaves the selector open, command -12
        Device.press(Device.SOFT_RIGHT);
        assertEquals(-12, Device.command());
        // with no digit left the right soft key returns to the main menu
        Device.press(Device.SOFT_RIGHT);
        Device.await(4, 2000);
        Thread.sleep(1100);
    }

    private static String text() throws Exception
    {
        TextPager pager = (TextPager) Device.get(GameEngine.instance, "cutSceneText");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < pager.paragraphs.length; i++)
        {
            text.append(i > 0 ? "|" : "").append(new String(pager.paragraphs[i]));
        }
        return text.toString();
    }
}
