import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

// A crystal that settles in the top row with a match explodes and the game goes on.
public class TopRowMatchTest
{
    @Test
    public void topRowWithMatchExplodes() throws Exception
    {
        Phone.toMenu();
        Phone.newGame();
        Phone.awaitWaiting();
        Phone.stack(4, 2);
        Phone.onGame(() -> Phone.board()[1][5] = 2);
        Phone.drop(2, 4);
        // The score reaching 12 is the sign that the explosion happened.
        Phone.waitFor("the explosion", () -> Phone.integer("score") == 12);
        Phone.awaitWaiting();
        // The game goes on: there is no game-over flag and mode is back to 0.
        assertFalse(Phone.bool("gameOverFlag"));
        assertEquals(0, Phone.integer("mode"));
    }
}
