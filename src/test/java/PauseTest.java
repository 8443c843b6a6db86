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
        byte[] flags = (byte[]) Device.get(GameEngine.instance, "saveFlags");
        byte[] saved = flags.clone();
        byte maxScene = (Byte) Device.get(GameEngine.instance, "maxScene");
        try
        {
            Device.jumpTo(3);
            Object scene = Device.waitingScene();
            Screen.canvas.hideNotify();
            Device.await(574, 3000);
            Thread.sleep(1100);
            assertEquals("Resume|Restart|" + Device.menu().split("\\|")[2] + "|Main menu", Device.menu());
            Device.choose("Resume");
            Device.await(-13, 3000);
            assertSame(scene, Device.waitingScene());
            assertEquals(3, Device.get(GameEngine.instance, "sceneIndex"));
        }
        finally
        {
            Device.waitingScene();
            Device.press(Device.SOFT_RIGHT);
            Device.await(574, 5000);
            Thread.sleep(1100);
            Device.choose("Main menu");
            Thread.sleep(300);
            Device.press(Device.UP);
            Device.press(Device.FIRE);
            Device.await(4, 5000);
            System.arraycopy(saved, 0, flags, 0, flags.length);
            java.lang.reflect.Field field = GameEngine.class.getDeclaredField("maxScene");
            field.setAccessible(true);
            field.setByte(GameEngine.instance, maxScene);
            Device.rebuildMenu();
        }
    }
}
