import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// New game and the story's scenes in order, played by keys.
class StoryTest
{
    // New game runs the tutorial, then scene 1 (a cut scene, Fire through its cells), scene 2 (a battle, won by
    // the cheat sequence), the after-battle menu, Go on, scene 3; the progress is saved as it goes
    @Test
    void newGameGoesFromTheTutorialThroughACutSceneAndABattle() throws Exception
    {
        Device.start();
        // Whatever this test saves is put back in the finally block, even when an assertion fails,
        // so other tests keep their stored progress.
        Object[] saved = Device.save();
        try
        {
            Device.choose("New game");
            // The tutorial is itself a battle, won by the cheat sequence before scene 1 starts.
            Device.await(13, 5000);
            Device.winBattle();
            Device.awaitScene(1, false);
            Device.stepThroughCutScene();
            Device.awaitScene(2, true);
            Device.winBattle();
            Device.await(-5, 10000);
            // The pause comes after each wait and before a menu is read or a key is pressed.
            Thread.sleep(1100);
            assertEquals("Go on|Retry|Main menu", Device.menu());
            Device.choose("Go on");
            Device.awaitScene(3, false);
            // The field holds a byte, so the expected value is cast; a plain int 2 would box to
            // Integer and never equal it.
            assertEquals((byte) 2, Device.get(GameEngine.instance, "maxScene"));
            assertEquals(1, ((byte[]) Device.get(GameEngine.instance, "sceneRatings"))[0]);
        }
        finally
        {
            Device.restore(saved);
        }
    }

    // a battle reached in the story is offered by Replay, the others greyed; choosing it plays its lead-in cut
    // scene and the battle, and Go on returns to the list
    @Test
    void replayPlaysAReachedBattleAndReturnsToTheList() throws Exception
    {
        Device.start();
        Object[] saved = Device.save();
        try
        {
            // Starts straight at the battle, without New game and the tutorial.
            Device.jumpTo(2);
            Device.winBattle();
            Device.afterBattle("Main menu");
            Device.await(4, 5000);
            Thread.sleep(1100);
            Device.choose("Replay");
            Device.await(48, 3000);
            Thread.sleep(1100);
            // Parenthesised entries are greyed, as Replay is on the main menu; only Battle 1 has
            // been reached.
            assertTrue(Device.menu().startsWith("Battle 1|(Battle 2)|(Battle 3)|"), Device.menu());
            Device.choose("Battle 1");
            Device.awaitScene(1, false);
            Device.stepThroughCutScene();
            Device.awaitScene(2, true);
            Device.winBattle();
            Device.afterBattle("Go on");
            // Same wait as after choosing Replay, so Go on comes back to the battle list.
            Device.await(48, 5000);
            Thread.sleep(1100);
            Device.press(Device.SOFT_RIGHT);
            Device.await(4, 3000);
        }
        finally
        {
            Device.restore(saved);
        }
    }

    // after the last story scene the ending message, then the credits, then the main menu
    @Test
    void theLastSceneLeadsToTheEndingAndTheCredits() throws Exception
    {
        Device.start();
        Object[] saved = Device.save();
        try
        {
            Device.jumpTo(58);
            Device.winBattle();
            Device.afterBattle("Go on");
            Device.awaitScene(59, false);
            Device.stepThroughCutScene();
            // Waits for both, so the text read on the next line is never null.
            Device.until(() -> Device.command() == -14 && Device.get(GameEngine.instance, "cutSceneText") != null, 10000);
            TextPager message = (TextPager) Device.get(GameEngine.instance, "cutSceneText");
            // The ending is one paragraph: text 960, a blank line, then text 939.
            assertEquals(new String(GameEngine.loadString(960)) + "\n\n" + new String(GameEngine.loadString(939)),
                    new String(message.paragraphs[0]));
            Thread.sleep(500);
            Device.press(Device.FIRE);
            Device.await(18, 5000);
            Thread.sleep(1100);
            // This leaves the credits for the state also reached after Main menu.
            Device.press('#');
            Device.await(4, 5000);
        }
        finally
        {
            Device.restore(saved);
        }
    }
}
