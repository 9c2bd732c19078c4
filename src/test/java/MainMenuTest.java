/*
 * Stores level 1 as the save, then checks that the cursor stops at both ends, that 8 and 5 move
 * and choose like down and fire, and that # from the menu ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Job 3: the cursor runs over the seven items, "continue" can't be chosen without a save (a stored
// level 1 is none), and # quits with the music stopped.
public class MainMenuTest
{
    @Test
    public void cursorContinueAndQuit() throws Exception
    {
        Phone.toMenu(() -> Phone.writeState(1, 50, true, true, true));
        assertFalse("level 1 is no save", Phone.bool("hasSave"));
        assertEquals(0, Phone.integer("menuIndex"));
        // Eight downs from index 0 run past the last item, index 6, so the cursor must stop there
        // rather than wrap.
        for (int n = 0; n < 8; n++)
            Phone.press(Phone.DOWN);
        assertEquals(6, Phone.integer("menuIndex"));
        assertEquals(22 + 6 * 12, Phone.integer("menuCursorY"));
        // Five presses of 2 bring index 6 to 1, so the two ups that follow show the cursor also
        // stops at 0.
        for (int n = 0; n < 5; n++)
            Phone.press(Canvas.KEY_NUM2);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.integer("menuIndex"));
        Phone.press(Canvas.KEY_NUM8);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals("continue is unavailable", 0, Phone.integer("menuState"));
        assertEquals(1, Phone.integer("mode"));
        Phone.waitFor("the menu tune", () -> Phone.count("Sound: play") == 1);
        Phone.send(Canvas.KEY_POUND);
        Phone.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MagicCrystals));
        assertTrue("music stopped", Phone.printed().contains("Sound: stop"));
    }
}
