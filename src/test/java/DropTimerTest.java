/*
 * Waits for the first crystal after a new game and presses no key: its type turns odd while it
 * blinks, then it falls to the bottom row with an even type.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The drop timer: a waiting crystal blinks as its time runs out, then drops by itself.
public class DropTimerTest
{
    @Test
    public void waitingCrystalBlinksThenDrops() throws Exception
    {
        Phone.toMenu();
        Phone.newGame();
        final int i = Phone.awaitWaiting();
        Phone.waitFor("the blink frame", () -> Phone.at("gemType", i) % 2 == 1);
        assertTrue(((boolean[]) Phone.get("warning"))[i]);
        Phone.waitFor("the drop", () -> Phone.at("crystalState", i) >= 3);
        // One of level 1's 50 crystals is used by the drop.
        assertEquals(49, Phone.integer("crystalsLeft"));
        Phone.waitFor("the crystal to settle", () -> Phone.at("crystalRow", i) == 8 && Phone.at("crystalState", i) >= 4);
        assertEquals(0, Phone.at("gemType", i) % 2);
        assertEquals(4, Phone.at("crystalColumn", i));
    }
}
