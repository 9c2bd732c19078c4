import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

// Job 8: a crystal that settles in the top row without a match ends the game; the jingle plays
// and # goes to the menu when the score doesn't beat the high score, clearing the save.
public class GameOverTest
{
    @Test
    public void topRowWithoutMatchEndsTheGame() throws Exception
    {
        Phone.toMenu();
        Phone.newGame();
        Phone.awaitWaiting();
        // The column is full from row 1 with a 4 on top, so the dropped 2 stops in row 0 and
        // matches nothing.
        Phone.stack(4, 4);
        // The full column lets the crystal fall no further, so no drop sound comes before the jingle.
        int plays = Phone.count("Sound: play");
        Phone.drop(2, 4);
        Phone.waitFor("the game over screen", () -> Phone.integer("mode") == 1 && Phone.integer("menuState") == 8);
        // Counted from before the drop, so the next play can only be the jingle.
        Phone.waitFor("the jingle", () -> Phone.count("Sound: play") > plays);
        assertFalse(Phone.bool("hasSave"));

        Phone.press(Phone.POUND);
        // The score doesn't beat the high score, so # skips name entry and goes to the menu.
        assertEquals("menu", 0, Phone.integer("menuState"));
        assertEquals(0, Phone.integer("menuIndex"));
        assertEquals("save cleared", 0, Phone.storedInt("rec_state", 1));
    }
}
