/*
 * Checks the whole start-up in one run: the hook passed to Phone.start writes stored scores and
 * settings, then samples frameCounter while menuState reads 7. Afterwards it checks the splash
 * results through Phone's field reads and printed output: the released logo, the loaded scores and
 * settings, the sound prompt and the backlight.
 */
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// Job 1: logo, splash with the stored scores and settings loaded, fade, sound prompt, backlight.
public class StartTest
{
    @Test
    public void startShowsLogoSplashFadeThenSoundPrompt() throws Exception
    {
        final Set<Integer> logoFrames = new HashSet<Integer>();
        Phone.start(() ->
        {
            Phone.writeScores(new int[] {340, 120}, new String[] {"kim.......", "lee......."});
            Phone.writeState(0, 0, true, false, false);
            while (Phone.integer("menuState") == 7)
                logoFrames.add(Phone.integer("frameCounter"));
        });
        // The set keeps only distinct counter values, so more than 12 means the logo lasted many
        // frames.
        assertTrue("the logo builds up frame by frame: " + logoFrames, logoFrames.size() > 12);
        assertNull("the logo is released after the splash", Phone.get("logoImages"));
        assertTrue(Phone.bool("showingSoundPrompt"));
        assertEquals(340, Phone.integer("highScore"));
        // Seven name slots: the two written names come first and the other five keep filler.
        assertArrayEquals(new String[] {"kim.......", "lee.......", "aaaaa.....", "aaaaa.....", "aaaaa.....",
                "aaaaa.....", "aaaaa....."}, (String[]) Phone.get("nameList"));
        assertFalse("sound off as stored", Phone.bool("soundEnabled"));
        assertFalse("vibra off as stored", Phone.bool("vibrationEnabled"));
        assertTrue(Phone.printed().contains("DeviceControl: lights 0 at 100"));
    }
}
