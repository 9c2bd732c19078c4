/*
 * Seeds a score table whose lowest entry is 10, ends a new game at 60 by stacking column 4 and
 * dropping onto it, then edits the name key by key and reads the rec_score records back.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

// Job 10 and the score table: letters cycle a-z and '.', wrapping both ways; # puts the name and
// score on top of the seven entries, the oldest falls off, and the table shows.
public class NameEntryTest
{
    @Test
    public void enterNameAfterAHighScore() throws Exception
    {
        final String[] names = {"ann.......", "bo........", "cy........", "di........", "ed........", "flo.......",
                "gus......."};
        Phone.toMenu(() -> Phone.writeScores(new int[] {10, 20, 30, 40, 50, 55, 70}, names));
        Phone.newGame();
        Phone.onGame(() ->
        {
            Phone.set("score", 60);
            Phone.set("currentScore", 60);
        });
        Phone.awaitWaiting();
        Phone.stack(4, 4);
        Phone.drop(2, 4);
        Phone.waitFor("the game over screen", () -> Phone.integer("mode") == 1 && Phone.integer("menuState") == 8);
        Phone.press(Phone.POUND);
        assertEquals("60 beats 10", 12, Phone.integer("menuState"));

        int[] keys = {Canvas.KEY_NUM4, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM6, Phone.UP,
                Phone.RIGHT, Phone.LEFT, Phone.DOWN};
        // Traced: 2 steps a back to '.', the two 8s go on to a then b, 6 moves to the second
        // letter, up steps n to m, right and left move away and back, and down returns m to n.
        String[] shown = {"ann..", ".nn..", "ann..", "bnn..", "bnn..", "bmn..", "bmn..", "bmn..", "bnn.."};
        for (int k = 0; k < keys.length; k++)
        {
            Phone.press(keys[k]);
            assertEquals("after key " + k, shown[k] + ".....", Phone.get("playerName"));
        }
        Phone.press(Phone.POUND);
        assertEquals("scores", 11, Phone.integer("menuState"));
        // The new entry takes record 1, each earlier entry shifts down one, and the seventh, 70,
        // is no longer stored.
        int[] scores = {60, 10, 20, 30, 40, 50, 55};
        for (int id = 1; id <= 7; id++)
        {
            DataInputStream entry = Phone.record("rec_score", id);
            assertEquals(scores[id - 1], entry.readInt());
            assertEquals(id == 1 ? "bnn......." : names[id - 2], entry.readUTF());
        }
    }
}
