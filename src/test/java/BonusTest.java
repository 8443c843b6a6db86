import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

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
        // the menu slides in for a second after coming back before it takes keys
        Thread.sleep(1100);
    }

    // with every story battle rated 1 the bonus plays scenes 60 (a cut scene) and 61 (a battle); Go on after
    // the battle returns to the main menu
    @Test
    void anUnlockedBonusPlaysItsScenesAndReturns() throws Exception
    {
        Device.start();
        Object[] saved = Device.save();
        try
        {
            // ratings 0 to 25 (the end index is exclusive) are set to 1; rating 26 is left as it
            // was, and restore puts all 27 back
            Arrays.fill((byte[]) Device.get(GameEngine.instance, "sceneRatings"), 0, 26, (byte) 1);
            Device.choose("Bonus");
            Device.awaitScene(60, false);
            Device.stepThroughCutScene();
            Device.awaitScene(61, true);
            Device.winBattle();
            Device.afterBattle("Go on");
            Device.await(4, 5000);
        }
        finally
        {
            // restore goes to the main menu first, so it also ends the bonus if a step above
            // failed mid-scene
            Device.restore(saved);
        }
    }
}
