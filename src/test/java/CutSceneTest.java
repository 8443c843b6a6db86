import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

class CutSceneTest
{
    // the scene selector starts scene 3, a cut scene of two cells: Fire steps through them, and once the last
    // one has closed the story goes on to scene 4, the next cut scene
    @Test
    void fireStepsThroughTheCellsIntoTheNextScene() throws Exception
    {
        Device.start();
        byte[] flags = (byte[]) Device.get(GameEngine.instance, "saveFlags");
        byte[] saved = flags.clone();
        byte maxScene = (Byte) Device.get(GameEngine.instance, "maxScene");
        try
        {
            for (int key : new int[] {'0', '*', '0', '0', '1', '3', Device.SOFT_LEFT})
            {
                Device.press(key);
            }
            Object scene = waitingScene();
            int cells = 0;
            boolean waited = false;
            long end = System.currentTimeMillis() + 20000;
            while (Device.get(GameEngine.instance, "matchState") == scene && System.currentTimeMillis() < end)
            {
                boolean waiting = (Byte) Device.get(scene, "state") == 4;
                cells += waiting && !waited ? 1 : 0;
                waited = waiting;
                if (waiting)
                {
                    Device.press(Device.FIRE);
                }
                Thread.sleep(20);
            }
            assertEquals(2, cells, "cells waiting for Fire");
            assertNotSame(scene, waitingScene());
            assertEquals(4, Device.get(GameEngine.instance, "sceneIndex"));
            assertEquals((byte) 3, Device.get(GameEngine.instance, "maxScene"));
        }
        finally
        {
            // pause (keys pressed while a scene loads are lost), Main menu, Yes; then the progress as it was
            waitingScene();
            Device.press(Device.SOFT_RIGHT);
            Device.await(574, 5000);
            Thread.sleep(1100);
            Device.press(Device.DOWN);
            Device.press(Device.DOWN);
            Device.press(Device.DOWN);
            Device.press(Device.FIRE);
            Thread.sleep(1100);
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

    // the running cut scene once a cell of it waits for Fire (state 4)
    private static Object waitingScene() throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        Object scene;
        while (((scene = Device.get(GameEngine.instance, "matchState")) == null
                || (Byte) Device.get(scene, "state") != 4) && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        return scene;
    }
}
