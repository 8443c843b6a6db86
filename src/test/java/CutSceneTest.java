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
        Object[] saved = Device.save();
        try
        {
            Device.jumpTo(3);
            Object scene = Device.waitingScene();
            int cells = 0;
            boolean waited = false;
            long end = System.currentTimeMillis() + 20000;
            // the loop ends once cutScene holds another object (or null), or after 20 seconds;
            // either way the asserts below decide
            while (Device.get(GameEngine.instance, "cutScene") == scene && System.currentTimeMillis() < end)
            {
                // state 4 is a cell waiting for Fire; a cell counts once, on the step from not
                // waiting to waiting, however many polls see it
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
            assertNotSame(scene, Device.waitingScene());
            assertEquals(4, Device.get(GameEngine.instance, "sceneIndex"));
            // maxScene is 3, the scene just finished, not 4, the scene now running
            assertEquals((byte) 3, Device.get(GameEngine.instance, "maxScene"));
        }
        finally
        {
            Device.restore(saved);
        }
    }
}
