import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BonusTest
{
    // without every story battle rated 1 the bonus shows its message; the right soft key goes back
    @Test
    void aLockedBonusShowsItsMessage() throws Exception
    {
        Device.start();
        Device.choose("Bonus");
        Device.await(0, 2000);
        TextPager message = (TextPager) Device.get(GameEngine.instance, "cutSceneText");
        assertEquals(new String(GameEngine.loadString(939)), new String(message.paragraphs[0]));
        Device.press(Device.SOFT_RIGHT);
        Device.await(4, 2000);
        Thread.sleep(1100);
    }
}
