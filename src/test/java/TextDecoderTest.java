import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextDecoderTest
{
    // texts of pack 0 entry 11 at the offsets the code reads, words with their case and punctuation
    @Test
    void decodesTextsAtTheirOffsets() throws Exception
    {
        Device.start();
        // Offsets 57, 60 and 63 are three apart although No has two letters, so offsets do not
        // advance by text length alone.
        assertEquals("Yes", new String(GameEngine.loadString(57)));
        assertEquals("No", new String(GameEngine.loadString(60)));
        assertEquals("Menu", new String(GameEngine.loadString(63)));
        // Mixed case, spaces and trailing punctuation must come back exactly.
        assertEquals("Enable sound?", new String(GameEngine.loadString(1003)));
        assertEquals("Loading...", new String(GameEngine.loadString(1051)));
        assertEquals("Saving is off. Play anyway?", new String(GameEngine.loadString(1027)));
    }
}
