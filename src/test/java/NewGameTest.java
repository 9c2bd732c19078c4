import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Job 4: a new game clears the saved level and score at once, shows the level 1 intro, then plays;
// the next level reached is saved again.
public class NewGameTest
{
    @Test
    public void newGameClearsSaveAndStartsLevelOne() throws Exception
    {
        Phone.toMenu(() -> Phone.writeState(3, 200, true, true, true));
        assertTrue(Phone.bool("hasSave"));
        // With a save the cursor starts on "continue", so one step up reaches "new game".
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("level intro", 5, Phone.integer("menuState"));
        assertFalse(Phone.bool("hasSave"));
        // Level 1 and score 0 are written before play starts, and a stored level 1 counts as no
        // save.
        assertEquals(1, Phone.storedInt("rec_state", 1));
        assertEquals(0, Phone.storedInt("rec_state", 2));
        Phone.awaitPlay();
        assertEquals(1, Phone.integer("level"));
        // Level 1 asks for 50 crystals.
        assertEquals(50, Phone.integer("crystalsLeft"));
        assertEquals(0, Phone.integer("currentScore"));
        // Level 1 starts with an empty bottom row, unlike levels 2 and 3.
        assertEquals("empty bottom row", 0, Phone.board()[8][4]);

        // Level 2 is saved once reached, below the old save at level 3.
        Phone.onGame(() -> Phone.set("crystalsLeft", 1));
        Phone.drop(0, 4);
        Phone.waitFor("the completed screen", () -> Phone.integer("menuState") == 9);
        // The frame that shows the screen saves after it, so it is let finish first.
        Phone.onGame(() -> { });
        // Level 2 is past the level 1 the new game wrote, so it is saved even though the old save
        // was level 3.
        assertEquals(2, Phone.storedInt("rec_state", 1));
    }
}
