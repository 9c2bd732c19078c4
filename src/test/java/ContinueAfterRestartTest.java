import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Job 13: a saved level above 1 enables "continue" at start with the cursor on it, and continue
// starts that level with the saved score.
public class ContinueAfterRestartTest
{
    @Test
    public void continueStartsTheSavedLevel() throws Exception
    {
        Phone.toMenu(() -> Phone.writeState(3, 200, true, true, true));
        assertTrue(Phone.bool("hasSave"));
        assertEquals(1, Phone.integer("menuIndex"));
        // The cursor sits 22 + 12 pixels per item down, so "continue" at item 1 is at 34.
        assertEquals(34, Phone.integer("menuCursorY"));
        Phone.press(Phone.FIRE);
        assertEquals("level intro", 5, Phone.integer("menuState"));
        Phone.awaitPlay();
        assertEquals(3, Phone.integer("level"));
        assertEquals(200, Phone.integer("currentScore"));
        // Level 3 asks for 200 crystals, against 50 on level 1 and 100 on level 2.
        assertEquals(200, Phone.integer("crystalsLeft"));
        assertEquals("level 3 board", 4, Phone.board()[8][1]);
    }
}
