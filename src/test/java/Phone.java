import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The phone for the tests: starts MagicCrystals in MicroEmulator's headless runner as the
 * application manager does, presses keys through the emulator's display and reads the game's
 * state. Surefire gives each test class a JVM of its own, so each class starts the game afresh.
 */
public final class Phone
{
    /**
     * Negative codes are the non-digit keys the emulator sends for the arrows, fire and the two
     * soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    // What the game and the Nokia stand-in printed: backlight, vibra and tunes.
    private static final StringBuffer printed = new StringBuffer();

    static CrystalGame game;

    interface Check
    {
        boolean done() throws Exception;
    }

    interface Change
    {
        void run() throws Exception;
    }

    // Starts the MIDlet; stored records are written before the splash loads them.
    static void start(Change beforeSplash) throws Exception
    {
        final PrintStream out = System.out;
        // Passes every byte on to the real output and also records it; each byte is taken as a
        // char, which holds for the ASCII lines counted.
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                printed.append((char) b);
                out.write(b);
            }
        }, true));
        // The system class loader loads MagicCrystals with the tests' own classes, so its static
        // display is the one the tests read.
        Headless.main(new String[] {"--usesystemclassloader", "MagicCrystals"});
        waitFor("the game screen", () -> MagicCrystals.display != null
                && MagicCrystals.display.getCurrent() instanceof CrystalGame);
        game = (CrystalGame) MagicCrystals.display.getCurrent();
        // Runs once the game canvas is current but before the splash reads the stored records.
        beforeSplash.run();
        // Menu state 0 with no transition pending is the sound prompt.
        waitFor("the sound prompt", () -> integer("menuState") == 0 && !bool("transitionPending"));
    }

    static void start() throws Exception
    {
        start(() -> { });
    }

    // Starts the game and answers the sound prompt with *, so music and sound are on.
    static void toMenu(Change beforeSplash) throws Exception
    {
        start(beforeSplash);
        press(STAR);
    }

    static void toMenu() throws Exception
    {
        toMenu(() -> { });
    }

    // Chooses "new game" and waits for play to start after the level intro and the fade.
    static void newGame() throws Exception
    {
        // The cursor may sit on "continue" when there is a save, so it is moved up to item 0.
        while (integer("menuIndex") > 0)
            press(UP);
        press(FIRE);
        awaitPlay();
    }

    static void awaitPlay() throws Exception
    {
        waitFor("play", () -> integer("mode") == 0 && !bool("transitionPending"));
    }

    // Presses and releases a key as the phone window does, and waits until the game has seen it.
    static void press(int key) throws Exception
    {
        send(key);
        // callSerially runs after the key already queued, so on return the game has handled it.
        onGame(() -> { });
    }

    // Only hands the key to the emulator, for a key after which the game may be gone.
    static void send(int key)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
    }

    // Runs a change on the game's event thread, between two frames.
    static void onGame(final Change change) throws Exception
    {
        final CountDownLatch done = new CountDownLatch(1);
        final Exception[] failed = new Exception[1];
        // Runs on the event thread so that changes and reads never fall in the middle of a frame.
        MagicCrystals.display.callSerially(() ->
        {
            try
            {
                change.run();
            }
            catch (Exception e)
            {
                failed[0] = e;
            }
            done.countDown();
        });
        // A stuck event thread fails the test after 10 seconds instead of hanging it.
        assertTrue("the game's event thread", done.await(10, TimeUnit.SECONDS));
        if (failed[0] != null)
            throw failed[0];
    }

    static void waitFor(String what, Check check) throws Exception
    {
        // Checks every 10 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!check.done())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    static Object get(String name) throws Exception
    {
        // Reads a private field of CrystalGame by name; getDeclaredField finds only fields
        // declared in that class itself.
        Field f = CrystalGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    static void set(String name, Object value) throws Exception
    {
        Field f = CrystalGame.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    static int integer(String name) throws Exception
    {
        return ((Integer) get(name)).intValue();
    }

    static boolean bool(String name) throws Exception
    {
        return ((Boolean) get(name)).booleanValue();
    }

    // One element of an array field, such as board cells or a crystal's state.
    static int at(String name, int index) throws Exception
    {
        // Array.getInt also reads byte, short and char arrays, widening the element.
        return Array.getInt(get(name), index);
    }

    static void put(String name, int index, Object value) throws Exception
    {
        Array.set(get(name), index, value);
    }

    // The crystal waiting in the top row for the player, or -1.
    static int waiting() throws Exception
    {
        // Scans the 60 crystal slots; an active crystal in state 2 is the one waiting.
        for (int i = 0; i < 60; i++)
            if (((boolean[]) get("active"))[i] && at("crystalState", i) == 2)
                return i;
        return -1;
    }

    static int awaitWaiting() throws Exception
    {
        waitFor("a crystal waiting to drop", () -> waiting() >= 0);
        return waiting();
    }

    // Steers the waiting crystal to a column with 4 and 6, gives it a type (0 keeps its own) as if
    // the player had been dealt it, drops it with 8 and waits until it falls.
    static int drop(final int type, int column) throws Exception
    {
        final int i = awaitWaiting();
        // The type is set between frames, so no frame draws or matches the crystal with half a
        // change.
        if (type > 0)
            onGame(() -> put("gemType", i, type));
        while (at("crystalColumn", i) != column)
        {
            final int from = at("crystalColumn", i);
            press(from < column ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
            // Each press moves one column, so the next press waits until the crystal has moved.
            waitFor("one column", () -> at("crystalColumn", i) != from);
        }
        press(Canvas.KEY_NUM8);
        // A state of 3 or more means the crystal has left the top row to fall.
        waitFor("the drop", () -> at("crystalState", i) >= 3);
        return i;
    }

    // Stacks a column from row 1 down with crystals that match nothing, as a player who never
    // matched there would have; top holds the type placed in row 1.
    static void stack(final int column, final int top) throws Exception
    {
        onGame(() ->
        {
            // Rows 1 to 8 alternate 6 and 4, so no three in the column match; row 0 stays free for
            // the waiting crystal.
            for (int row = 1; row < 9; row++)
                board()[row][column] = row % 2 == 0 ? 4 : 6;
            // With top 4, rows 1 and 2 both hold a 4, a pair, which stays.
            board()[1][column] = top;
        });
    }

    static int[][] board() throws Exception
    {
        return (int[][]) get("board");
    }

    static String printed()
    {
        return printed.toString();
    }

    static int count(String text)
    {
        String all = printed();
        int n = 0;
        // Searches again from one past the last hit, so overlapping matches are counted too.
        for (int i = all.indexOf(text); i >= 0; i = all.indexOf(text, i + 1))
            n++;
        return n;
    }

    // Writes records of an int and a UTF string, the rec_score layout.
    static void writeScores(int[] scores, String[] names) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("rec_score", true);
        for (int i = 0; i < scores.length; i++)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeInt(scores[i]);
            data.writeUTF(names[i]);
            // addRecord gives a new store ids 1, 2, 3 and so on, so the entries are read back in
            // array order.
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
    }

    // Writes the three rec_state records: saved level, saved score, 0, each with its flag.
    static void writeState(int level, int score, boolean music, boolean sound, boolean vibra) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("rec_state", true);
        // Records 1 and 2 hold the level and the score, record 3 holds 0; the flags are music,
        // sound and vibra in that order.
        int[] values = {level, score, 0};
        boolean[] flags = {music, sound, vibra};
        for (int i = 0; i < 3; i++)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeInt(values[i]);
            data.writeBoolean(flags[i]);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
    }

    // Opens one record of a store for reading.
    static DataInputStream record(String store, int id) throws Exception
    {
        // Does not create the store; the whole record is read into memory before the store is
        // closed, so the stream can still be read after.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try
        {
            return new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(id)));
        }
        finally
        {
            rs.closeRecordStore();
        }
    }

    static int storedInt(String store, int id) throws Exception
    {
        return record(store, id).readInt();
    }

    static boolean storedFlag(String store, int id) throws Exception
    {
        DataInputStream data = record(store, id);
        // Skips the int that comes before the flag.
        data.readInt();
        return data.readBoolean();
    }
}
