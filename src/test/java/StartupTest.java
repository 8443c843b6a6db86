/*
 * Checks the main menu right after start-up and that the selection skips the greyed Replay.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartupTest
{
    @Test
    void startsIntoTheMainMenuAndMovesItsSelection() throws Exception
    {
        Device.start();
        assertEquals("New game|Tutorial|(Replay)|Bonus|Sound: Off|About|Exit", Device.menu());
        Device.press(Device.DOWN);
        Device.press(Device.DOWN);
        assertEquals(3, Device.selected(), "the greyed Replay is passed over");
        // From index 3, one UP passes over the greyed index 2 again and lands on 1.
        Device.press(Device.UP);
        assertEquals(1, Device.selected());
    }
}
