import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

// Job 15: * turns music and sound on; the menu tune plays, stops for a new game, the drop sound
// plays on a drop, and the tune starts again back in the menu.
public class MusicTest
{
    @Test
    public void menuTuneAndDropSound() throws Exception
    {
        Phone.toMenu();
        assertTrue(Phone.bool("musicOn"));
        assertTrue(Phone.bool("soundEnabled"));
        // The tune is played once and kept in the sound field.
        Phone.waitFor("the menu tune", () -> Phone.get("sound") != null && Phone.count("Sound: play") == 1);
        Object tune = Phone.get("sound");
        Phone.newGame();
        // Starting a new game stops the menu tune.
        assertTrue("tune stopped", Phone.printed().contains("Sound: stop"));
        Phone.drop(0, 4);
        Phone.waitFor("the drop sound", () -> Phone.count("Sound: play") == 2);
        // Pausing with 0 goes back to the menu, which starts the tune again.
        Phone.press(Canvas.KEY_NUM0);
        Phone.waitFor("the menu tune again", () -> Phone.count("Sound: play") == 3);
        // The tune starts again from a new player, not the one the new game stopped.
        assertNotSame(tune, Phone.get("sound"));
    }
}
