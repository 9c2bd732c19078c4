import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

// The match rule and points, on level 3 (bottom row 4 6 8 10 12 2 4 in columns 1-7) with vibra
// off: a lone pair stays, a neighbour with its diagonal explodes, and so does a line of three;
// each exploding crystal scores level*10 + type.
public class MatchRulesTest
{
    @Test
    public void pairsStayNeighbourWithDiagonalAndLinesExplode() throws Exception
    {
        // Score 0 and vibra off, so every point below comes from these drops and no vibra is
        // printed.
        Phone.toMenu(() -> Phone.writeState(3, 0, true, true, false));
        Phone.press(Phone.FIRE);
        Phone.awaitPlay();

        // a 12 on the bottom row's 12: a lone pair
        final int pair = Phone.drop(12, 5);
        Phone.waitFor("the pair", () -> Phone.board()[7][5] == 12);
        Phone.awaitWaiting();
        assertEquals(0, Phone.integer("score"));
        assertEquals(12, Phone.at("gemType", pair));

        // a 12 beside it: its neighbour and that neighbour's diagonal match; the pair below sees the
        // same shape, so all three explode
        Phone.drop(12, 4);
        // Each of the three scores 3 * 10 + 12, 126 in all.
        Phone.waitFor("three explosions", () -> Phone.integer("score") == 3 * (30 + 12));

        // three 2s in a row on row 7: the first two stay, the third makes a line of three
        Phone.drop(2, 1);
        Phone.waitFor("the first", () -> Phone.board()[7][1] == 2);
        Phone.drop(2, 2);
        Phone.waitFor("the second", () -> Phone.board()[7][2] == 2);
        Phone.awaitWaiting();
        // The two 2s side by side have added nothing to 126.
        assertEquals(126, Phone.integer("score"));
        Phone.drop(2, 3);
        // Three more crystals at 3 * 10 + 2 each take the score to 222.
        Phone.waitFor("a line of three", () -> Phone.integer("score") == 126 + 3 * (30 + 2));
        assertFalse("vibra off", Phone.printed().contains("DeviceControl: vibra"));
    }
}
