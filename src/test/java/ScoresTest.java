import org.junit.Test;

import static org.junit.Assert.assertEquals;

// Job 11: "scores" opens the table from the menu and # returns to the menu.
public class ScoresTest
{
    @Test
    public void scoresOpenAndReturn() throws Exception
    {
        Phone.toMenu();
        // Item 3 is "scores", menu state 11.
        for (int n = 0; n < 3; n++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("scores", 11, Phone.integer("menuState"));
        // The right soft key returns just as # does.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("menu", 0, Phone.integer("menuState"));
        assertEquals(0, Phone.integer("menuIndex"));
    }
}
