/*
 * Opens options once the menu tune has started, then flips each setting and reads its flag
 * straight from its rec_state record after the press, so the write must come with the key.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Job 12: music, sound and vibra toggle, each saved at once; music off stops the tune; # returns.
public class OptionsTest
{
    @Test
    public void togglesAreSavedAtOnce() throws Exception
    {
        Phone.toMenu();
        Phone.waitFor("the menu tune", () -> Phone.count("Sound: play") == 1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("options", 1, Phone.integer("menuState"));

        // Options open with the cursor on music, whose flag is in record 1.
        Phone.press(Phone.FIRE);
        assertFalse(Phone.bool("musicOn"));
        assertFalse(Phone.storedFlag("rec_state", 1));
        assertEquals("tune stopped", 1, Phone.count("Sound: stop"));
        Phone.press(Canvas.KEY_NUM8);
        Phone.press(Canvas.KEY_NUM5);
        assertFalse(Phone.bool("soundEnabled"));
        assertFalse(Phone.storedFlag("rec_state", 2));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(Phone.bool("vibrationEnabled"));
        assertFalse(Phone.storedFlag("rec_state", 3));
        // A second press on vibra sets its flag again, so each press toggles.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.storedFlag("rec_state", 3));

        Phone.press(Phone.POUND);
        assertEquals("menu", 0, Phone.integer("menuState"));
    }
}
