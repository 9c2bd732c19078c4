import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

// Job 2: # at the sound prompt turns music and sound off, so no tune or sound plays after it.
public class SoundPromptTest
{
    @Test
    public void poundTurnsMusicAndSoundOff() throws Exception
    {
        Phone.start();
        // Pressing RIGHT_SOFT answers the prompt; afterwards the prompt is gone and both the music
        // and sound flags must read false.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.bool("showingSoundPrompt"));
        assertFalse(Phone.bool("musicOn"));
        assertFalse(Phone.bool("soundEnabled"));
        Phone.newGame();
        final int i = Phone.drop(0, 4);
        // Row 8 with state 4 or more means the crystal has landed, so any landing sound would
        // already have been requested.
        Phone.waitFor("the crystal to settle", () -> Phone.at("crystalRow", i) == 8 && Phone.at("crystalState", i) >= 4);
        // The stub prints one "Sound:" line per play or stop, so zero means neither was called.
        assertEquals("no Sound call", 0, Phone.count("Sound:"));
    }
}
