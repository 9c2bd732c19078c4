import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Job 16: another screen taking the display (a call) during play pauses the game, saves a level
// past the saved one with the score it started with, and the menu shows on return.
public class HiddenTest
{
    @Test
    public void hiddenDuringPlayPausesAndSaves() throws Exception
    {
        Phone.toMenu();
        Phone.newGame();
        // Finishing level 1 first makes level 2 the level in play, past the new game's saved level
        // 1.
        Phone.onGame(() -> Phone.set("crystalsLeft", 1));
        Phone.drop(0, 4);
        Phone.waitFor("the completed screen", () -> Phone.integer("menuState") == 9);
        Phone.press(Phone.POUND);
        Phone.awaitPlay();
        Phone.onGame(() ->
        {
            // Score 80 with 30 points earned on this level means the level began at 50.
            Phone.set("score", 80);
            Phone.set("currentScore", 80);
            Phone.set("levelPoints", 30);
        });
        // Any other screen taking the display hides the game canvas, as an incoming call would.
        MagicCrystals.display.setCurrent(new Form("call"));
        Phone.waitFor("the pause", () -> Phone.integer("mode") == 1);
        assertTrue(Phone.bool("paused"));
        assertTrue(Phone.bool("hasSave"));
        assertEquals(2, Phone.storedInt("rec_state", 1));
        // 80 - 30: the save keeps the score from the start of the level.
        assertEquals("score at the level start", 50, Phone.storedInt("rec_state", 2));
        MagicCrystals.display.setCurrent(Phone.game);
        Phone.waitFor("the game screen back", () -> MagicCrystals.display.getCurrent() == Phone.game);
        // Coming back shows the menu rather than resuming play.
        assertEquals("menu", 0, Phone.integer("menuState"));
    }
}
