/*
 * Opens menu items 4 to 6 in turn from a fresh menu, then opens controls again after 0 has paused
 * a new game, so the return has a save to point at.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

// Job 14: controls, help and about open from the menu and # returns, to "continue" when saved.
public class ControlsHelpAboutTest
{
    @Test
    public void screensOpenAndReturn() throws Exception
    {
        Phone.toMenu();
        for (int item = 4; item <= 6; item++)
        {
            while (Phone.integer("menuIndex") < item)
                Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            // Each screen's state is its item less two: item 4 gives 2, 5 gives 3 and 6 gives 4.
            assertEquals(item - 2, Phone.integer("menuState"));
            Phone.press(Phone.POUND);
            assertEquals(0, Phone.integer("menuState"));
            assertEquals(0, Phone.integer("menuIndex"));
        }
        Phone.newGame();
        Phone.press(Canvas.KEY_NUM0);
        // The 0 press leaves the cursor on continue, index 1, so three downs reach controls at
        // index 4.
        for (int n = 0; n < 3; n++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("controls", 2, Phone.integer("menuState"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("cursor on continue", 1, Phone.integer("menuIndex"));
        assertEquals(34, Phone.integer("menuCursorY"));
    }
}
