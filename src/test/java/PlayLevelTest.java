import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Job 5: crystals rise in the spawn lane and wait at column 4; 6/4 and the arrows steer, 8 and
// down drop; three in a row explode for level*10 + type each, with popup, vibra and drop sound.
public class PlayLevelTest
{
    // Presses a steering key and waits for the frame that moves the crystal.
    private static void steer(final int i, int key, int column) throws Exception
    {
        Phone.press(key);
        Phone.waitFor("column " + column, () -> Phone.at("crystalColumn", i) == column);
    }

    @Test
    public void steerDropAndExplodeALine() throws Exception
    {
        Phone.toMenu();
        Phone.newGame();
        final int first = Phone.awaitWaiting();
        // A new crystal waits in the top row, in column 4.
        assertEquals(4, Phone.at("crystalColumn", first));
        assertEquals(0, Phone.at("crystalRow", first));
        // Type 2 for all three crystals, so together they make a line.
        Phone.onGame(() -> Phone.put("gemType", first, 2));
        // Each key moves one column: 6 and right to the right, 4 and left to the left, ending in
        // column 3.
        steer(first, Canvas.KEY_NUM6, 5);
        steer(first, Canvas.KEY_NUM4, 4);
        steer(first, Phone.LEFT, 3);
        steer(first, Phone.RIGHT, 4);
        steer(first, Canvas.KEY_NUM4, 3);
        // Counted just before the drop, so a later play is the drop sound.
        int plays = Phone.count("Sound: play");
        Phone.press(Canvas.KEY_NUM8);
        Phone.waitFor("the first to settle", () -> Phone.board()[8][3] == 2);
        assertTrue("drop sound", Phone.count("Sound: play") > plays);

        final int second = Phone.awaitWaiting();
        Phone.onGame(() -> Phone.put("gemType", second, 2));
        // Down drops just as 8 does, here in column 4, where the crystal waits.
        Phone.press(Phone.DOWN);
        Phone.waitFor("the second to settle", () -> Phone.board()[8][4] == 2);
        assertEquals("a pair does not explode", 0, Phone.integer("score"));

        Phone.drop(2, 5);
        Phone.waitFor("the score popup", () -> Phone.bool("bonusActive"));
        // On level 1 each crystal scores 1 * 10 + 2, so three make 36.
        Phone.waitFor("three explosions", () -> Phone.integer("score") == 3 * 12);
        // The shown score counts up to the real score over several frames.
        Phone.waitFor("the shown score to count up", () -> Phone.integer("currentScore") == 36);
        // 50 - 3 on level 1.
        assertEquals(47, Phone.integer("crystalsLeft"));
        assertTrue("vibra", Phone.printed().contains("DeviceControl: vibra 20 for 250 ms"));
        // The exploded cells are cleared only after the explosion has run.
        Phone.waitFor("the row to clear", () -> Phone.board()[8][3] + Phone.board()[8][4] + Phone.board()[8][5] == 0);
    }
}
