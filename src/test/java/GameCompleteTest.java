import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Job 9: finishing level 5 shows "congratulation" with its tune; # goes to name entry for a score
// above the high score, and the save is cleared.
public class GameCompleteTest
{
    @Test
    public void finishingLevelFiveWinsTheGame() throws Exception
    {
        Phone.toMenu(() -> Phone.writeState(5, 100, true, true, true));
        // The cursor starts on "continue" because of the save, so fire resumes level 5.
        Phone.press(Phone.FIRE);
        Phone.awaitPlay();
        assertEquals(5, Phone.integer("level"));
        // With one crystal left, the next crystal to settle finishes the last level.
        Phone.onGame(() -> Phone.set("crystalsLeft", 1));
        Phone.waitFor("the congratulation screen", () -> Phone.integer("mode") == 1 && Phone.integer("menuState") == 10);
        Phone.waitFor("the tune", () -> Phone.bool("endSoundPlayed"));
        assertTrue(Phone.printed().contains("Sound: play"));
        // The save is dropped as soon as the game is won, before # is pressed.
        assertFalse(Phone.bool("hasSave"));

        Phone.press(Phone.POUND);
        assertEquals("name entry", 12, Phone.integer("menuState"));
        // Record 1 holds the saved level; winning writes 0 here, where a new game writes 1.
        assertEquals("save cleared", 0, Phone.storedInt("rec_state", 1));
    }
}
