import org.junit.Test;

import static org.junit.Assert.assertEquals;

// Job 7: the last crystal settles, the win animation runs, "completed" shows and plays its tune,
// the reached level and score are saved, and # starts the next level.
public class LevelCompleteTest
{
    @Test
    public void lastCrystalCompletesTheLevel() throws Exception
    {
        Phone.toMenu();
        Phone.newGame();
        Phone.onGame(() ->
        {
            Phone.set("crystalsLeft", 1);
            // Only the score is set, so the save below shows it stores the score and not the shown
            // currentScore.
            Phone.set("score", 40);
        });
        final int last = Phone.drop(0, 4);
        // Counts from the frame that played the drop sound, which the tune follows frames later.
        Phone.waitFor("the fall", () -> Phone.at("crystalState", last) >= 4);
        Phone.onGame(() -> { });
        int plays = Phone.count("Sound: play");
        Phone.waitFor("the completed screen", () -> Phone.integer("mode") == 1 && Phone.integer("menuState") == 9);
        // The frame that shows the screen saves after it, so it is let finish first.
        Phone.onGame(() -> { });
        // The level has already moved on to 2 by the time "completed" shows.
        assertEquals(2, Phone.integer("level"));
        assertEquals(2, Phone.storedInt("rec_state", 1));
        // The 40 set before the drop, unchanged by a crystal that matched nothing.
        assertEquals(40, Phone.storedInt("rec_state", 2));
        Phone.waitFor("the completion tune", () -> Phone.count("Sound: play") > plays);

        Phone.press(Phone.POUND);
        assertEquals("level intro", 5, Phone.integer("menuState"));
        Phone.awaitPlay();
        // Level 2 asks for 100 crystals.
        assertEquals(100, Phone.integer("crystalsLeft"));
        // Level 2 starts with a filled bottom row, unlike level 1.
        assertEquals("level 2 board", 4, Phone.board()[8][2]);
    }
}
