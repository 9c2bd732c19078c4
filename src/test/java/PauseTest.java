/*
 * Pauses a new game while its first crystal waits, copies the board and that crystal's row, column
 * and state, then continues with 5 and compares the same values once play resumes.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Job 6: 0 pauses to the menu with "continue"; a level not past the saved one is not written;
// "continue" resumes the same board after the level intro.
public class PauseTest
{
    @Test
    public void pauseThenContinueTheSameBoard() throws Exception
    {
        Phone.toMenu();
        Phone.newGame();
        final int i = Phone.awaitWaiting();
        // A shown score of 30 that must still be there after continuing, though the stored score
        // stays 0.
        Phone.onGame(() -> Phone.set("currentScore", 30));
        Phone.press(Canvas.KEY_NUM0);
        final int[][] board = new int[9][];
        final int[] crystal = new int[3];
        // Copied on the event thread so no frame changes the board mid-copy; cloning each row
        // keeps the copy apart from the live rows.
        Phone.onGame(() ->
        {
            for (int row = 0; row < 9; row++)
                board[row] = Phone.board()[row].clone();
            crystal[0] = Phone.at("crystalRow", i);
            crystal[1] = Phone.at("crystalColumn", i);
            crystal[2] = Phone.at("crystalState", i);
        });
        assertEquals(1, Phone.integer("mode"));
        assertTrue(Phone.bool("hasSave"));
        assertEquals("cursor on continue", 1, Phone.integer("menuIndex"));
        assertEquals("level 1 is not past the saved level", 0, Phone.storedInt("rec_state", 2));

        // 5 chooses the item under the cursor, which the pause left on continue.
        Phone.press(Canvas.KEY_NUM5);
        assertEquals("level intro", 5, Phone.integer("menuState"));
        Phone.waitFor("play", () -> Phone.integer("mode") == 0);
        Phone.onGame(() ->
        {
            for (int row = 0; row < 9; row++)
                assertArrayEquals("row " + row + " " + Arrays.toString(board[row]), board[row], Phone.board()[row]);
            assertArrayEquals(crystal, new int[] {Phone.at("crystalRow", i), Phone.at("crystalColumn", i),
                    Phone.at("crystalState", i)});
        });
        assertEquals(30, Phone.integer("currentScore"));
    }
}
