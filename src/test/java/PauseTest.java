import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class PauseTest
{
    // an interruption during a cut scene opens the pause menu; Resume goes back to the same scene and cell
    @Test
    void anInterruptionPausesAndResumeGoesOn() throws Exception
    {
        Device.start();
        Object[] saved = Device.save();
        try
        {
            Device.jumpTo(3);
            Object scene = Device.waitingScene();
            // hideNotify is what the canvas gets when the device interrupts it; the game answers
            // with the pause menu, command 574
            Screen.canvas.hideNotify();
            Device.await(574, 3000);
            // the pause menu slides in for a second before it takes keys
            Thread.sleep(1100);
            // the third item is read from the menu itself, so only the other three are checked
            assertEquals("Resume|Restart|" + Device.menu().split("\\|")[2] + "|Main menu", Device.menu());
            Device.choose("Resume");
            Device.await(-13, 3000);
            // the same object: Resume goes on with the scene, not a new one
            assertSame(scene, Device.waitingScene());
            assertEquals(3, Device.get(GameEngine.instance, "sceneIndex"));
        }
        finally
        {
            Device.restore(saved);
        }
    }

    // the pause menu sends the tutorial back to its start: Resume runs it again
    @Test
    void resumeRunsTheTutorialAgain() throws Exception
    {
        BattleTest.startTutorial();
        Device.press('#');
        Device.await(574, 3000);
        Thread.sleep(1100);
        Device.choose("Resume");
        // up to 20 seconds for the tutorial to load again from its start
        Device.until(() -> Device.command() == 13 && BattleCanvas.state == 1 && ScreenUtil.getProgress() == -1, 20000);
        // two seconds on it must still be at command 13: Resume stayed in the tutorial
        Thread.sleep(2000);
        assertEquals(13, Device.command());
        Device.toMainMenu();
    }

    // scene 59 has two rows of a cell each: paused on the first, Resume shows it again, and Fire the second
    @Test
    void resumeOnTheFirstRowShowsItsCellAgain() throws Exception
    {
        Device.start();
        Object[] saved = Device.save();
        try
        {
            Device.jumpTo(59);
            // the scene is looked up again after Resume rather than kept from here
            Device.waitingScene();
            Screen.canvas.hideNotify();
            Device.await(574, 3000);
            Thread.sleep(1100);
            Device.choose("Resume");
            Device.await(-13, 3000);
            Object scene = Device.waitingScene();
            // after Resume the scene is at row 1 and not at its end, so Fire still has the second
            // row to show
            assertEquals((byte) 1, Device.get(scene, "row"));
            assertEquals(false, Device.get(scene, "atEnd"), "the second row's cell is still to come");
        }
        finally
        {
            Device.restore(saved);
        }
    }
}
