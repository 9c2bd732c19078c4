/*
 * Runs a falling-crystal puzzle on a 128 by 128 full-screen canvas, together with its logo intro,
 * menus, result screens, score table and saved progress. A background thread in run() asks for a
 * repaint every frameDelay milliseconds. paint() both draws and advances the game: in mode 1 it
 * switches on menuState to show the intro, menus and result screens, and in mode 0 it spawns
 * crystals and steps each active slot through the state machine in updateCrystal. keyPressed only
 * sets flags and menu fields, such as rightPressed, dropRequested, menuState and
 * transitionPending, which the next paint() reads. Crystals live in parallel per-slot arrays of
 * length MAX_GEMS and are mirrored into the board grid that the fall and match checks read.
 * Options and progress go to one record store through saveSettings and the score table to another
 * through saveScores, and each store is deleted and rewritten whole on every save.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main canvas and game logic for the Magic Crystals MIDlet.
// Draws the board, cursor, score display and handles all key input for crystal drops.
// The game thread repaints the canvas every frameDelay milliseconds; paint() also
// advances the game state, so the canvas always reflects the current game state.

public final class CrystalGame extends FullCanvas implements Runnable
{
    /**
     * Milliseconds run() sleeps between repaint requests. It is 200 during the logo intro, and
     * paint sets it to 50 when the menu first appears. Every delay counted in frames, such as the
     * drop timer or the level intro wait, is measured in these ticks.
     */
    private long frameDelay;
    
    /**
     * Size of the drawing area. run() repaints this rectangle, and the text loops reset the clip
     * to it after each character so later drawing is not cut.
     */
    private int screenWidth = 128;
    private int screenHeight = 128;
    
    // *********** game modes *********************** 
    // 0=play, 1=menu         
    private int mode;
    
    /**
     * Set once the level's last crystal has settled without a match or has exploded. The code that
     * hands back the ready token skips it while this is set, so no new crystal leaves the top row,
     * and paint starts counting settled slots to detect the end of the level.
     */
    private boolean cascade;
    /**
     * Token that lets one crystal at a time leave the top row for the drop position. A rising
     * crystal takes it in state 0, and it is given back when the dropped crystal starts falling
     * or, after a drop that landed at once, when an explosion ends.
     */
    private boolean ready;
    /**
     * Raised by the end-of-level animation in state 9; the next paint leaves play for the
     * completed or congratulation screen.
     */
    private boolean levelDone;
    /**
     * Set by paint when settledCount reaches MAX_GEMS; updateCrystal then forces every active
     * crystal into the win animation.
     */
    private boolean allFilled;
    /**
     * Turns on popup drawing in paint. It is one shared flag: any explosion sets it and any
     * explosion that finishes clears it for all slots.
     */
    private boolean bonusActive;
    /**
     * Digit from 1 to 6 drawn in every popup. It is shared, so all popups on screen show the value
     * of the latest explosion.
     */
    private int popupColour;
    /**
     * Recounted from zero each play frame; it only grows while the cascade runs.
     */
    private int settledCount;
    /**
     * Per-slot flag that makes paint draw the slot's score popup while bonusActive is set.
     */
    private boolean[] popupShown;
    /**
     * Popup x position, copied from the crystal's x when it explodes.
     */
    private int[] popupX;
    /**
     * Popup y position; state 7 lowers it by one pixel per frame so the popup drifts upward.
     */
    private int[] popupY;
    /**
     * Points given for the slot's explosion, level * 10 + gemType.
     */
    private int[] crystalPoints;
    /**
     * False from the start of an explosion until its animation ends; a waiting crystal's drop is
     * held back while it is false.
     */
    private boolean canDrop;
        
    /**
     * Transition flags: transitionPending runs the block fade, redrawPending redraws
     * the background while the fade goes back, levelIntroShown marks the level intro as drawn.
     */
    private boolean transitionPending;
    private boolean levelIntroShown;    
    private boolean redrawPending;
    
    /**
     * Scratch copy of the first six table names that saveScores uses while shifting the table down
     * one place.
     */
    private String[] savedNames;
    private String playerName;
    
    /**
     * Seven names shown in the score table; record n of the score store fills index n - 1. Each is
     * five chosen characters followed by five dots.
     */
    private String[] nameList;
    /**
     * scoreValues holds the seven table scores parallel to nameList, starting at 1 each;
     * savedScores is the six-entry scratch copy used by saveScores.
     */
    private int[] scoreValues, savedScores;
    
    /**
     * Points earned in the current game. It rises at once when a crystal explodes, while the shown
     * value catches up frame by frame.
     */
    private int score;
    /**
     * Score shown on screen. It climbs by 2 per play frame toward score and is the value the saves
     * store, less levelPoints when saving the entry score of a level.
     */
    private int currentScore;
    /**
     * Best score to beat before the name editor opens; loaded from the top table row and set from
     * score when a game ends above it.
     */
    private int highScore;
    
    /**
     * Level already stored as saved progress. A level above it makes paint, keyPressed or
     * hideNotify write a new save. loadSettings sets it from a stored level above 1, and a new
     * game resets it to 1.
     */
    private int unlockedLevel;
        
    /**
     * The level that is played or will be started next.
     */
    private int level;
    
    /**
     * Game has finished when maxlevel # was completed.
     */
    private int maxLevel;
    
    /**
     * Points counted up on screen during the current level. Saving currentScore minus this value
     * stores the score the level began with.
     */
    private int levelPoints;
    
    /**
     * Drops still to make in this level. startLevel sets it from the level table, each drop lowers
     * it by one, and it is shown at the top of the play screen.
     */
    private int crystalsLeft;
    /**
     * Per-slot flag that makes the waiting crystal blink once its timer reaches warnThreshold.
     */
    private boolean[] warning;
    /**
     * Pixel size of one board cell. It is also the sideways move per frame in state 1 and per key
     * press in state 2.
     */
    private int stepSize;
    /**
     * Frames a crystal may wait at the drop row before it drops by itself; set per level in
     * startLevel.
     */
    private int dropDelay;
    /**
     * Pixels moved per frame while rising or falling. The row changes only when subStep equals
     * stepSize exactly, so this value must divide stepSize evenly; with 6 and 12 a crystal takes
     * two frames per cell.
     */
    private int fallSpeed;
    
    /**
     * Set when a dropped crystal finds the cell below it already full. The end of the next
     * explosion then gives back the ready token.
     */
    private boolean hadLanding;
    /**
     * Set when play is left through key 0 or hideNotify. It makes "continue" and the level intro
     * resume the board still in memory instead of loading the saved level, and the result screens
     * clear it.
     */
    private boolean paused;
    
    /**
     * For key pressing.
     */
    private boolean dropRequested;
    /**
     * One-shot requests set by keyPressed and taken by the waiting crystal in state 2, one column
     * per press.
     */
    private boolean rightPressed;
    /**
     * Cleared when used and again when the crystal drops, so a press never carries over to the
     * next crystal.
     */
    private boolean leftPressed;
    
    /**
     * Game action of the most recent key press, read by the name editor alongside raw key codes.
     */
    private int lastKeyAction;
    
    // *********** sound variables ***********************
    private Sound sound;
    /**
     * The Sound used for the drop, game-over and completion tunes. It is replaced whenever another
     * of these tunes is loaded.
     */
    private Sound effectSound;
    /**
     * Sound effects on or off. Persisted as the flag of settings record 2.
     */
    private boolean soundEnabled;
    /**
     * Menu music on or off. Persisted as the flag of settings record 1.
     */
    private boolean musicOn;
    /**
     * Vibration on or off. Persisted as the flag of settings record 3.
     */
    private boolean vibrationEnabled;
    /**
     * Set by exploding crystals and handled once per play frame in paint, so several explosions in
     * one frame give a single vibration.
     */
    private boolean vibrateRequested;
    /**
     * Keeps the game-over or completion tune from restarting on every paint of its screen;
     * startLevel clears it.
     */
    private boolean endSoundPlayed;
    /**
     * Set when the menu music should be started.
     */
    private boolean menuMusicPending;   
    /**
     * True until the player answers the enable-sound question shown in place of the main menu.
     */
    private boolean showingSoundPrompt;
    /**
     * Snapshot of the music, sound and vibration flags that saveSettings writes, one per record.
     */
    private boolean[] savedSettingFlags;
    
    // ********** game code variables ***********************
    private int columnCount;
    /**
     * Grid size of the fade transition. Eight by eight blocks of 16 pixels cover the 128-pixel
     * screen.
     */
    private int rowCount;
    /**
     * Which of the four effectImages the fade draws, from 0 to 3.
     */
    private int effectFrame;
    /**
     * Direction of the fade: true while effectFrame climbs, false while it falls back.
     */
    private boolean fadeIn;
    /**
     * Every image is anchored by its top-left corner.
     */
    private static int anchorFlags = Graphics.TOP | Graphics.LEFT;
    
    /**
     * Character order of the glyph strip uiImages[1]: the glyph for alphabet[k] sits k * 7 pixels
     * from the strip's left edge. Characters not listed, digits among them, are skipped by the
     * text loops without moving the pen. The name editor cycles only through indices 0 to 26.
     */
    private char[] alphabet;
    /**
     * Maps a digit character to its index in digitImages; the score loops search it for each
     * character.
     */
    private char[] digits;
    /**
     * The five editable characters of playerName, kept in step with nameIndices.
     */
    private char[] nameChars;
    
    //***** menu and options
    private int menuState;
    /**
     * Enables "continue". Without it the continue row is covered by uiImages[4] and selecting it
     * does nothing.
     */
    private boolean hasSave;
    /**
     * Selected main menu row, 0 to 6. Each move also shifts menuCursorY by 12, so the cursor stays
     * at 22 + 12 * menuIndex.
     */
    private int menuIndex;    
    // points to the cursor on menu and options           
    private int menuCursorY;
    /**
     * Selected options row, 0 to 2.
     */
    private int optionsIndex;
    /**
     * Options cursor y, kept at 46 + 12 * optionsIndex.
     */
    private int optionsCursorY;    

    /**
     * Score as a padded digit string built by the play screen. The result screens reuse it, and
     * the score table loop overwrites it.
     */
    private String scoreText; 
    
    // ********* RecordStores *********************** 
    private String scoreStoreName;
    /**
     * Record store holding the three settings records.
     */
    private String settingsStoreName;
    /**
     * Score store handle; opened by loadScores, closed after reading, and reopened by saveScores.
     */
    private RecordStore scoreStore;
    /**
     * Settings store handle; opened by loadSettings and reopened by each saveSettings.
     */
    private RecordStore settingsStore;        
    
    // ********** level_data variables ***********************
    private int[][] board;
    /**
     * Per-slot image index into gemImages, also the value written into board. Even values 2 to 12
     * are the six crystal colours and the odd value after each is its blink frame. Values 14 to 19
     * are explosion frames and 20 to 25 game-over frames.
     */
    private int[] gemType;
    /**
     * Board column of the slot, the second index of board[row][column].
     */
    private int[] crystalColumn;
    /**
     * Board row of the slot, counted from the top; row 0 is the drop row.
     */
    private int[] crystalRow;
    /**
     * Step of the per-slot state machine in updateCrystal, 0 to 9.
     */
    private int[] crystalState;
    /**
     * Pixels moved inside the current cell while rising or falling; reset to 0 each time a whole
     * cell is crossed.
     */
    private int[] subStep;
    /**
     * Marks a slot in use. Spawning takes the highest free slot, and an explosion frees its slot.
     */
    private boolean[] active;
    /**
     * Pixel x of the slot's image, 17 + 12 * column.
     */
    private int[] crystalX;
    /**
     * Pixel y of the slot's image, 17 + 12 * row, plus the part of a step already moved.
     */
    private int[] crystalY;
    /**
     * Frames left before a waiting crystal drops by itself.
     */
    private int[] stateTimer;
    /**
     * Score of the last match check for the slot; 2 or more makes it explode.
     */
    private int[] matchCount;
    /**
     * Frame counter of the game-over and win animations, per slot.
     */
    private int[] endAnimationStep;
    /**
     * Marks the crystal whose drop brought crystalsLeft to 0. When it settles or explodes the
     * cascade starts.
     */
    private boolean[] lastCrystal;
    /**
     * Frames left on the drop timer at which the waiting crystal starts to blink.
     */
    private int warnThreshold;
    /**
     * Resource path of the current level's board data, chosen in startLevel.
     */
    private String levelPath;
    /**
     * During the cascade, marks a crystal that rests on something or on the bottom row; paint
     * counts these slots as settled.
     */
    private boolean[] landed;
    /**
     * Set when a crystal settles in the top row without a match. It stops spawning and sends every
     * active crystal into the game-over animation.
     */
    private boolean gameOverFlag;
    
    // levels setup constants
    private static final int SIZE_X = 8;
    /**
     * Rows scanned for crystals when a level loads; falling stops at row SIZE_Y - 1, the bottom
     * row.
     */
    private static final int SIZE_Y = 9;        
    /**
     * Number of crystal slots and the length of every per-slot array.
     */
    private static final int MAX_GEMS = 60;
            
    // name input
    private int nameX;
    /**
     * Y of the name editor's cursor image.
     */
    private int nameY;
    /**
     * Alphabet index of each of the five name characters, used by up and down in the editor.
     */
    private int[] nameIndices;
    /**
     * Name character being edited, 0 to 4.
     */
    private int nameArrow;
    
    /**
     * Stored progress: [0] the saved level, [1] the score that level began with, [2] written as 0.
     * Each is the int of one settings record.
     */
    private int[] settingsValues;
    
    // ************* start images *****************
    private Image[] logoImages = new Image[10];
    
    // ********** images ************************
    private static Image[] uiImages = new Image[7];
    /**
     * The four frames of the block fade transition.
     */
    private static Image[] effectImages   = new Image[4];
    /**
     * Digit images indexed by their value; used for the score, crystal count, level number and
     * score table.
     */
    private static Image[] digitImages    = new Image[10];
    /**
     * Popup digits: index 10 is drawn first in each popup, followed by the level digit and the
     * popupColour digit.
     */
    private static Image[] popupDigitImages   = new Image[11];
    /**
     * Indexed by gemType while playing. Slot 0 is the play background and slot 1 is drawn at (17,
     * 76) over the crystals.
     */
    private static Image[] gemImages   = new Image[26];
    
    // ******************** general game objects ****************
    private static MagicCrystals midlet;
    /**
     * Source of the colour of each new crystal.
     */
    private Random random = new Random();
    
    // ********** threads' vars
    private boolean running;
    /**
     * Thread running run(); started as the last step of the constructor.
     */
    private Thread gameThread;
    /**
     * Counts paints for the logo intro and the level intro; the level intro resets it to 0.
     */
    private int frameCounter;
    
    /**
     * Sets every field to its start value, decodes all images from packed resources and then
     * starts the repaint thread. Since mode starts at 1 and menuState at 7, the first paints play
     * the logo intro.
     */
    public CrystalGame(MagicCrystals midlet)
    {
        // Slow rate for the logo intro; paint lowers it to 50 when the menu appears.
        this.frameDelay = 200;
        this.settingsValues = new int[]{0, 0, 0};
        this.frameCounter = 0;
        this.highScore = 0;
        // Cursor starts match the first rows: options row 0 at y 46 and menu row 0 at y 22.
        this.optionsCursorY = 46;
        this.menuCursorY = 22;
        this.optionsIndex = 0;
        this.menuIndex = 0;
        this.currentScore = 0;
        // State 7 is the logo intro; it moves itself on to the main menu.
        this.menuState = 7;
        this.mode = 1;
        this.settingsStoreName = "rec_state";
        this.scoreStoreName = "rec_score";
        this.savedSettingFlags = new boolean[3];
        this.running = true;
        this.hasSave = false;
        // The default name has five letters and then five dots, the shape the name editor builds,
        // so nameChars gets five editable positions.
        this.playerName = "aaaaa.....";
        this.nameArrow = 0;
        this.nameIndices = new int[]{0, 0, 0, 0, 0};
        this.nameX = 48;
        this.nameY = 68;
        // Seven rows, matching the seven records saveScores writes.
        this.nameList = new String[]{"aaaaa.....", "aaaaa.....", "aaaaa.....", "aaaaa.....", "aaaaa.....",
                "aaaaa.....", "aaaaa....."};
        this.savedNames = new String[6];        
        this.scoreValues = new int[]{1, 1, 1, 1, 1, 1, 1};
        this.savedScores = new int[6];                
        // The sound question is shown before the main menu until the player answers it.
        this.showingSoundPrompt = true;
        this.musicOn = true;
        this.soundEnabled = true;
        this.vibrationEnabled = true;
        this.menuMusicPending = true;
        this.endSoundPlayed = false;
        this.levelIntroShown = false;
        // Eight columns and eight rows of 16-pixel fade blocks.
        this.columnCount = 8;
        this.rowCount = 8;
        this.effectFrame = 0;
        this.fadeIn = true;
        // The first fade runs when the main menu first appears, since menuState 0 checks this
        // flag.
        this.transitionPending = true;
        this.redrawPending = false;
        this.alphabet = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',
                'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '.', ':', '-', '*', '#', ' '};
        this.digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        // Placeholder board; startLevel replaces it with one sized from the level file before play
        // starts.
        this.board = new int[SIZE_X][SIZE_Y];
        this.level = 1;
        // startLevel has settings for levels 1 to 5, and paint compares against this value to pick
        // the final congratulation screen.
        this.maxLevel = 5;
        // With cell size 12 and speed 6, a crystal crosses one cell in two frames.
        this.stepSize = 12;
        this.fallSpeed = 6;
        this.score = 0;
        this.levelPoints = 0;
        this.unlockedLevel = 1;
        this.paused = false;
        this.ready = true;
        this.hadLanding = false;
        this.canDrop = true;
        this.vibrateRequested = false;
        this.gameOverFlag = false;
        this.levelDone = false;
        this.allFilled = false;
        this.bonusActive = false;
        this.cascade = false;
        this.settledCount = 0;
        // All per-slot arrays have length MAX_GEMS and share one index, so slot i's data is spread
        // across them.
        this.popupShown = new boolean[MAX_GEMS];
        this.popupX = new int[MAX_GEMS];
        this.popupY = new int[MAX_GEMS];
        this.crystalPoints = new int[MAX_GEMS];
        this.crystalColumn = new int[MAX_GEMS];
        this.crystalRow = new int[MAX_GEMS];
        this.crystalX = new int[MAX_GEMS];
        this.crystalY = new int[MAX_GEMS];
        this.gemType = new int[MAX_GEMS];
        this.crystalState = new int[MAX_GEMS];     
        this.subStep = new int[MAX_GEMS];
        this.stateTimer = new int[MAX_GEMS];
        this.matchCount = new int[MAX_GEMS];
        this.endAnimationStep = new int[MAX_GEMS];
        this.active = new boolean[MAX_GEMS];
        this.warning = new boolean[MAX_GEMS];
        this.landed = new boolean[MAX_GEMS];
        this.lastCrystal = new boolean[MAX_GEMS];
        
        lastKeyAction = 0;
        this.midlet = midlet;
        // Any failure in any resource ends the loading at that point; the catch only prints a
        // message, and the images not yet created stay null.
        try
        {            
            int b;
            
            // ****************** Logo **********************************
            InputStream is = getClass().getResourceAsStream("/logo.aga");
            // Each packed resource is copied byte by byte into memory so Image.createImage can
            // decode slices of it by offset and length.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while((b=is.read()) != -1)
                bos.write(b);
            byte[] ba_logo = bos.toByteArray();
            // Each logo part is a slice given by offset and length. Here the slices follow each
            // other: offset 0 with length 360 gives the next offset 360, and 360 plus 119 gives
            // 479.
            logoImages[0] = Image.createImage(ba_logo,0, 360);
            logoImages[1] = Image.createImage(ba_logo,360,119);
            logoImages[2] = Image.createImage(ba_logo,479,120);
            logoImages[3] = Image.createImage(ba_logo,599,119);
            logoImages[4] = Image.createImage(ba_logo,718,112);
            logoImages[5] = Image.createImage(ba_logo,830,116);
            logoImages[6] = Image.createImage(ba_logo,946,119);
            logoImages[7] = Image.createImage(ba_logo,1065,119);
            logoImages[8] = Image.createImage(ba_logo,1184,117);
            logoImages[9] = Image.createImage(ba_logo,1301,133);
            // Dropping the references before System.gc() lets the raw bytes be collected before
            // the next resource is read, so only one packed file is held in memory at a time.
            bos = null;
            ba_logo = null;
            is = null;
            System.gc();
                        
            //****************** numbers *****************************
            is = getClass().getResourceAsStream("/num.aga");
            bos = new ByteArrayOutputStream();
            while((b=is.read()) != -1)
                bos.write(b);
            byte[] ba_nimg = bos.toByteArray();
            // digitImages[k] must hold digit k, since the score loops draw digitImages[k] for the
            // character digits[k].
            digitImages[0] = Image.createImage(ba_nimg,0,154);
            digitImages[1] = Image.createImage(ba_nimg,154,145);
            digitImages[2] = Image.createImage(ba_nimg,299,151);
            digitImages[3] = Image.createImage(ba_nimg,450,147);
            digitImages[4] = Image.createImage(ba_nimg,597,150);
            digitImages[5] = Image.createImage(ba_nimg,747,150);
            digitImages[6] = Image.createImage(ba_nimg,897,152);
            digitImages[7] = Image.createImage(ba_nimg,1049,144);
            digitImages[8] = Image.createImage(ba_nimg,1193,152);
            digitImages[9] = Image.createImage(ba_nimg,1345,153);
            bos = null;
            ba_nimg = null;
            is = null;
            System.gc();
            // ************************ score popup digits ***********************
            is = getClass().getResourceAsStream("/sn.aga");
            bos = new ByteArrayOutputStream();
            while((b=is.read()) != -1)
                bos.write(b);
            byte[] ba_sz = bos.toByteArray();            
            // Eleven popup images; index 10 is the extra image drawn first in each popup.
            popupDigitImages[0] = Image.createImage(ba_sz,0,128);
            popupDigitImages[1] = Image.createImage(ba_sz,128,127);
            popupDigitImages[2] = Image.createImage(ba_sz,255,127);
            popupDigitImages[3] = Image.createImage(ba_sz,382,127);
            popupDigitImages[4] = Image.createImage(ba_sz,509,127);
            popupDigitImages[5] = Image.createImage(ba_sz,636,128);
            popupDigitImages[6] = Image.createImage(ba_sz,764,129);
            popupDigitImages[7] = Image.createImage(ba_sz,893,125);
            popupDigitImages[8] = Image.createImage(ba_sz,1018,127);
            popupDigitImages[9] = Image.createImage(ba_sz,1145,127);
            popupDigitImages[10] = Image.createImage(ba_sz,1272,123);
            bos = null;
            ba_sz = null;
            is = null;
            System.gc();            
            //**************************** UI 6 ***********************************
            is = getClass().getResourceAsStream("/m.aga");
            bos = new ByteArrayOutputStream();
            while((b=is.read()) != -1)
                bos.write(b);
            byte[] ba_mimg = bos.toByteArray();
            // Fills uiImages 0 to 5; slot 6, the background, is loaded later by the intro.
            uiImages[0] = Image.createImage(ba_mimg,90,134);
            uiImages[1] = Image.createImage(ba_mimg,224,416);
            uiImages[2] = Image.createImage(ba_mimg,640,168);
            uiImages[3] = Image.createImage(ba_mimg,808,171);
            uiImages[4] = Image.createImage(ba_mimg,979,221);
            uiImages[5] = Image.createImage(ba_mimg,1200,294);
            bos = null;
            ba_mimg = null;
            is = null;
            System.gc();
            //************************ effects ***********************
            is = getClass().getResourceAsStream("/eff.aga");
            bos = new ByteArrayOutputStream();
            while((b=is.read()) != -1)
                bos.write(b);
            byte[] ba_eimg = bos.toByteArray();
            // The four fade frames, drawn in order 0 to 3 and back.
            effectImages[0] = Image.createImage(ba_eimg,90,121);
            effectImages[1] = Image.createImage(ba_eimg,211,130);
            effectImages[2] = Image.createImage(ba_eimg,341,126);
            effectImages[3] = Image.createImage(ba_eimg,467,94);
            bos = null;
            ba_eimg = null;
            is = null;
            System.gc();                
            //*********************** gems *************************            
            is = getClass().getResourceAsStream("/g.aga");
            bos = new ByteArrayOutputStream();            
            while((b=is.read()) != -1)
                bos.write(b);
            byte[] ba_gimg = bos.toByteArray();
            // The play background comes from its own resource by path; the other gem images are
            // slices of one packed file.
            gemImages[0] = Image.createImage("/gr.aga");     // Gameplay Background
            gemImages[1] = Image.createImage(ba_gimg,90,594);
            gemImages[2] = Image.createImage(ba_gimg,684,172);
            gemImages[3] = Image.createImage(ba_gimg,856,172);
            gemImages[4] = Image.createImage(ba_gimg,1028,172);
            gemImages[5] = Image.createImage(ba_gimg,1200,165);
            gemImages[6] = Image.createImage(ba_gimg,1365,172);
            gemImages[7] = Image.createImage(ba_gimg,1537,172);
            gemImages[8] = Image.createImage(ba_gimg,1709,172);
            gemImages[9] = Image.createImage(ba_gimg,1881,171);
            gemImages[10] = Image.createImage(ba_gimg,2052,172);
            gemImages[11] = Image.createImage(ba_gimg,2224,172);
            gemImages[12] = Image.createImage(ba_gimg,2396,172);
            gemImages[13] = Image.createImage(ba_gimg,2568,165);
            gemImages[14] = Image.createImage(ba_gimg,2733,153);
            gemImages[15] = Image.createImage(ba_gimg,2886,155);
            gemImages[16] = Image.createImage(ba_gimg,3041,149);
            gemImages[17] = Image.createImage(ba_gimg,3190,141);
            gemImages[18] = Image.createImage(ba_gimg,3331,155);
            gemImages[19] = Image.createImage(ba_gimg,3486,147);
            gemImages[20] = Image.createImage(ba_gimg,3633,230);
            gemImages[21] = Image.createImage(ba_gimg,3863,252);
            gemImages[22] = Image.createImage(ba_gimg,4115,281);
            gemImages[23] = Image.createImage(ba_gimg,4396,264);
            gemImages[24] = Image.createImage(ba_gimg,4660,247);
            gemImages[25] = Image.createImage(ba_gimg,4907,236);
            bos = null;
            ba_gimg = null;
            is = null;
            System.gc();
                 
        }
        catch(Exception ioe)
        {
            System.out.println("main images");
        }
        // nameChars starts from the default name so the editor has five characters even when no
        // score was ever stored.
        nameChars = playerName.toCharArray();
        
        try
        {
        	// The thread starts last, so its repaints begin only after all fields and images are
        	// set.
        	gameThread = new Thread(this);
            gameThread.start();
        }
        catch (Exception ex)
        {
        }
    }
    
    // *********************** UI and Images memory optimization *******************    
    private void releaseImages()
    {
        // Runs once at the end of the logo intro. Only menuState 7 draws logo images, and
        // logoImages itself becomes null here, so that state must not be shown again afterwards.
        logoImages[9] = null;
        logoImages[8] = null;
        logoImages[7] = null;
        logoImages[6] = null;
        logoImages[5] = null;
        logoImages[4] = null;
        logoImages[3] = null;
        logoImages[2] = null;
        logoImages[1] = null;
        logoImages[0] = null;            
        logoImages = null;        
        System.gc();        
    }    
    
    //******************** block-wise fade transition drawn over the screen ****************
    
    private void drawFadeTransition(Graphics graphics)
     {
         // i is the block's x and j its y. Each pass of the outer loop draws one 16-pixel-wide
         // column of blocks from top to bottom, then moves right.
         int i = 0, j = 0;
         for (int r = 0; r < rowCount; r++)
         {
             for (int c = 0; c < columnCount; c++)
             {
                 // Every block shows the same frame, so the whole screen steps through the four
                 // effect images together.
                 switch (effectFrame)
                 {
                     case 0:
                         graphics.drawImage(effectImages[0], i, j, anchorFlags);
                         break;
                     case 1:
                         graphics.drawImage(effectImages[1], i, j, anchorFlags);
                         break;
                     case 2:
                         graphics.drawImage(effectImages[2], i, j, anchorFlags);
                         break;
                     case 3:
                         graphics.drawImage(effectImages[3], i, j, anchorFlags);
                         break;
                 }
                 j = j + 16;
             }
             i = i + 16;
             j = 0;
         }
         // Each call draws one frame and then moves effectFrame. The fade-in draws 0, 1, 2, 3 and
         // the fade-out draws 3, 2, 1, 0, eight calls in all. Reaching 3 sets redrawPending so
         // callers repaint their background under the blocks as they fade back, and reaching 0
         // again ends the transition.
         if (fadeIn)
         {
             if (effectFrame < 3)
                 effectFrame++;
             else
             {
                 fadeIn = false;
                 this.redrawPending = true;
             }
         }
         else
         {
             if (effectFrame > 0)
                 effectFrame--;
             else
             {
                 // With transitionPending cleared, the caller's next paint still sees
                 // redrawPending, redraws the background and clears it; the screen's own drawing
                 // resumes on the paint after that.
                 transitionPending = false;
                 fadeIn = true;
             }
         }
     }

    //******************* hideNotify() - pauses the game and saves progress **********************
    public final void hideNotify()
    {     
        // Only play is interrupted; menu screens keep their state when the canvas is hidden.
        if(mode == 0)
        {
            // The game is kept in memory, and "continue" then returns to the same board through
            // the level intro instead of loading the saved level.
            hasSave = true;
            paused = true;
            
            // Progress is written only for a level above the last saved one.
            if(level > unlockedLevel)    
            {
                settingsValues[0] = level;
                // Stores the score the level began with by removing the points counted during it.
                // For example, currentScore 340 with levelPoints 60 stores 280.
                settingsValues[1] = currentScore - levelPoints;
                
                // The difference can fall below zero because levelPoints climbs along with
                // currentScore; it is stored as 0 then.
                if(settingsValues[1] < 0)
                    settingsValues[1] = 0;
                
                saveSettings();                                    
            }
                
            // Leaves play for the menu with menuState unchanged; startLevel set it to 0, the main
            // menu.
            mode = 1;           
        }
    }
    
    //******************* Main Key Processor ************************
    
    public final void keyPressed(int keyCode)
    {
        try
        {
            // The game action is looked up first because both the menus and the play screen accept
            // either a keypad code or a game action.
            lastKeyAction = getGameAction(keyCode);
        }
        catch (Exception e){}
        // keyPressed only records input; its effect shows on the next paint run from the game
        // thread.
        switch (mode)    

        {
            case 1:        // menu                            
                
                
                // Each screen handles its own keys here. The Controls, Help and About screens,
                // states 2 to 4, use the shared back handling after this switch.
                switch(menuState)
                {                  
                    case 0:    // Main Menu                                                
                        
                        
                        // Until the sound question is answered, only its two answer keys are read
                        // and the menu cursor does not move.
                        if(showingSoundPrompt)
                        {                                                                
                                // Star or code -6 turns music and sound on, pound or code -7 turns
                                // both off, and either answer removes the question.
                                if(keyCode == KEY_STAR || keyCode == -6)
                                {   
                                    musicOn = true;
                                    soundEnabled = true;
                                    showingSoundPrompt = false;
                                }
                                
                                
                                if(keyCode == KEY_POUND || keyCode == -7)
                                {	
                                    musicOn = false;
                                    soundEnabled = false;
                                    showingSoundPrompt = false;
                                }
                            
                        }
                        else
                        {
                        
                        // scroll menu up to single_item                        
                        if(keyCode == Canvas.KEY_NUM2 || keyCode == -1)
                        {                           
                            // Moving up or down shifts the cursor by the 12-pixel row height. For
                            // example, index 3 puts the cursor at y 58.
                            if(menuIndex > 0)
                            {
                                menuCursorY -=12;
                                menuIndex--;
                            }
                        }
                        // scroll menu down to single_item
                        if(keyCode == Canvas.KEY_NUM8 || keyCode == -2)
                        {                            
                            // Seven menu rows, so the index stops at 6.
                            if(menuIndex < 6)
                            {
                                menuCursorY +=12;
                                menuIndex++;    
                            }                           
                        }
                        
                        
                            
                        // select item in single-menu
                        if(keyCode == Canvas.KEY_NUM5 || keyCode == KEY_STAR 
                           || keyCode == -6 || keyCode == -5)
                        {                            
                            // Case numbers must follow the order of the items drawn by paint, new
                            // game at 0 through about at 6.
                            switch(menuIndex)
                            {
                                // A new game clears the saved level and score at once, so
                                // "continue" no longer offers the old game, and the next level
                                // reached is saved again.
                                case 0:    // new game                                                                        
                                    menuState = 5;
                                    levelIntroShown = false;
                                    paused = false;                                    
                                    hasSave = false;                                    
                                    level = 1;
                                    unlockedLevel = level;
                                    currentScore = 0;
                                    score = 0;
                                    levelPoints = 0;
                                    settingsValues[0] = level;
                                    settingsValues[1] = currentScore;
                                    saveSettings();
                                    if ( sound != null )
                                    {  
                                        try{sound.stop();}catch(Exception e){}                                              
                                    } 
                                    break;
                                case 1:    // continue
                                    // Without a save the continue row is drawn covered and
                                    // selecting it does nothing.
                                    if(hasSave)
                                    {
                                        if(!paused)   // not paused: continue from the saved level
                                        {
                                            // settingsValues holds what loadSettings read or what
                                            // the last save wrote: the level and the score it
                                            // began with.
                                            level = settingsValues[0];
                                            currentScore = settingsValues[1];
                                        }
                                        // The level intro sees paused and returns to play without
                                        // startLevel, so an interrupted board continues where it
                                        // stopped.
                                        menuState = 5; 
                                        levelIntroShown = false;
                                        if ( sound != null )
                                        {  
                                            try{sound.stop();}catch(Exception e){}  
                                        }
                                        transitionPending = true;
                                    }
                                    break;
                                case 2:    // options                          
                                    // Options, scores, controls, help and about each have their
                                    // own menuState and are drawn by paint.
                                    menuState = 1;
                                    break;
                                case 3:    // scores
                                    menuState = 11;
                                    break;
                                case 4:    // controls
                                    menuState = 2;
                                    break;
                                case 5:    // help
                                    menuState = 3;
                                    break;
                                case 6:    // about
                                    menuState = 4;
                                    break;
                            }
                        }
                                                
                        // Pound or code -7 quits from the main menu after stopping the menu tune.
                        if(keyCode == KEY_POUND || keyCode == -7)
                        {                            
                            if ( sound != null )
                            {  
                                try{sound.stop();}catch(Exception e)
                                {
                                
                                }                                              
                            }                             
                            // Leaving is handed to the MIDlet through exitApp.
                            midlet.exitApp();    
                       }
                       
                }                    
                                                                                         
                        break;
                        
                    case 1:    // options menu (music etc)                        
                        
                        
                        // scroll select menu up to single_item                        
                        if(keyCode == Canvas.KEY_NUM2 || keyCode == -1)
                        {                           
                            // The options cursor moves in 12-pixel rows from y 46, between rows 0
                            // and 2.
                            if(optionsIndex > 0)
                            {
                                optionsCursorY -=12;
                                optionsIndex--;
                            }
                        }
                        // scroll select menu down to single_item
                        if(keyCode == Canvas.KEY_NUM8 || keyCode == -2)
                        {                            
                            if(optionsIndex < 2)
                            {
                                optionsCursorY +=12;
                                optionsIndex++;    
                            }                           
                        }
                        
                        // select item in single-menu=switcher
                        if(keyCode == Canvas.KEY_NUM5 || keyCode == KEY_STAR
                           || keyCode == -6 || keyCode == -5)
                        {                            
                            switch(optionsIndex)
                            {
                                case 0:    // music
                                    // Turning music off stops the tune at once. Turning it on only
                                    // sets the flag; paint starts the menu tune only while
                                    // menuMusicPending is also set.
                                    if(musicOn)
                                    {
                                        musicOn = false;
                                        if ( sound != null )
                                        {  
                                       	       try{sound.stop();}catch(Exception e){} 
                                        }                                        
                                    }                                        
                                    else
                                        musicOn = true;
                                    break;
                                                             
                                case 1:    // sound
                                    if(soundEnabled)
                                        soundEnabled = false;
                                    else
                                        soundEnabled = true;
                                    break;
                                case 2:    // vibration
                                    if(vibrationEnabled)
                                        vibrationEnabled = false;
                                    else
                                        vibrationEnabled = true;
                                    break;
                            }                            
                        
                            // Every toggle is written at once, together with the level and score
                            // currently in settingsValues.
                            saveSettings();                       
                        }
                        
                        break;
                        
                    // The info screens take no keys of their own; back is handled below the
                    // switch.
                    case 2: 	// Controls
                        
                        break;    
                                            
                    case 3:     // Help 
                        
                        break;
                                            
                    case 4:     // About
                        
                        break;
                        
                    // The level intro and the logo intro ignore keys and move on by frame count.
                    case 5:      // Level Intro
                        
                        break;
                        
                    case 7:      // Two-color Intro
                        
                        break;
                        
                    case 8:      // Game Over
                        
                            // Pound or code -7 leaves the game over screen. A score above the best
                            // so far opens the name editor first.
                            if(keyCode == KEY_POUND || keyCode == -7)
                            {
                                if(currentScore > highScore)
                                {
                                    menuState = 12;
                                    // highScore takes score, the full total earned, and saveScores
                                    // writes it beside the entered name.
                                    highScore = score;
                                }
                                else
                                {
                                    // return to menu
                                    menuState = 0;                            
                                    // Back to the menu without a save: "continue" is disabled and
                                    // the cursor goes to new game.
                                    hasSave = false;                            
                                    menuCursorY = 22;
                                    menuIndex = 0;
                                }

                                // The ended game is cleared from storage. Level 0 is saved, and
                                // loadSettings treats a stored level of 1 or less as no saved
                                // game.
                                level = 0;
                                currentScore = 0;
                                settingsValues[0] = level;
                                settingsValues[1] = currentScore;

                                saveSettings();
                            }                                                             
                            
                        break;                
                            
                    case 9:     // Level Completed
                            
                            // The next level was already chosen when the level ended, so the intro
                            // starts it.
                            if(keyCode == KEY_POUND || keyCode == -7)
                            {
                                menuState = 5;
                                levelIntroShown = false;
                            }                                
                        
                        break;
                            
                    case 10:    // Game Completed
                        
                                 if(keyCode == KEY_POUND || keyCode == -7)
                                {
                                    // Same ending as game over: a score above the best opens the
                                    // name editor, otherwise the menu returns.
                                    if(currentScore > highScore)
                                    {
                                        // keyboard for input name
                                        menuState = 12;
                                        highScore = score;
                                    }
                                    else
                                    {
                                        // return to menu
                                        menuState = 0;                            
                                        hasSave = false;                            
                                        menuCursorY = 22;
                                        menuIndex = 0;
                                    }

                                    // Clears the saved game so the finished run cannot be
                                    // continued.
                                    level = 0;
                                    currentScore = 0;
                                    settingsValues[0] = level;
                                    settingsValues[1] = currentScore;

                                    saveSettings();
                                }                               
                                           
                        break;
                            
                    case 11:      // High_Scores
                        // Returns to the main menu with the cursor on "continue" when a save
                        // exists, else on new game.
                        if(keyCode == KEY_POUND || keyCode == -7)
                        {
                            // return to menu
                            menuState = 0;                                                                                
                            
                            if( ! hasSave)   // Continue from Menu item = disabled
                            {
                                menuCursorY = 22;
                                menuIndex = 0;
                            }
                            else       // Continue from Menu item = enabled
                            {
                                menuCursorY = 34;
                                menuIndex = 1;
                            }
                            
                        }
                        break;
                        
                    case 12:    // Input High Name
                            // Pound or code -7 confirms the name: saveScores puts it at the top of
                            // the table, and the table is shown.
                            if(keyCode == KEY_POUND || keyCode == -7)
                            {
                                // save and show the scores
                                saveScores();
                                menuState = 11;                                
                            }
                            
                            // Accepts a game action or a keypad digit. The cursor moves one
                            // 6-pixel character cell, the same step as the pen used to draw the
                            // name.
                            if(lastKeyAction == Canvas.RIGHT || lastKeyAction == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM6)
                            {
                                // The editable part of the name has five characters, positions 0
                                // to 4.
                                if(nameArrow < 4)
                                {
                                    nameArrow++;
                                    nameX += 6;
                                }
                            }
                            if(lastKeyAction == Canvas.LEFT || lastKeyAction == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM4)
                            {
                                if(nameArrow > 0)
                                {
                                    nameArrow--;
                                    nameX -= 6;
                                }
                            }
                            if(lastKeyAction == Canvas.UP || lastKeyAction == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM2)
                            {
                                // Cycles through alphabet indices 0 to 26, 'a' to 'z' and then
                                // '.', with wrapping: up from 'a' gives '.', and down from '.'
                                // gives 'a'.
                                if(nameIndices[nameArrow] > 0)
                                    nameIndices[nameArrow]--;
                                else
                                    nameIndices[nameArrow] = 26;
                                
                                nameChars[nameArrow] = alphabet[nameIndices[nameArrow]];
                                // The name is rebuilt with five dots added, which keeps the
                                // ten-character form used by the score table.
                                playerName  = "" + nameChars[0] + nameChars[1] + nameChars[2]
                                        + nameChars[3] + nameChars[4]
                                        + "....."; 
                            }
                            if(lastKeyAction == Canvas.DOWN || lastKeyAction == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM8)
                            {
                                if(nameIndices[nameArrow] < 26)
                                    nameIndices[nameArrow]++;
                                else
                                    nameIndices[nameArrow] = 0;
                                
                                nameChars[nameArrow] = alphabet[nameIndices[nameArrow]];
                                playerName  = "" + nameChars[0] + nameChars[1] + nameChars[2]
                                        + nameChars[3] + nameChars[4]
                                        + ".....";                                 
                            }
                            break;                      
                                        
                }
                
                // Screens 1 to 4 share the back key. It returns to the main menu with the cursor
                // on "continue" if a save exists, else on new game.
                if(menuState > 0 && menuState < 5)
                {
                    if(keyCode == KEY_POUND || keyCode == -7)
                    {
                        menuState = 0;
                        if(!hasSave)
                        {
                            menuCursorY = 22;
                            menuIndex = 0;
                        }
                        else
                        {
                            menuCursorY = 34;
                            menuIndex = 1;
                        }
                    }
                }                
                break;
                
        // ************************************ GAME ******************************    
            case 0:    // game
                // During play keys only raise one-shot flags; the waiting crystal takes them in
                // state 2 of updateCrystal.
                if(lastKeyAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
                    rightPressed = true;
                if(lastKeyAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
                    leftPressed = true;
                // A drop pressed before the crystal reaches the drop column is thrown away,
                // because state 1 clears this flag each frame.
                if(lastKeyAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
                    dropRequested = true;
                
                // Pause:!
                if(keyCode == Canvas.KEY_NUM0)
                {	
                    if(level > unlockedLevel)    // New level reached
                    {
                        settingsValues[0] = level;
                        // Same rule as hideNotify: the stored score is the one this level began
                        // with, never below 0.
                        settingsValues[1] = currentScore - levelPoints;
                        
                        if(settingsValues[1] < 0)
                            settingsValues[1] = 0;
                        
                        saveSettings();                                    
                    }
                        
                    // Pausing leaves the board, the slots and their timers as they are; "continue"
                    // resumes them.
                    paused = true;
                    hasSave = true;
                    // Lets the main menu start its tune again.
                    menuMusicPending = true; 
                    // The menu opens through a fade.
                    transitionPending = true;                    
                    // menuState is still 0 from startLevel, so the main menu appears.
                    mode = 1;
                }                
                break;
        }
        
    }        
    //**************************** Drawing and state update of the current screen ********************************    
    public synchronized final void paint(Graphics graphics)
    {
        // Runs once per repaint request and both draws and advances the game, so the number of
        // paints sets the speed of every animation and timer.
        switch (mode)
        {
            case 0: // Level Play ----------------------------------------------------------------------
                    // Play is drawn and advanced only when no fade is running; during a fade only
                    // the background or the fade blocks are drawn, and the game stands still.
                    if ((transitionPending == false) && (redrawPending == false))
                    {
                        // Play background + board                                              
                        graphics.drawImage(gemImages[0], 0, 0, anchorFlags);
                        
                        // create new block on the board                        
                        if(board[5][0] == 1 && !gameOverFlag)
                        {
                            // Takes the highest free slot. startLevel fills slots upward from 0,
                            // so level crystals and new crystals are taken from opposite ends.
                            for (int i = MAX_GEMS - 1; i >= 0; i--)
                            {                                
                                if (active[i] == false)
                                {
                                    int rand = 0;
                                    // random.nextInt() % 6 lies between -5 and 5, and Math.abs
                                    // folds it to 0 to 5, one of six even colour types. For
                                    // example, -3 gives rand 3 and type 8.
                                    if ((rand = Math.abs(random.nextInt() % 6)) == 0)
                                        gemType[i] = 2;
                                    else if (rand == 1)
                                        gemType[i] = 4;
                                    else if (rand == 2)
                                        gemType[i] = 6;
                                    else if (rand == 3)
                                        gemType[i] = 8;
                                    else if (rand == 4)
                                        gemType[i] = 10;
                                    else if (rand == 5)
                                        gemType[i] = 12;
                                    // New crystals enter at row 5, column 0. The pixel position
                                    // follows 17 + 12 * cell, so column 0 gives x 17 and row 5
                                    // gives y 77.
                                    crystalColumn[i] = 0;
                                    crystalRow[i] = 5;
                                    crystalX[i] = 17;
                                    crystalY[i] = 6 * 12 + 5;
                                    // State 0 then raises the crystal up column 0 one cell at a
                                    // time.
                                    active[i] = true;
                                    // Writing the type marks the spawn cell as taken, so no second
                                    // crystal appears until this one has moved up.
                                    board[5][0] = gemType[i];
                                    subStep[i] = 0;
                                    crystalState[i] = 0;
                                    break;
                                }
                            }
                        }

                        // keep the spawn cell marked
                        
                        if(board[5][0] == 0)
                            board[5][0] = 1;
                                                        
                        
                        // Recounted each frame, so only slots that qualify in this very frame
                        // count toward the win.
                        settledCount = 0;
                        // Crystals are updated from the highest slot down. During the cascade,
                        // settledCount counts slots that are landed, free, or not yet falling. When
                        // all MAX_GEMS slots qualify, nothing can move any more and the level is
                        // won.
                        for (int i = MAX_GEMS - 1; i >= 0; i--)
                        {                            
                            // updateCrystal both advances and draws the slot, so crystals are
                            // drawn over the background in slot order.
                            if (active[i])
                                updateCrystal(graphics, i);
                            if (cascade && (landed[i] || !active[i] || crystalState[i] < 4))
                                settledCount++;
                        }
                        
                        // Explosions only request vibration. Handling it once here gives one
                        // vibration per frame however many crystals exploded.
                        if (vibrateRequested)
                        {
                            vibrateRequested = false;
                            if (vibrationEnabled)
                            {
                                try
                                {
                                    DeviceControl.startVibra(20, 250);
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                        
                        // allFilled makes updateCrystal send every active crystal into the win
                        // animation, starting this frame for lower slots and the next for the
                        // others.
                        if (settledCount==MAX_GEMS)
                            allFilled = true;
                        
                        // levelDone comes from the last step of the win animation. The result
                        // screen is picked here: congratulation after the final level, level
                        // completed otherwise.
                        if (levelDone)
                        {
                            mode = 1;
                            if(level == maxLevel)
                               menuState = 10;
                            else
                               menuState = 9;
                            
                            // The level is advanced now so that the completed screen's play key
                            // starts the next one; after the final level it stays at maxLevel.
                            if(level < maxLevel)
                                level++;
                            
                            // The reached level is saved with the full score, and currentScore
                            // jumps straight to score.
                            if(level > unlockedLevel)
                            {
                                currentScore = score;
                                settingsValues[0] = level;
                                settingsValues[1] = currentScore;
                                
                                saveSettings();
                            }
                                
                            // The result screen opens through a fade.
                            transitionPending = true;                               
                        }

                                                
                        int j = 0;                        
                        // Popups are drawn only while bonusActive is set, for every slot whose
                        // popupShown flag is on.
                        if (bonusActive)
                        {
                            for (int i = MAX_GEMS - 1; i >= 0; i--)
                            {
                                if (popupShown[i])
                                
                                {
                                    // Each popup draws popupDigitImages[10], the level digit 5
                                    // pixels to the right and the popupColour digit 10 pixels to
                                    // the right. For level 2 and colour 3 that is images 10, 2 and
                                    // 3.
                                    graphics.drawImage(popupDigitImages[10], popupX[i], popupY[i], anchorFlags);
                                    graphics.drawImage(popupDigitImages[level], popupX[i] + 5,  popupY[i], anchorFlags);
                                    graphics.drawImage(popupDigitImages[popupColour], popupX[i] + 10,  popupY[i], anchorFlags);
                                }
                            }
                        }
                        
                        // add to stats            
                        if(currentScore < score)
                        {
                            // The shown score climbs 2 per frame toward score. Points for the even
                            // types 2 to 12 are even, so the steps land exactly; 26 points take 13
                            // frames. levelPoints climbs with it for the entry-score saves.
                            currentScore += 2;
                            levelPoints += 2;
                        }
                            
                        // Pads to five characters for scores below 10000; for example, 345 becomes
                        // 00345. The drawing loop reads characters 0 to 4.
                        if (currentScore < 10)
                            scoreText = "0000" + currentScore;
                        else if (currentScore < 100 && currentScore > 9)
                            scoreText = "000" + currentScore;
                        else if (currentScore >= 100 && currentScore < 1000)
                            scoreText = "00" + currentScore;
                        else if (currentScore >= 1000 && currentScore < 10000)
                            scoreText = "0" + currentScore;
                        else if (currentScore >= 10000)
                            scoreText = "" + currentScore;
                        
                        j = 46;                        
                        // Draws right to left from x 46, 7 pixels per digit. For 00345 the 5 lands
                        // at 46, the 4 at 39, the 3 at 32 and the two zeros at 25 and 18.
                        for (int n = 4; n >= 0; n--)
                        {
                            char ch = scoreText.charAt(n);
                            // Only one k matches a digit character, so each character draws one
                            // image and moves the pen once.
                            for (int k = 9; k >= 0; k--)
                            {
                                if (ch == digits[k])
                                {                                    
                                    graphics.drawImage(digitImages[k], j, 4, anchorFlags);                                 
                                    j -= 7;
                                }
                            }
                        }
                    
                        // The crystal count is drawn right-aligned ending at x 78, without
                        // padding: 50 draws its 0 at 78 and its 5 at 71.
                        String crystals_left = "" + crystalsLeft;
                        j = 78;
                        for (int n = crystals_left.length()-1; n >= 0; n--)
                        {
                            char ch = crystals_left.charAt(n);
                            for (int k = 9; k >= 0; k--)
                            {
                                if (ch == digits[k])
                                {                                    
                                    graphics.drawImage(digitImages[k], j, 4, anchorFlags);
                                    j -= 7;
                                }   
                            }      
                        }                                         
                                            
                        // draw current level number
                        switch (level)
                        {
                            // Only levels 1 to 5 have a case, matching the levels startLevel sets
                            // up.
                            case 1:                                    
                                    graphics.drawImage(digitImages[1], 104, 4, anchorFlags);
                                    break;
                            case 2: 
                                    graphics.drawImage(digitImages[2], 104, 4, anchorFlags);
                                    break;
                            case 3:
                                    graphics.drawImage(digitImages[3], 104, 4, anchorFlags);
                                    break;
                            case 4:
                                    graphics.drawImage(digitImages[4], 104, 4, anchorFlags);
                                    break;
                            case 5:
                                    graphics.drawImage(digitImages[5], 104, 4, anchorFlags);
                                    break;
                        }                        
                        // gemImages[1] is drawn after all crystals, so it lies on top of them.
                        graphics.drawImage(gemImages[1], 17, 76, anchorFlags);
                    }
                    
                    // During a fade-out the play background and gemImages[1] are drawn without
                    // crystals. redrawPending stays set until the fade has ended; then this paint
                    // clears it, and play drawing resumes one paint later.
                    if (redrawPending)
                    {
                        graphics.drawImage(gemImages[0], 0, 0, anchorFlags);
                        graphics.drawImage(gemImages[1], 17, 76, anchorFlags);
                        
                        if (!transitionPending)
                            redrawPending = false;
                    }
                    
                    // The fade blocks are drawn last, over the background.
                    if (transitionPending)
                        drawFadeTransition(graphics);
                                
                        
                    break;
                    
            case 1: // Menu
                                
                switch(menuState)
                {
                    case 0:         // One_single_menu                             
                            
                        // Same fade handling as play: the menu is drawn only between transitions.
                        if ((transitionPending == false) && (redrawPending == false))
                        {
                            // background + linear gradient for MENU                                    
                            graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                            
                            if(showingSoundPrompt)
                            {
                                    // Text is drawn glyph by glyph. For alphabet index k the clip
                                    // is set to the 7 by 9 cell at xPos and the glyph strip is
                                    // drawn k * 7 pixels to the left, so only glyph k shows. For
                                    // the first 'e', k is 4, so the strip starts at 28 - 28 = 0
                                    // and the e lands in the cell at 28; the pen then moves 6
                                    // pixels.
                                    String text = "enable sound";
                                    int xPos = 28;
                                    int yPos = 60;
                                    for (int mk = 0; mk < text.length(); mk++)
                                    {
                                        char ch = text.charAt(mk);
                                        for (int k = 0; k < alphabet.length; k++)
                                        {
                                            if (ch == alphabet[k])                                            
                                            {
                                                // The clip uses the fixed y 60, the same as yPos
                                                // here.
                                                graphics.setClip(xPos, 60, 7, 9);
                                                graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                                                xPos = xPos+6;
                                            }
                                        }
                                            // The clip is reset after each character so no later
                                            // drawing is cut to the last cell.
                                            graphics.setClip(0, 0, screenWidth, screenHeight);
                                    }
                                                
                                    // '*' and '#' are glyphs in alphabet too, so the labels show
                                    // the keys that pick each answer.
                                    String leftLabel = "yes*";
                                    xPos = 2;
                                    yPos = 118;
                                    for (int mk = 0; mk < leftLabel.length(); mk++)
                                    {
                                        char ch = leftLabel.charAt(mk);
                                        for (int k = 0; k < alphabet.length; k++)
                                        {
                                            if (ch == alphabet[k])
                                            {
                                                graphics.setClip(xPos, 118, 7, 9);
                                                graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                                                xPos += 6;
                                            }
                                        }
                                            graphics.setClip(0, 0, screenWidth, screenHeight);
                                    }
                                    String rightLabel = "no#";
                                    // The right-hand label starts at x 107; its three glyphs end
                                    // at the 128-pixel edge.
                                    xPos = 107;
                                    yPos = 118; 
                                    for (int mk = 0; mk < rightLabel.length(); mk++)
                                    {
                                        char ch = rightLabel.charAt(mk);
                                        for (int k = 0; k < alphabet.length; k++)
                                        {
                                            if (ch == alphabet[k])
                                            {
                                                graphics.setClip(xPos, 118, 7, 9);
                                                
                                                graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                                                xPos += 6;                                                
                                            }
                                        }
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                    }
                                    
                                }
                            else   // else.... of if(showingSoundPrompt)
                            {
                                // menu items
                                int xPos = 46;
                                // Rows are drawn 12 pixels apart from y 22, the same step that
                                // menuCursorY moves by.
                                int yPos = 22;
                                // The order must match the selection switch in keyPressed, index 0
                                // new game to index 6 about.
                                String[] items = {"new game", "continue", "options", "scores",  "controls", "help", "about"};                          
                                for (int ik = 0; ik < items.length; ik++)
                                {
                                    for (int mk = 0; mk < items[ik].length(); mk++)
                                    {
                                        char ch = items[ik].charAt(mk);
                                        for (int k = 0; k < alphabet.length; k++)
                                        {
                                            if (ch == alphabet[k])
                                            {
                                                graphics.setClip(xPos, yPos, 7, 9);
                                                
                                                graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                                                xPos += 6;
                                            }
                                        }
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                    }
                                    yPos += 12;
                                    xPos = 46;
                                }
                                
                                // Without a save, uiImages[4] is drawn over the "continue" row at
                                // y 34.
                                if( ! this.hasSave)
                                {                
                                   graphics.drawImage(uiImages[4], 46, 34, anchorFlags);
                                }
                            
                                // cursor selector menu + OK,BACK arrows                        
                                graphics.drawImage(uiImages[0], 32, menuCursorY, anchorFlags);
                                
                                // Soft-key labels sit on the bottom line at y 118: select on the
                                // left from x 2, quit on the right from x 95.
                                String leftLabel = "select*";
                                xPos = 2;
                                yPos = 118; 
                                for (int mk = 0; mk < leftLabel.length(); mk++)
                                {
                                  char ch = leftLabel.charAt(mk);
                                  for(int k = 0; k < alphabet.length;k++)
                                  {
                                    if(ch == alphabet[k])
                                    {
                                      graphics.setClip(xPos, 118, 7, 9);
                                      graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                                      xPos += 6;
                                     }
                                   }
                                 graphics.setClip(0, 0,screenWidth,screenHeight);
                                }
                                String rightLabel = "quit#";
                                xPos = 95;
                                yPos = 118; 
                                for (int mk = 0; mk < rightLabel.length(); mk++)
                                {
                                  char ch = rightLabel.charAt(mk);
                                  for (int k = 0; k < alphabet.length; k++)
                                   {
                                    if (ch == alphabet[k])
                                    {
                                     graphics.setClip(xPos, 118, 7, 9);                                            
                                     graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                                     xPos += 6;
                                    }
                                   }
                                  graphics.setClip(0, 0, screenWidth, screenHeight);
                                }
                                
                                // Starts the menu tune once per request. menuMusicPending is
                                // cleared before loading, so a failing resource is not tried again
                                // every frame.
                                if(musicOn  &&  menuMusicPending)
                                {
                                  menuMusicPending = false; 
                                  try{
                                      // Reads at most the first 1000 bytes of the tune into a
                                      // fixed buffer in one read call.
                                      InputStream stream = getClass().getResourceAsStream("/m.ott");
                                      byte[] buffer= new byte[1000];
                                      stream.read(buffer, 0, buffer.length);
                                      stream.close();
                                      // The tune is kept in sound so that new game, continue, quit
                                      // and the music option can stop it later.
                                      sound = new Sound(buffer, 1);
                                      sound.init(buffer, 1);
                                      sound.play     (1);                
                                      buffer = null;
                                      stream = null;
                                     }
                                catch(Exception e) {}
                                System.gc();
                                } //end of musicOn                                                                
                            }
                            
                        }
                        // Fade redraw for the main menu, the same sequence as for play.
                        if (redrawPending)
                        {
                            graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                            if (!transitionPending)
                                redrawPending = false;
                        }
                        if (transitionPending)
                            drawFadeTransition(graphics);
                
                        break;                    
                    
                    case 1:       // Options   
                    {
                        // The options screen is drawn in full on every paint and has no fade
                        // handling.
                        graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                        // Options items item
                        int xPos = 46;
                        // Rows sit at y 46, 58 and 70, the same positions optionsCursorY moves
                        // between.
                        int yPos = 46;
                        String[] items = {"music", "sound", "vibra"};

                        for (int ik = 0; ik < items.length; ik++)
                        {
                          for (int mk = 0; mk < items[ik].length(); mk++)
                            {
                            char ch = items[ik].charAt(mk);
                            for (int k = 0; k < alphabet.length; k++)
                              {
                               if (ch == alphabet[k])
                               {                                    
                                graphics.setClip(xPos, yPos, 7, 9);                                
                                graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);                                                                    
                                xPos += 6;                                
                               }                               
                              }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                         yPos += 12;
                         xPos = 46;
                        }
                        
                        // uiImages[2] is drawn when the flag is true and uiImages[3] when it is
                        // false, at x 80 on that option's row.
                        if(musicOn)
                            graphics.drawImage(uiImages[2], 80, 46, anchorFlags);
                        else
                            graphics.drawImage(uiImages[3], 80, 46, anchorFlags);
                        
                        if(soundEnabled)
                            graphics.drawImage(uiImages[2], 80, 58, anchorFlags);
                        else
                            graphics.drawImage(uiImages[3], 80, 58, anchorFlags);
                        
                        if(vibrationEnabled)
                            graphics.drawImage(uiImages[2], 80, 70, anchorFlags);
                        else
                            graphics.drawImage(uiImages[3], 80, 70, anchorFlags);
                        
                        // cursor selector menu
                        graphics.drawImage(uiImages[0], 32, optionsCursorY, anchorFlags);
                                        
                        String leftLabel = "select*";
                        xPos = 2;
                        yPos = 118; 
                        for (int mk = 0; mk < leftLabel.length(); mk++)
                            {
                            char ch = leftLabel.charAt(mk);
                            for(int k = 0; k < alphabet.length;k++)
                              {
                               if(ch == alphabet[k])
                                {
                                graphics.setClip(xPos, 118, 7, 9);  
                                graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                                xPos += 6;
                                }
                               }
                                graphics.setClip(0, 0,screenWidth,screenHeight);
                            }
                        
                        
                        String rightLabel = "back#";                                        
                        xPos = 95;
                        yPos = 118; 
                        for (int mk = 0; mk < rightLabel.length(); mk++)
                            {
                            char ch = rightLabel.charAt(mk);
                            for(int k = 0; k < alphabet.length;k++)
                              {
                              if(ch == alphabet[k])
                                 {
                                  graphics.setClip(xPos, 118, 7, 9);                                  
                                  graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                                  xPos += 6;                                                                          
                                 }
                              }
                              graphics.setClip(0, 0,screenWidth,screenHeight);
                            }
                                   
                        break;
                    }
                    
                    case 2:      // Controls  
                    {
                      // Like options, the controls screen is drawn in full each paint.
                      graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                      
                      //draw text before arrows                       
                      int xPos = 30;
                      int yPos = 37;
                      // Lines after the first start at x 45, leaving room for the key digit that
                      // the next loop draws at x 30.
                      String[] lines = {"joystick or:", "- right","- left", "- drop", "- menu"};
                      
                      for (int ik = 0; ik < lines.length; ik++)
                        {
                         for (int mk = 0; mk < lines[ik].length(); mk++)
                          {
                            char ch = lines[ik].charAt(mk);
                            for (int k = 0; k < alphabet.length; k++)
                            {
                            if (ch == alphabet[k])                               
                               {
                                graphics.setClip(xPos, yPos, 7, 9);                                                                
                                graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);                                
                                xPos = xPos+6;                                
                               }
                            
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                          }
                        yPos += 12;
                        xPos = 45;
                      }
                               
                    // draw key digits
                 String[] keys = {" ", "6","4", "8", "0"};
                   
                  // keys runs parallel to lines. Its first entry is a space, which matches no
                  // digit, so the first line gets no digit.
                  xPos = 30;                                
                  yPos = 37;
                  
                  for (int ik = 0; ik < keys.length; ik++)
                  {
                   for (int mk = 0; mk < keys[ik].length(); mk++)
                     {
                      char ch = keys[ik].charAt(mk);
                      for (int k = 0; k < digits.length; k++)
                      {
                       if (ch == digits[k])                               
                        {                            
                         if(ch != ' ')
                           {                                       
                            graphics.drawImage(digitImages[k], xPos, yPos, anchorFlags);                                                        
                           }                                                                  
                           // The pen moves only when a digit matched.
                           xPos = xPos + 6;
                           
                          }
                          
                         }
                      
                       }
                       yPos += 12;
                       xPos = 30;
                   }             
                                      
                        String rightLabel = "back#";    
                        xPos = 95;
                        yPos = 118; 
                        for (int mk = 0; mk < rightLabel.length(); mk++)
                         {
                          char ch = rightLabel.charAt(mk);
                          for(int k = 0; k < alphabet.length;k++)
                         {
                          if(ch == alphabet[k])
                          {
                              graphics.setClip(xPos, 118, 7, 9);                          
                              graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);                          
                              xPos += 6;
                          }
                         }
                         graphics.setClip(0, 0,screenWidth,screenHeight);
                        }    
                        
                        break;
                    }
                     
                   case 3:      // How to play                     
                   {
                    // The help screen is static text drawn each paint.
                    graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                  
                    // Each line starts at x 27, 12 pixels below the previous one from y 24.
                    int xPos = 27;
                    int yPos = 24;
                    String[] lines = {"try to get","great score.",  "clear screen.", "place similar" ,"crystals", "together."};
                      
                for (int ik = 0; ik < lines.length; ik++)
                 {
                   for (int mk = 0; mk < lines[ik].length(); mk++)
                     {
                      char ch = lines[ik].charAt(mk);
                      for (int k = 0; k < alphabet.length; k++)
                        {
                         if (ch == alphabet[k])                               
                           {
                            graphics.setClip(xPos, yPos, 7, 9);                                                                
                            graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);                                
                            xPos = xPos+6;                                
                           }
                            
                        }
                      graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    yPos += 12;
                    xPos = 27;
                }                                                        
                                                
                    String rightLabel = "back#";    
                    xPos = 95;
                    yPos = 118; 
                    for (int mk = 0; mk < rightLabel.length(); mk++)
                    {
                     char ch = rightLabel.charAt(mk);
                     for(int k = 0; k < alphabet.length;k++)
                     {
                      if(ch == alphabet[k])
                      {
                          graphics.setClip(xPos, 118, 7, 9);                          
                          graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);                          
                          xPos += 6;
                      }
                     }
                     graphics.setClip(0, 0,screenWidth,screenHeight);
                    }  
                   
                       break;
                   }
                            
                    case 4:      // About                                 
                    {
                    // The about screen is static text with digit images placed beside it.
                    graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
      
                    // Lines start at x 20 from y 29 with a 12-pixel step. Characters missing from
                    // alphabet, digits among them, are skipped without moving the pen.
                    int xPos = 20;
                    int yPos = 29;
                    String[] lines = { "magic crystals", "version 1.1" ,"j.smith", "k.brown", "m.jones", "acme games",};
                      
                for (int ik = 0; ik < lines.length; ik++)
                 {
                   for (int mk = 0; mk < lines[ik].length(); mk++)
                     {
                      char ch = lines[ik].charAt(mk);
                      for (int k = 0; k < alphabet.length; k++)
                        {
                         if (ch == alphabet[k])                               
                           {
                            graphics.setClip(xPos, yPos, 7, 9);                                                                
                            graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);                                
                            xPos = xPos+6;                                
                           }
                            
                        }
                      graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    yPos += 12;
                    xPos = 20;
                }                                                        
                                                
                    // draw digits next to the text lines
                    graphics.drawImage(digitImages[2], 82, 89, anchorFlags);
                    // The digit images are placed at fixed points on the second and sixth text
                    // rows, y 41 and y 89, beside the glyph text.
                    graphics.drawImage(digitImages[0], 89, 89, anchorFlags);
                    graphics.drawImage(digitImages[0], 96, 89  , anchorFlags);
                    graphics.drawImage(digitImages[5], 103, 89, anchorFlags);
                    
                    graphics.drawImage(digitImages[1], 63, 41, anchorFlags);                    
                    graphics.drawImage(digitImages[0], 73, 41, anchorFlags);
                    
                      
                    String rightLabel = "back#";    
                    xPos = 95;
                    yPos = 118; 
                    for (int mk = 0; mk < rightLabel.length(); mk++)
                    {
                     char ch = rightLabel.charAt(mk);
                     for(int k = 0; k < alphabet.length;k++)
                     {
                      if(ch == alphabet[k])
                      {
                          graphics.setClip(xPos, 118, 7, 9);
                          graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                          xPos += 6;                                                                          
                      }
                     }
                     graphics.setClip(0, 0,screenWidth,screenHeight);
                    }   
                                                       
                    break;
                    }
                    
                case 5:    // Intro Starting Level (number)
                                      
                    // The intro is drawn once and left on screen; frameCounter then counts paints
                    // from 0.
                    if(!levelIntroShown)
                    {                        
                        graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                        // first text
                        int xPos = 46;
                        int yPos = 60;
                        String text = "level";
                        
                        for (int mk = 0; mk < text.length(); mk++)
                        {
                          char ch = text.charAt(mk);
                          for (int k = 0; k < alphabet.length; k++)
                          {
                            if (ch == alphabet[k])                                            
                            {
                                graphics.setClip(xPos, 60, 7, 9);
                                graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                                xPos = xPos+6;
                            }
                          }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                        
                        // numbers
                        switch(level)
                         {
                         case 1:
                         graphics.drawImage(digitImages[1], 82, 60, anchorFlags);
                         break;
                         case 2:
                         graphics.drawImage(digitImages[2], 82, 60, anchorFlags);
                         break;
                         case 3:
                         graphics.drawImage(digitImages[3], 82, 60, anchorFlags);
                         break;
                         case 4:
                         graphics.drawImage(digitImages[4], 82, 60, anchorFlags);
                         break;
                         case 5:
                         graphics.drawImage(digitImages[5], 82, 60, anchorFlags);
                         break;
                         }
                         // Starts the wait for this intro; the logo intro used the same counter
                         // before.
                         frameCounter = 0;
                         levelIntroShown = true;
                    }
                    
                        // At the 50 ms frame delay, 20 paints hold the intro for about one second.
                        if(frameCounter == 20)
                        {                            
                            // A fresh start loads the level. A paused game goes straight back to
                            // its board, with the menu cursor set on "continue" for the next
                            // pause.
                            if(!paused)    // if not paused
                                startLevel();
                            else
                            {
                                mode = 0;
                                menuState = 0;
                                menuCursorY = 34;
                                menuIndex = 1;                           
                            }
                            // The play screen then opens through a fade.
                            transitionPending = true;                                                                        
                        }
                        
                        // frameCounter keeps counting, but both branches above leave this state on
                        // the same frame, so the test fires only once.
                        frameCounter++;                   
                   break;
                   
                case 7:    // 2-color logo (intro)
                    
                    
                    // Each paint adds one part at frameCounter 0 to 12. Frames 13 and 15 to 17
                    // draw nothing and only pass time.
                    switch(frameCounter)
                    {
                        case 0: // two-color background & first logo part
                            // The first frame fills the screen with one colour before the first
                            // logo part.
                            graphics.setColor(108,166,209);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);                                                        
                                    
                                    graphics.drawImage(logoImages[0], 11, 41, anchorFlags);
                                break;
                        case 1:
                                    graphics.drawImage(logoImages[4], 11, 89, anchorFlags);
                                break;
                        case 2:
                                    graphics.drawImage(logoImages[5], 19, 90, anchorFlags);
                                break;
                        case 3:
                                    graphics.drawImage(logoImages[7], 30, 89, anchorFlags);
                                break;
                        case 4:
                                    graphics.drawImage(logoImages[3], 40, 90, anchorFlags);
                                break;
                        case 5:
                                    graphics.drawImage(logoImages[6], 51, 90, anchorFlags);
                                break;
                        case 6:
                                    graphics.drawImage(logoImages[1], 62, 90, anchorFlags);
                                break;
                        case 7:
                                    graphics.drawImage(logoImages[2], 73, 90, anchorFlags);
                                break;
                        case 8:
                                    graphics.drawImage(logoImages[7], 84, 89, anchorFlags);
                                break;
                        case 9:
                                    graphics.drawImage(logoImages[4], 94, 89, anchorFlags);
                                break;
                        case 10:
                                    graphics.drawImage(logoImages[8], 102, 90, anchorFlags);
                                break;
                        case 11:
                                    graphics.drawImage(logoImages[3], 113, 90, anchorFlags);
                                break;
                        case 12:
                                   graphics.drawImage(logoImages[9], 41, 71, anchorFlags);                                   
                                   break;
                        // At frame 14 the splash background is loaded and drawn, then the score
                        // table and the settings are read from storage while it shows.
                        case 14:    
                                    // splash screen, then load scores and settings
                                   try
                                   {
                                   uiImages[6] = Image.createImage("/s.aga");
                                   graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                                   }
                                   catch (Exception e){}
                                   // Scores are read before settings; loadSettings then sets the
                                   // save state and the menu cursor.
                                   loadScores();
                                   loadSettings();
                            break;
                        case 18: // Loads main background 
                                    // The logo images are no longer needed once the intro ends.
                                    releaseImages();
                            try
                                    {
                                        uiImages[6] = Image.createImage("/mbg.aga");
                                    } 
                                    catch (Exception e)
                                    {
                                    }
                                  
                                    // From here on repaints are requested 50 ms apart instead of
                                    // 200.
                                    frameDelay = 50;
                                    // The main menu comes next, starting with the sound question
                                    // while it is still unanswered.
                                    menuState = 0;
                                    break;
                        }
                        // frameCounter counts paints for the intro, and the level intro resets it
                        // later.
                        frameCounter++;

                     break;
                    
                 case 8:     // Game Over Screen                      
                     
                     // Same fade handling as the menu: the text is drawn only between transitions.
                     if ((transitionPending == false) && (redrawPending == false))
                        {
                            // Reaching this screen ends the game: the paused board is dropped and
                            // "continue" is disabled.
                            paused = false;
                            hasSave = false;
                            
                            graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                            // game over text
                            String text = "game over";
                            int xPos = 38;
                            int yPos = 60;
                            for (int mk = 0; mk < text.length(); mk++)
                            {
                            char ch = text.charAt(mk);
                            for (int k = 0; k < alphabet.length; k++)
                            {
                            if (ch == alphabet[k])                                            
                             {
                             graphics.setClip(xPos, 60, 7, 9);
                             graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                             xPos = xPos+6;                                
                             }
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                                
                            // The label sits at x 95 on the bottom line.
                            String rightLabel = "next#";
                            xPos = 95;
                            yPos = 118;
                            for (int mk = 0; mk < rightLabel.length(); mk++)
                            {
                            char ch = rightLabel.charAt(mk);
                            for (int k = 0; k < alphabet.length; k++)
                            {
                             if (ch == alphabet[k])
                            {
                             graphics.setClip(xPos, 118, 7, 9);                                                                
                             graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                             xPos = xPos+6;                                
                            }
                            
                          }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                       }                            
                                    // play game over sound if needed
                                    if(soundEnabled)
                                    {
                                        // The game-over tune is played once per game; startLevel
                                        // clears endSoundPlayed.
                                        if(!endSoundPlayed)
                                        {
                                            endSoundPlayed = true;
                                            // The previous effect is released before the tune is
                                            // loaded into a new Sound.
                                            effectSound = null;

                                            try
                                            {
                                                // At most 1000 bytes of the tune are read in one
                                                // call, as with the other tunes.
                                                InputStream stream = getClass().getResourceAsStream("/go.ott");
                                                byte[] buffer = new byte[1000];
                                                stream.read(buffer,0,buffer.length);
                                                effectSound = new Sound(buffer,1);
                                                effectSound.init(buffer,1);
                                                effectSound.play(1);
                                            }
                                            catch(Exception ioe)
                                            {
                                            }
                                        }
                                    }
                            
                        }
                        // Fade redraw for the game over screen.
                        if (redrawPending)
                        {
                            graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                            if (!transitionPending)
                                redrawPending = false;
                        }
                        if (transitionPending)
                            drawFadeTransition(graphics);                                 
                     break;
                  
                 case 9:     // Completed                    
                     
                        // Same fade handling as the other result screens.
                        if ((transitionPending == false) && (redrawPending == false))
                        {
                            // A completed level leaves nothing paused, so the intro that follows
                            // calls startLevel.
                            paused = false;
                            graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                            // level completed text
                            String text = "completed";
                            int xPos = 37;
                            int yPos = 50;
                            for (int mk = 0; mk < text.length(); mk++)
                            {
                             char ch = text.charAt(mk);
                             for (int k = 0; k < alphabet.length; k++)
                             {
                              if (ch == alphabet[k])                                            
                              {
                               graphics.setClip(xPos, 50, 7, 9);
                               graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                               xPos = xPos+6;                                
                              }
                             }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                               
                            String scoreLabel = "your score:";
                            xPos = 31;
                            yPos = 62;
                            
                            for (int mk = 0; mk < scoreLabel.length(); mk++)
                            {
                             char ch = scoreLabel.charAt(mk);
                             for (int k = 0; k < alphabet.length; k++)
                             {
                              if (ch == alphabet[k])
                              {
                               graphics.setClip(xPos, 62, 7, 9);                                                                
                               graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                               xPos = xPos + 6;                                
                              }
                            
                             }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                            
                            // Reuses scoreText as the last play frame built it, drawn
                            // right-aligned ending at x 73 with a 7-pixel step.
                            int j = 73;
                            for (int n = 4; n >= 0; n--)
                            {
                             char ch = scoreText.charAt(n);
                             for (int k = 9; k >= 0; k--)
                             {
                              if (ch == digits[k])
                                {
                                graphics.drawImage(digitImages[k], j, 76, anchorFlags);                               
                                j -= 7;
                                }   
                            }      
                        }                                         
                        
                        // The play label leads on to the next level's intro.
                        String rightLabel = "play#";
                        xPos = 95;
                        yPos = 118;
                        
                        for (int mk = 0; mk < rightLabel.length(); mk++)
                        {
                         char ch = rightLabel.charAt(mk);
                         for (int k = 0; k < alphabet.length; k++)
                         {
                          if (ch == alphabet[k])
                            {
                            graphics.setClip(xPos, 118, 7, 9);                                                                
                            graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                            xPos = xPos+6;                                
                            }
                          }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                            }   
                                    
                                                
                     // The completion tune plays once. The drop tune still in effectSound is
                     // stopped and released first.
                     if(soundEnabled)
                                    {
                                        if(!endSoundPlayed)
                                        {
                                            endSoundPlayed = true;
                                            
                            try
                            {
                                effectSound.stop();
                            }
                            catch(Exception e)
                            {
                                
                            }
                           
                            effectSound = null;
                            
                                            try
                                            {
                                                // The completion tune comes from /com.ott, read the
                                                // same way as the other tunes.
                                                InputStream stream = getClass().getResourceAsStream("/com.ott");
                                                byte[] buffer = new byte[1000];
                                                stream.read(buffer,0,buffer.length);
                                                effectSound = new Sound(buffer,1);
                                                effectSound.init(buffer,1);
                                                effectSound.play(1);
                                            }
                                            catch(Exception ioe)
                                            {
                                            }
                                        }
                                    }
                            
                        }
                        // Fade redraw for the level completed screen.
                        if (redrawPending)
                        {
                            graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                            if (!transitionPending)
                                redrawPending = false;
                        }
                        if (transitionPending)
                            drawFadeTransition(graphics);                                 
                     break;    
                     
                case 10:     // Congratulation    
                    
                     // Same fade handling as the other result screens.
                     if ((transitionPending == false) && (redrawPending == false))
                        {
                            paused = false;
                            // The game is over after the final level, so "continue" is disabled.
                            hasSave = false;
                            graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                            // game congratulation text
                            String text = "congratulation";
                            int xPos = 20;
                            int yPos = 38;
                            for (int mk = 0; mk < text.length(); mk++)
                            {
                            char ch = text.charAt(mk);
                            for (int k = 0; k < alphabet.length; k++)
                            {
                            if (ch == alphabet[k])                                            
                             {
                             graphics.setClip(xPos, 38, 7, 9);
                             graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                             xPos = xPos+6;                                
                             }
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                                
                            // The second text line sits 12 pixels below the first.
                            text = "you win";
                            xPos = 43;
                            yPos = 50;
                            for (int mk = 0; mk < text.length(); mk++)
                            {
                            char ch = text.charAt(mk);
                            for (int k = 0; k < alphabet.length; k++)
                            {
                            if (ch == alphabet[k])
                            {
                             graphics.setClip(xPos, 50, 7, 9);                                                                
                             graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                             xPos = xPos + 6;                                
                            }
                            
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                                
                            String scoreLabel = "your score:";
                            xPos = 31;
                            yPos = 62;
                            
                            for (int mk = 0; mk < scoreLabel.length(); mk++)
                            {
                             char ch = scoreLabel.charAt(mk);
                             for (int k = 0; k < alphabet.length; k++)
                             {
                              if (ch == alphabet[k])
                              {
                               graphics.setClip(xPos, 62, 7, 9);                                                                
                               graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                               xPos = xPos + 6;                                
                              }
                            
                             }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                            
                            // The score comes from scoreText, right-aligned ending at x 73, as on
                            // the level completed screen.
                            int j = 73;
                            
                            for (int n = 4; n >= 0; n--)
                            {
                             char ch = scoreText.charAt(n);
                             for (int k = 9; k >= 0; k--)
                             {
                              if (ch == digits[k])
                                {
                                graphics.drawImage(digitImages[k], j, 76, anchorFlags);                               
                                j -= 7;
                                }   
                             }      
                            }                                         
                        
                        String rightLabel = "next#";
                        xPos = 95;
                        yPos = 118;
                        
                        for (int mk = 0; mk < rightLabel.length(); mk++)
                        {
                         char ch = rightLabel.charAt(mk);
                         for (int k = 0; k < alphabet.length; k++)
                         {
                          if (ch == alphabet[k])
                            {
                            graphics.setClip(xPos, 118, 7, 9);                                                                
                            graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                            xPos = xPos+6;                                
                            }
                          }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                            }   
                                    
                                                
                     // The completion tune plays once per game here too.
                     if(soundEnabled)
                                    {
                                        if(!endSoundPlayed)
                                        {
                                            endSoundPlayed = true;
                                            
                                            try
                                            {
                                                InputStream stream = getClass().getResourceAsStream("/com.ott");
                                                byte[] buffer = new byte[1000];
                                                stream.read(buffer,0,buffer.length);
                                                effectSound = new Sound(buffer,1);
                                                effectSound.init(buffer,1);
                                                effectSound.play(1);
                                            }
                                            catch(Exception ioe)
                                            {
                                            }
                                        }
                                    }
                            
                        }
                        // Fade redraw for the congratulation screen.
                        if (redrawPending)
                        {
                            graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                            if (!transitionPending)
                                redrawPending = false;
                        }
                        if (transitionPending)
                            drawFadeTransition(graphics);                                 
                     break;
                     
                 case 11:     // High_Scores                       
                 {
                     // The score table is drawn in full each paint with no fade handling.
                     graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                     
                     String text = "best scores:";
                     int xPos = 31;
                     int yPos = 12;
                     
                     for (int mk = 0; mk < text.length(); mk++)
                     {
                            char ch = text.charAt(mk);
                      for (int k = 0; k < alphabet.length; k++)
                        {
                            if (ch == alphabet[k])
                            {
                            graphics.setClip(xPos, 12, 7, 9);                                                                
                            graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                            xPos = xPos+6;                                
                            }
                            
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                     }
                    
                    xPos = 18;
                    yPos = 28;
                    
                    // Each of the seven names is drawn whole, ten glyphs from x 18, each row 12
                    // pixels below the previous one from y 28.
                    for (int ik = 0; ik < nameList.length; ik++)
                    {
                      for (int mk = 0; mk < nameList[ik].length(); mk++)
                      {
                      char ch = nameList[ik].charAt(mk);
                      for (int k = 0; k < alphabet.length; k++)
                        {
                        if (ch == alphabet[k])
                            {
                                graphics.setClip(xPos, yPos, 7, 9);
                                graphics.drawImage(uiImages[1], xPos - k * 7, yPos, anchorFlags);
                                xPos += 6;
                            }
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                    yPos += 12;
                    xPos = 18;
                    }
                    
                    
                    // Scores are right-aligned at x 104 on the same rows as the names.
                    xPos = 104;
                    yPos = 28;
                    // Uses the same five-digit padding as the play screen, with a 6-pixel step
                    // instead of 7. For example, 1 becomes 00001.
                    for (int ij = 0; ij < scoreValues.length; ij++)
                    {
                     // scoreText is overwritten here, so it holds the last table score after this
                     // screen.
                     if (scoreValues[ij] < 10)
                    	scoreText = "0000" + scoreValues[ij];
                     else if (scoreValues[ij] < 100 && scoreValues[ij] > 9)
                    	scoreText = "000" + scoreValues[ij];
                     else if (scoreValues[ij] >= 100 && scoreValues[ij] < 1000)
                    	scoreText = "00" + scoreValues[ij];
                     else if (scoreValues[ij] >= 1000 && scoreValues[ij] < 10000)
                    	scoreText = "0" + scoreValues[ij];
                     else if (scoreValues[ij] >= 10000)
                    	scoreText = "" + scoreValues[ij];
                     
                    for (int n = 4; n >= 0; n--)
                    {
                     char ch = scoreText.charAt(n);
                     for (int k = 9; k >= 0; k--)
                     {
                     if (ch == digits[k])
                        {
                        graphics.drawImage(digitImages[k], xPos, yPos, anchorFlags);
                        xPos -= 6;                            
                        }   
                    }      
                   }                                         
                yPos += 12;
                xPos = 104;
               }
           
               String rightLabel = "menu#";
               xPos = 95;
               yPos = 118; 
               for (int mk = 0; mk < rightLabel.length(); mk++)
               {
                 char ch = rightLabel.charAt(mk);
                 for (int k = 0; k < alphabet.length; k++)
                  {
                    if (ch == alphabet[k])                              
                    {
                        graphics.setClip(xPos, 118, 7, 9);
                        graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                        xPos += 6;                                
                    }
                  }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                                        
                 break;
                 }
                 
                 case 12:    // keyboard Input 
                 {
                   // The name editor redraws its text, cursor and label each paint.
                   graphics.drawImage(uiImages[6], 0, 0, anchorFlags);
                    String text = "enter name";
                    int xPos = 34;
                    int yPos = 52;
                    for (int mk = 0; mk < text.length(); mk++)
                    {
                    char ch = text.charAt(mk);
                    for (int k = 0; k < alphabet.length; k++)
                     {
                      if (ch == alphabet[k])                               
                       {
                        graphics.setClip(xPos, 52, 7, 9);                                                                
                        graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                        xPos = xPos+6;
                       }
                      }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                                                                                       
                    // uiImages[5] marks the character being edited. nameX starts at 48, the x of
                    // the first glyph, and moves 6 per character.
                    graphics.drawImage(uiImages[5], nameX, nameY, anchorFlags);
                         // name -----------------------------------------------
                    xPos = 48;
                    // The name sits at y 75, below the cursor image at y 68.
                    yPos = 75;
                    // Only the first five characters of playerName are drawn, the part the player
                    // edits.
                    for (int i = 0; i < 5; i++)
                    {
                    char ch = playerName.charAt(i);
                    for (int k = 0; k < alphabet.length; k++)
                    {
                     if (ch == alphabet[k])                               
                    {
                    graphics.setClip(xPos, 75, 7, 9);                                                                
                    graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                    xPos = xPos+6;
                    }
                    
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    // name -----------------------------------------------
                            
                    String rightLabel = "ok#";
                    // The ok label sits at x 107 on the bottom line.
                    xPos = 107;
                    yPos = 118;
                    for (int mk = 0; mk < rightLabel.length(); mk++)
                    {
                     char ch = rightLabel.charAt(mk);
                     for (int k = 0; k < alphabet.length; k++)
                      {
                      if (ch == alphabet[k])                                            
                       {
                        graphics.setClip(xPos, 118, 7, 9);                                                                
                        graphics.drawImage(uiImages[1], xPos-k*7, yPos, anchorFlags);
                        xPos = xPos + 6;    
                       }
                      }
                     graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                                                                                        
                break;
                 }
                
        }
                
            break;
                
        }
        // A collection is requested after every paint.
        System.gc();
    }
    
    // Resets the per-level state and loads the board of the current level
        
    private void startLevel()
    {        
        // Clears every per-level flag so nothing from the last level or a lost game carries over.
        canDrop = true;
        vibrateRequested = false;
        dropRequested = false;
        gameOverFlag = false;
        levelDone = false;
        allFilled = false;
        hadLanding = false;
        // Lets the game-over or completion tune play again at the end of this level.
        endSoundPlayed = false;
 
        // The first crystal to reach the top row may move on to the drop column.
        ready = true;
        bonusActive = false;
        cascade = false;
        settledCount = 0;
 
        // levelPoints tracks points counted up in this level. Save points subtract it from
        // currentScore to store the score as it was when the level started.
        levelPoints = 0;
 
        // Per-level settings. A shorter dropDelay gives less time at the drop row, warnThreshold
        // sets when blinking starts, and crystalsLeft sets how many drops end the level. At 50 ms
        // per frame, level 1's 35 frames last about 1.75 seconds and level 5's 10 frames about
        // half a second.
        switch (level)
        {
            case 1:
                levelPath = "/l_1.aga";
                dropDelay = 35;
                warnThreshold = 10;
                crystalsLeft = 50;
                break;
            case 2:
            	levelPath = "/l_2.aga";
                dropDelay = 25;
                warnThreshold = 10;
                crystalsLeft = 100;
                break;
            case 3:
                levelPath = "/l_3.aga";
                dropDelay = 20;
                warnThreshold = 10;
                crystalsLeft = 200;
                break;
            case 4:
                levelPath = "/l_4.aga";
                dropDelay = 15;
                warnThreshold = 5;
                crystalsLeft = 300;
                break;
            case 5:
                 levelPath = "/l_5.aga";
                 dropDelay = 10;
                 warnThreshold = 4;
                 crystalsLeft = 500;
                 break;
        }
 
        // Frees every slot and clears its flags; the other per-slot values are set again when a
        // slot is taken.
        for (int i = MAX_GEMS - 1; i >= 0; i--)
        {
            active[i] = false;
            warning[i] = false;
            lastCrystal[i] = false;
            landed[i] = false;
            endAnimationStep[i] = 0;
            matchCount[i] = 0;
            popupShown[i] = false;
        }
 
        // Load the level (creating byte array)
        int j;
 
        try
        {
            int b;
            ByteArrayOutputStream bos;
            // The level file is read byte by byte until the end of the stream.
            InputStream stream = getClass().getResourceAsStream(levelPath);
            bos = new ByteArrayOutputStream();
            while ((b = stream.read()) != -1)
                bos.write(b);
            // The level file is read whole, so its stream is closed at once.
            stream.close();
            byte[] levelBytes = bos.toByteArray();            
            // One board row per 8 bytes of the file, indexed board[row][column]; a 72-byte file
            // gives 9 rows.
            board = new int[levelBytes.length / SIZE_X][SIZE_X];
            j = 0;            
            int y = 0, i;
            for (i = 0; i < levelBytes.length / SIZE_X; i++)
            {
                int x;
                for (x = 0; x < SIZE_X; x++)
                {
                    // Each byte becomes a cell value: 0 is empty, above 1 is a crystal type, and 1
                    // blocks falling without becoming a crystal.
                    board[y][x] = levelBytes[j];                    
                    j++;
                }
                y++;
            }
 
            levelBytes = null;
            stream = null;
            bos = null;
            System.gc();
        }
        catch (Exception e)
        {
        }
 
        // Next slot to fill, counting up from 0.
        int crystalCount = 0;
        int i, column;
 
        // Parse the level_byte_array for Blocks
        for (i = SIZE_Y - 1; i >= 0; i--)
        {
            // Scans the bottom row first, right to left, so lower slots go to lower rows. Rows 0
            // to SIZE_Y - 1 are read, so the file must hold at least 72 bytes.
            for (column = SIZE_X - 1; column >= 0; column--)
            {
                if (board[i][column] > 1)
                {
                    // We have blocks
                    gemType[crystalCount] = board[i][column];                    
                    crystalColumn[crystalCount] = column;
                    crystalRow[crystalCount] = i;
                    
                    // Pixel position from the cell; for example, row 8 and column 3 give x 53 and
                    // y 113.
                    crystalX[crystalCount] = 17 + column * 12;
                    crystalY[crystalCount] = 17 + i * 12;                    
                    active[crystalCount] = true;
                    subStep[crystalCount] = 0;
                    // Level crystals start in state 5, so they are checked for matches at once and
                    // then settle or fall.
                    crystalState[crystalCount] = 5;
                    crystalCount++;                    
                }
                
            }
            
        }
 
        ready = true;
        // Switches to play; the caller sets transitionPending, so play opens through a fade.
        mode = 0;
        menuState = 0;
        // The menu cursor goes to "continue", the row a later pause needs.
        menuCursorY = 34;
        menuIndex = 1;      
        
        // The drop tune is loaded here but played only in state 3, when a dropped crystal starts
        // falling.
        if(soundEnabled)
        {
            effectSound = null;
            try
            {
                InputStream stream = getClass().getResourceAsStream("/dr.ott");
                byte[] buffer = new byte[1000];
                stream.read(buffer,0,buffer.length);
                stream.close();
                effectSound = new Sound(buffer,1);
                effectSound.init(buffer,1);                                                                                                                                                             
            }
            catch(Exception ioe)
            {
                
            }
        } 
    }
    // loads Records from Scores Store
    private void loadScores()
    {
        // Stays 0 when the store cannot be opened or counted, which keeps the default names and
        // scores.
        int recordCount = 0;
 
        try
        {
            // Opening with create set to true makes an empty store on first run, so nothing is
            // read and the defaults stay.
            scoreStore = RecordStore.openRecordStore(scoreStoreName, true);
        }
        catch (Exception e)
        {
 
        }
 
        try
        {
            recordCount = scoreStore.getNumRecords();
 
        }
        catch (Exception e)
        {
 
        }
 
        if (recordCount != 0)
        {
            try
            {
                // One 500-byte buffer is read through a DataInputStream on a ByteArrayInputStream
                // over that same array, so each getRecord call replaces the bytes the stream reads
                // next.
                byte buffer[] = new byte[500];
                ByteArrayInputStream bais;
                DataInputStream dis;
                bais = new ByteArrayInputStream(buffer);
                dis = new DataInputStream(bais);
                int n;
 
                // Record ids start at 1, so record n fills table row n - 1.
                for (n = 1; n <= scoreStore.getNumRecords(); n++)
                {
                    scoreStore.getRecord(n, buffer, 0);
                    // The field order, int then UTF string, must match what saveScores writes.
                    scoreValues[n - 1] = dis.readInt();
                    nameList[n - 1] = dis.readUTF();
                    // Rewinds the stream to the start of the buffer for the next record.
                    bais.reset();
                }
 
                bais.close();
                dis.close();
            }
            catch (Exception e)
            {
 
            }
            try
            {
                // The store is closed after reading; saveScores later reopens it under the same
                // name.
                scoreStore.closeRecordStore();
            }
            catch (Exception e)
            {
 
            }
 
            // The top row becomes the score to beat, and its name becomes the starting name in the
            // editor.
            highScore = scoreValues[0];
            playerName = nameList[0];
            nameChars = playerName.toCharArray(); 
 
            int i;
            int j = 0;
            // Rebuilds nameIndices from the first five characters so up and down start from the
            // stored letters. A character not in alphabet leaves its index unchanged.
            for (i = 0; i < 5; i++)
            {
                char ch = nameChars[i];
                for (j = 0; j < alphabet.length; j++)
                {
                    if (ch == alphabet[j])
                        nameIndices[i] = j;
                }
            }
        }
    }
    
    // loads Records from Settings Store
    private void loadSettings()
    {
        int recordCount = 0;
 
        try
        {
            // Created empty on first run, in which case the defaults stay.
            settingsStore = RecordStore.openRecordStore(this.settingsStoreName, true);
        }
        catch (Exception e)
        {
 
        }
 
        try
        {
            recordCount = settingsStore.getNumRecords();
 
        }
        catch (Exception e)
        {
 
        }
 
        if (recordCount != 0)
        {
            try
            {
                // Same shared-buffer reading as loadScores.
                byte buffer[] = new byte[500];
                ByteArrayInputStream bais;
                DataInputStream dis;
                bais = new ByteArrayInputStream(buffer);
                dis = new DataInputStream(bais);
                int n;
 
                for (n = 1; n <= settingsStore.getNumRecords(); n++)
                {
                    settingsStore.getRecord(n, buffer, 0);
                    // Record n holds settingsValues[n - 1] followed by one flag, the layout
                    // saveSettings writes.
                    settingsValues[n - 1] = dis.readInt();
                    boolean flag = dis.readBoolean();
                    
                    // records 1-3 carry the music, sound and vibration flags
                    switch(n)
                    {
                        case 1:
                            if(flag) musicOn = true; else musicOn = false;
                            break;   
                        case 2:
                            if(flag) soundEnabled = true; else soundEnabled = false;
                            break;
                        case 3:
                            if(flag) vibrationEnabled = true; else vibrationEnabled = false;
                            break;
                    }
                    
                    // Rewinds the stream to the start of the buffer for the next record.
                    bais.reset();
                }
 
                bais.close();
                dis.close();
            }
            catch (Exception e)
            {
 
            }
            try
            {
                settingsStore.closeRecordStore();
            }
            catch (Exception e)
            {
 
            }            
        }
        
        // a saved level enables "continue"
        if (settingsValues[0] > 1)
        {
        	// A stored level above 1 counts as progress: it becomes unlockedLevel, and the stored
        	// entry score becomes both score and the shown currentScore.
        	this.unlockedLevel = settingsValues[0];
 
        	this.currentScore = settingsValues[1];
        	this.score = settingsValues[1];
        	
        	hasSave = true;
        	
                // The menu cursor starts on "continue", row 1 at y 34.
                menuCursorY = 34;
                menuIndex = 1; 
        }
        else
        {
        	// A stored level of 1 or less, or no records at all, leaves "continue" disabled with
        	// the cursor on new game.
        	hasSave = false;
                
                menuCursorY = 22;
                menuIndex = 0;
        }
    }
 
    // Repaint loop
    public final void run()
    {        
        // Loops while running is true. Each pass asks for a full-screen repaint and then sleeps,
        // and any exception, such as an interrupted sleep, is swallowed so the loop goes on.
        while (running)
        {
            try
            {   
                // repaint only queues the request; paint runs later on the system's event thread,
                // and because paint is synchronized two paints never overlap.
                repaint(0, 0, screenWidth, screenHeight);
                Thread.sleep(frameDelay);
            }
            catch (Exception e)
            {
            }
        }   
    }
    
    /**
     * Advances one slot by one frame of its state and then draws it at its pixel position; paint
     * calls it for active slots, highest index first. States: 0 rising up column 0, 1 moving to
     * the drop column, 2 waiting to drop, 3 starting the fall, 4 falling, 5 settled and checking
     * matches, 6 and 7 exploding, 8 game over, 9 level won.
     */
    private synchronized void updateCrystal(Graphics graphics, int index)
    {
        // Game over and win override the slot's state on every frame, so the end animations take
        // over all active crystals.
        if (gameOverFlag)
            crystalState[index] = 8;    // GO
        if (allFilled)
            crystalState[index] = 9;    // Win
 
        switch (crystalState[index])
        {
            case 0: // new crystal rising from the spawn cell
                // Rises only while the cell above is empty; a blocked crystal waits in place.
                if (crystalRow[index] > 0 && board[crystalRow[index] - 1][crystalColumn[index]] == 0)
                {
                    // While moving, the Gem is erased from the board
                    // and written one level higher when the step is finished
                    board[crystalRow[index]][crystalColumn[index]] = 0;
                    // Moves 6 pixels per frame. After two frames subStep reaches 12, the row goes
                    // up by one and the type is written into the new cell.
                    crystalY[index] -= fallSpeed;
                    subStep[index] += fallSpeed;
                    if (subStep[index] == stepSize)
                    {
                        subStep[index] = 0;
                        crystalRow[index]--;
                        board[crystalRow[index]][crystalColumn[index]] = gemType[index];
                    }
                }
                // Only the crystal that finds ready set may move on; the next one waits at row 0
                // until ready is given back.
                if (crystalRow[index] == 0 && ready)
                {
                    // reached the top row: start moving it sideways
                    crystalState[index] = 1;
                    ready = false;    
                    
                }
                break;
            case 1: // move to the drop column
                // Clearing dropRequested every frame here throws away drops pressed before the
                // crystal reaches the drop column.
                dropRequested = false;
                // Moves one whole cell right per frame, from column 0 to column 4, clearing its
                // cell. It is not written back into board while in the top row.
                if (crystalColumn[index] < 4)
                {
                    // moving right
                    board[crystalRow[index]][crystalColumn[index]] = 0;
                    crystalX[index] += stepSize;
                    crystalColumn[index]++;
                }
 
                if (crystalColumn[index] == 4)
                {
                    crystalState[index] = 2;
                    // The drop timer starts counting from dropDelay frames.
                    stateTimer[index] = dropDelay;    // Delay time for next "state 2"
                }
                break;
            case 2: // waiting for the player to drop
                // Right stops at column SIZE_X - 1 and left at column 1, so the rising column 0
                // stays out of reach.
                if (rightPressed && crystalColumn[index] < SIZE_X - 1)
                {
                    crystalX[index] += stepSize;
                    crystalColumn[index]++;
                    rightPressed = false;
                }
                
                if (leftPressed && crystalColumn[index] > 1)
                {
                    crystalX[index] -= stepSize;
                    crystalColumn[index]--;
                    leftPressed = false;
                }
 
                // The timer falls by one per frame and stops at 0.
                if (stateTimer[index] > 0)
                    stateTimer[index]--;
 
                // Blinking starts when exactly warnThreshold frames remain; level 1, with 35
                // frames, blinks for its last 10.
                if (stateTimer[index] == warnThreshold)
                {
                    // start blinking as the time runs out
                    warning[index] = true;
                }
 
                // At 0 a drop is forced; it still waits for canDrop.
                if (stateTimer[index] == 0)
                {
                    // time is up: drop automatically
                    dropRequested = true;                    
                }
 
                // Blinking swaps each even type with the odd one after it on every frame: 2 and 3,
                // 4 and 5, up to 12 and 13.
                if (warning[index])
                {
                    // blink: swap between normal and highlighted frames
                    switch (gemType[index])
                    {
                        case 2:
                            gemType[index] = 3;
                            break;
                        case 3:
                            gemType[index] = 2;
                            break;
                        case 4:
                            gemType[index] = 5;
                            break;
                        case 5:
                            gemType[index] = 4;
                            break;
                        case 6:
                            gemType[index] = 7;
                            break;
                        case 7:
                            gemType[index] = 6;
                            break;
                        case 8:
                            gemType[index] = 9;
                            break;
                        case 9:
                            gemType[index] = 8;
                            break;
                        case 10:
                            gemType[index] = 11;
                            break;
                        case 11:
                            gemType[index] = 10;
                            break;
                        case 12:
                            gemType[index] = 13;
                            break;
                        case 13:
                            gemType[index] = 12;
                            break;
                    }
                }
 
                // A drop is held back while canDrop is false, that is while an explosion is still
                // animating. This keeps the board from changing under the match check.
                if (dropRequested && canDrop)
                {
                    // The slot moves on to state 3, which decides on the next frame whether it
                    // falls or lands at once.
                    crystalState[index] = 3;
                    
                    // One drop used. The drop that reaches 0 marks its crystal as the last.
                    crystalsLeft--;
                    // The crystal that brings the count to 0 is marked as the last crystal of the
                    // level. Its settling starts the cascade that ends the level.
                    if (crystalsLeft == 0)
                        lastCrystal[index] = true;
                    
                    stateTimer[index] = dropDelay;
                    
                    // Clears the warning and all pending input so nothing carries over to the next
                    // crystal.
                    warning[index] = false;
                    rightPressed = false;
                    leftPressed = false;
                    dropRequested = false;                   
                }
                break;
            case 3: // start of the fall
                // A drop can happen on a blink frame, so the odd highlight type is turned back to
                // its even colour before the crystal goes into the board.
                switch (gemType[index])
                {
                    case 3:
                        gemType[index] = 2;
                        break;
                    case 5:
                        gemType[index] = 4;
                        break;
                    case 7:
                        gemType[index] = 6;
                        break;
                    case 9:
                        gemType[index] = 8;
                        break;
                    case 11:
                        gemType[index] = 10;
                        break;
                    case 13:
                        gemType[index] = 12;
                        break;
                }
 
                // Looks at the cell under the top-row crystal.
                if (board[crystalRow[index] + 1][crystalColumn[index]] == 0)
                {
                    // Gives back the ready token so the next crystal may move in; the last crystal
                    // and any drop during the cascade keep it held.
                    if ((!lastCrystal[index]) && !cascade)
                    ready = true;
                  
                    crystalState[index] = 4;
                    
                    if(soundEnabled)
                    {
                        try
                        {                        
                            // effectSound holds the drop tune loaded by startLevel; a missing or
                            // failed tune is ignored.
                            effectSound.play(1);
                        }
                        
                        catch(Exception e)
                        {
                            
                        }
                    
                    }                    
                }
                else
                {
                    // The cell below is full, so the crystal settles in the top row at once.
                    // hadLanding makes the end of the next explosion give back the ready token; if
                    // state 5 finds no match here, the game is over.
                    board[crystalRow[index]][crystalColumn[index]] = gemType[index];
                    crystalState[index] = 5;
 
                    hadLanding = true;
                }
                
                break;
                
            case 4: // falling
                
                // Falls while it is above the bottom row and the cell below is empty. The crystal
                // is cleared from its cell while moving and written back only when it stops.
                if (crystalRow[index] < SIZE_Y - 1 && board[crystalRow[index] + 1][crystalColumn[index]] == 0)
                {
                    // While moving, the Gem is erased from the board
                    // and its row advances when the step is finished                    
                    board[crystalRow[index]][crystalColumn[index]] = 0;
                    crystalY[index] += fallSpeed;

                    subStep[index] += fallSpeed;                    
                    // The row moves down only when subStep equals stepSize exactly, after two
                    // 6-pixel frames.
                    if (subStep[index] == stepSize)
                    {
                        subStep[index] = 0;
                        crystalRow[index]++;                                                
                    }                    
                }
                else
                {
                    // Blocked: the type goes into the board, and the match check runs on the next
                    // frame.
                    board[crystalRow[index]][crystalColumn[index]] = gemType[index];
                    crystalState[index] = 5;
                }
                break;
                
            case 5: // check for matching neighbours
                
                // matchCount ends at 2 or more for an explosion. Any line of three through this
                // cell sets it to 3. Each orthogonal neighbour of the same type then adds 1, and
                // for each such neighbour the two diagonal cells beside it add 1 more when they
                // match.
                matchCount[index] = 0;
 
                // vertical lines of three
                if (crystalRow[index] >= 2 
                    && board[crystalRow[index]][crystalColumn[index]] == gemType[index]
                    && board[crystalRow[index]-1][crystalColumn[index]] == gemType[index]
                    && board[crystalRow[index]-2][crystalColumn[index]] == gemType[index])
                {
                    matchCount[index] = 3;
                }
 
                // Checks the two cells below; rows up to SIZE_Y - 3 keep row + 2 inside the board.
                if (crystalRow[index] <= SIZE_Y - 3
                    && board[crystalRow[index]][crystalColumn[index]] == gemType[index]
                    && board[crystalRow[index]+1][crystalColumn[index]] == gemType[index]
                    && board[crystalRow[index]+2][crystalColumn[index]] == gemType[index])
                {
                    matchCount[index] = 3;
                }
 
                // Checks with this cell in the middle of a vertical line.
                if (crystalRow[index] >= 1 && crystalRow[index] <= SIZE_Y - 2
                    && board[crystalRow[index]-1][crystalColumn[index]] == gemType[index]
                    && board[crystalRow[index]][crystalColumn[index]] == gemType[index]    
                    && board[crystalRow[index]+1][crystalColumn[index]] == gemType[index])
                {
                    matchCount[index] = 3;
                }      
 
                // horizontal lines of three
                if (crystalColumn[index] >= 3 
                    && board[crystalRow[index]][crystalColumn[index]] == gemType[index]
                    && board[crystalRow[index]][crystalColumn[index]-1] == gemType[index]
                    && board[crystalRow[index]][crystalColumn[index]-2] == gemType[index])
                {
                    matchCount[index] = 3;
                }
 
                // Checks the two cells to the right; columns up to SIZE_X - 3 keep column + 2
                // inside the board.
                if (crystalColumn[index] <= SIZE_X - 3
                    && board[crystalRow[index]][crystalColumn[index]] == gemType[index]
                    && board[crystalRow[index]][crystalColumn[index]+1] == gemType[index]
                    && board[crystalRow[index]][crystalColumn[index]+2] == gemType[index])         
                {
                    matchCount[index] = 3;
                }
 
                // Checks with this cell in the middle of a horizontal line.
                if (crystalColumn[index] >= 2 && crystalColumn[index] <= SIZE_X - 2
                    && board[crystalRow[index]][crystalColumn[index]-1] == gemType[index]
                    && board[crystalRow[index]][crystalColumn[index]] == gemType[index]
                    && board[crystalRow[index]][crystalColumn[index]+1] == gemType[index])
                {
                    matchCount[index] = 3;
                }      
 
                // For example, a same-type neighbour above plus a match at the upper-right
                // diagonal count 2 and explode. A single neighbour alone counts 1, and a diagonal
                // match with no matching neighbour beside it counts nothing.
                if (crystalRow[index] >= 1 
                    && board[crystalRow[index]-1][crystalColumn[index]] == gemType[index])
                {    
                    matchCount[index]++;
                    if (crystalColumn[index] <= SIZE_X - 2
                        && board[crystalRow[index]-1][crystalColumn[index]+1] == gemType[index])
                        matchCount[index]++;
                         if (crystalColumn[index] >= 2
                             && board[crystalRow[index]-1][crystalColumn[index]-1] == gemType[index])    
                        matchCount[index]++;                            
                }
                         // The same count for the neighbour below and its two diagonals.
                         if (crystalRow[index] <= SIZE_Y - 2 
                             && board[crystalRow[index]+1][crystalColumn[index]] == gemType[index])
                                {
                                 matchCount[index]++;
                                 if (crystalColumn[index] <= SIZE_X - 2
                                     && board[crystalRow[index]+1][crystalColumn[index]+1] == gemType[index])
                                matchCount[index]++;
                                if (crystalColumn[index] >= 2 
                                    && board[crystalRow[index]+1][crystalColumn[index]-1] == gemType[index])
                                matchCount[index]++;
                        }
                // The same count for the left neighbour; the left side is looked at only from
                // column 2 on.
                if (crystalColumn[index] >= 2
                     && board[crystalRow[index]][crystalColumn[index]-1] == gemType[index])
                                {
                                    matchCount[index]++;
                                    if (crystalRow[index] <= SIZE_Y - 2
                                        && board[crystalRow[index]+1][crystalColumn[index]-1] == gemType[index])    
                                   matchCount[index]++;                    
                                   if (crystalRow[index] >= 1 
                                       && board[crystalRow[index]-1][crystalColumn[index]-1] == gemType[index])    
                                        matchCount[index]++;
                                }
                // The same count for the right neighbour and its two diagonals.
                if (crystalColumn[index] <= SIZE_X - 2
                        && board[crystalRow[index]][crystalColumn[index]+1] == gemType[index])    
        {
            matchCount[index]++;
            if (crystalRow[index] <= SIZE_Y - 2
                && board[crystalRow[index]+1][crystalColumn[index]+1] == gemType[index])    
                matchCount[index]++;
            if (crystalRow[index] >= 1 
                && board[crystalRow[index]-1][crystalColumn[index]+1] == gemType[index])
                matchCount[index]++;
        }
            
        // Two counts are enough, so a line of three or two touching neighbours both explode.
        if (matchCount[index] >= 2)    // matches found
        {
            crystalState[index] = 6;
        }
        else 
        {
        	// A settled crystal without a match in the top row ends the game.
        	if(crystalRow[index] == 0)    // Game Over condition
                {
                    gameOverFlag = true; 
                    
                }
                else
                {
                    // A settled crystal goes back to state 4, so every frame it checks the cell
                    // below again and falls into space an explosion has cleared. Settled crystals
                    // switch between states 4 and 5 on every frame.
                    if(!lastCrystal[index])    // not the last crystal of the level
                        crystalState[index] = 4;
                    else
                    	{
                          // The last crystal of the level starts the cascade once it settles
                          // without a match; clearing lastCrystal makes this happen only once.
                          cascade = true;
                          lastCrystal[index] = false;
                    }
                } 
                
                // During the cascade, a crystal with something below it, or in the bottom row,
                // counts as landed for settledCount; one with space below goes back to falling.
                if (cascade)
                {
                    if (crystalRow[index] <= SIZE_Y - 2)
                    {
                        if (board[crystalRow[index]+1][crystalColumn[index]] > 0)
                        {
                            landed[index] = true;
                        }
                        else
                        {
                            landed[index] = false;
                            crystalState[index] = 4;
                        }
                    }
                    else
                        landed[index] = true;
                }
        }
        break; 
            
        case 6: // here is explode sequence - setting the vars.
                
                // popupColour is the digit shown in the score popup: 1 to 6 for the six crystal
                // colours in gem-type order.
                switch (gemType[index])
                {
                    case 2:
                        popupColour = 1;
                        break;
                    case 4:
                        popupColour = 2;
                        break;
                    case 6:
                        popupColour = 3;
                        break;
                    case 8:
                        popupColour = 4;
                        break;
                    case 10:
                        popupColour = 5;
                        break;
                    case 12:
                        popupColour = 6;
                        break;
                }
                // Blocks the next drop until the explode animation in state 7 finishes and sets
                // canDrop back.
                canDrop = false;
                // Points rise with level and type; for example, level 2 and type 6 give 2 * 10 + 6
                // = 26.
                crystalPoints[index] = level*10 + gemType[index];
                // score rises at once, while the shown currentScore catches up by 2 per frame in
                // paint.
                score += crystalPoints[index];
                
                // The slot switches to explosion frame 14, and its popup starts at the crystal's
                // pixel position.
                gemType[index] = 14;
                popupX[index] = crystalX[index];
                popupY[index] = crystalY[index];
                popupShown[index] = true;
                bonusActive = true;
                
                // One vibration request per frame is enough, since paint handles it once.
                if (!vibrateRequested)
                    vibrateRequested = true;
                // The explosion frames and the popup run in state 7 from the next frame on.
                crystalState[index] = 7;
                break;
            case 7: // showing score block
                // The cell holds 100 while the explosion runs, so nothing falls into it or matches
                // with it before it is emptied.
                board[crystalRow[index]][crystalColumn[index]] = 100;
                // The popup rises one pixel per frame.
                popupY[index]--;
                
                // Frames 14 to 18 move on one per frame. On the sixth state-7 frame the slot shows
                // 19 and is freed.
                switch (gemType[index])
                {
                    case 14:
                        gemType[index] = 15;
                        break;
                    case 15:
                        gemType[index] = 16;
                        break;
                    case 16:
                        gemType[index] = 17;
                        break;
                    case 17:
                        gemType[index] = 18;
                        break;
                    case 18:
                        gemType[index] = 19;
                        break;
                    case 19:                        
                        // The cell empties, so crystals above fall in on their next state-4 check.
                        board[crystalRow[index]][crystalColumn[index]] = 0;
                        active[index] = false;
                        popupShown[index] = false;
                        // bonusActive is shared, so clearing it stops popup drawing for every slot
                        // until another explosion sets it.
                        bonusActive = false;
                        
                        // After a top-row landing the ready token is held; this explosion gives it
                        // back, unless the cascade has begun or this is the last crystal.
                        if (hadLanding && (!lastCrystal[index]) && !cascade)
                        {
                            hadLanding = false;
                            ready = true;
                        }
		 
                        // If the last crystal itself exploded, the cascade starts here instead of
                        // in state 5.
                        if (lastCrystal[index])  
                            cascade = true;
                        // Drops are allowed again now that the animation is over.
                        canDrop = true;
                        break;
                }
                
                break;
            case 8: // game over animation
                // Steps through the game-over frames 20 to 25, one per frame. At step 6 play ends,
                // and the game over screen opens through a fade.
                switch (endAnimationStep[index])
                {
                    case 0:
                        gemType[index] = 20;
                        break;
                    case 1:
                        gemType[index] = 21;
                        break;
                    case 2:
                        gemType[index] = 22;
                        break;
                    case 3:
                        gemType[index] = 23;
                        break;
                    case 4:
                        gemType[index] = 24;
                        break;
                    case 5:
                        gemType[index] = 25;
                        break;
                    case 6: // showing end
                        
                        mode = 1;
                        menuState = 8;
                        transitionPending = true;                        
                        break;
                }
                // Steps past 6 match no case, so the slot keeps its last frame while the switch to
                // the menu takes effect.
                endAnimationStep[index]++;
                break;
            case 9: // level completed animation
                // Cycles the explosion frames 14, 15 and 16 three times; step 9 raises levelDone,
                // which paint turns into the result screen.
                switch (endAnimationStep[index])
                {
                    case 0:
                        gemType[index] = 14;
                        break;
                    case 1:
                        gemType[index] = 15;
                        break;
                    case 2:
                        gemType[index] = 16;
                        break;
                    case 3:
                        gemType[index] = 14;
                        break;
                    case 4:
                        gemType[index] = 15;
                        break;
                    case 5:
                        gemType[index] = 16;
                        break;
                    case 6:
                        gemType[index] = 14;
                        break;
                    case 7:
                        gemType[index] = 15;
                        break;
                    case 8:
                        gemType[index] = 16;
                        break;
                    case 9: // showing end                       
                        levelDone = true;                
                        break;
                }
                endAnimationStep[index]++;
                break;
        }
	 
        // Every state, including the end animations, ends by drawing the slot's current frame at
        // its pixel position.
        graphics.drawImage(gemImages[gemType[index]], crystalX[index], crystalY[index], anchorFlags);
        
    }
    
    // writes to Scores Store
    private void saveScores()
    {
        // Closing first lets the store be deleted and created again, so the records are written
        // afresh with ids 1 to 7 in table order.
        try
        {
            scoreStore.closeRecordStore();
        }
        catch (Exception e){}
 
        // Copies the first six rows so the table can be shifted down one place.
        savedNames[0] = nameList[0];
        savedNames[1] = nameList[1];
        savedNames[2] = nameList[2];
        savedNames[3] = nameList[3];
        savedNames[4] = nameList[4];
        savedNames[5] = nameList[5];
 
        savedScores[0] = scoreValues[0];
        savedScores[1] = scoreValues[1];
        savedScores[2] = scoreValues[2];
        savedScores[3] = scoreValues[3];
        savedScores[4] = scoreValues[4];
        savedScores[5] = scoreValues[5];
 
        // The new name and highScore go on top without being compared with the other rows, and the
        // seventh row drops out. For example, a table starting 900, 500 with a new 700 becomes
        // 700, 900, 500.
        nameList[0] = playerName;
        scoreValues[0] = highScore;
 
        nameList[1] = savedNames[0];
        nameList[2] = savedNames[1];
        nameList[3] = savedNames[2];
        nameList[4] = savedNames[3];
        nameList[5] = savedNames[4];
        nameList[6] = savedNames[5];
 
        scoreValues[1] = savedScores[0];
        scoreValues[2] = savedScores[1];
        scoreValues[3] = savedScores[2];
        scoreValues[4] = savedScores[3];
        scoreValues[5] = savedScores[4];
        scoreValues[6] = savedScores[5];
 
        try
        {
            // Deleting removes every old record, so the new ids start again at 1.
            RecordStore.deleteRecordStore(scoreStoreName);
        }
        catch (Exception e){}
 
        try
        {
            scoreStore = RecordStore.openRecordStore(scoreStoreName, true);
        }
        catch (Exception e){}
 
        try
        {
            ByteArrayOutputStream baos;
            DataOutputStream dos;
            byte buffer[];
 
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            
           // Each row gets its own record, one int then one UTF string, the layout loadScores
           // reads back.
           for (int i = 0; i < scoreValues.length; i++)
            {
                dos.writeInt(scoreValues[i]);    
                dos.writeUTF(nameList[i]);    
                // flush makes sure both fields are in the byte array before it is copied out.
                dos.flush();
                buffer = baos.toByteArray();
                scoreStore.addRecord(buffer, 0, buffer.length);
                // reset empties the byte stream so each record holds only its own row.
                baos.reset();
            }
 
            baos.close();
            dos.close();
        }
        catch (Exception e)
        {
        }
        
        try
        {
            // Closed again so loadScores or the next save can reopen it.
            scoreStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }
    
    // writes to Settings Store
    private void saveSettings()
    {
        try
        {
            // deleteRecordStore fails on a store that is still open, so the store is closed first.
            settingsStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
 
        // Takes the current option flags, one for each of the three records.
        savedSettingFlags[0] = musicOn;
        savedSettingFlags[1] = soundEnabled;
        savedSettingFlags[2] = vibrationEnabled;
        
        // The third stored int is written as 0 on every save.
        settingsValues[2]  = 0;
                        
        try
        {
            // Deleting drops the old records so the new ones get ids 1 to 3 again.
            RecordStore.deleteRecordStore(settingsStoreName);
        }
        catch (Exception e)
        {
        }
 
        try
        {
            settingsStore = RecordStore.openRecordStore(settingsStoreName, true);
        }
        catch (Exception e)
        {
        }
        try
        {
            ByteArrayOutputStream baos;
            DataOutputStream dos;
            byte buffer[];
 
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            
            // Three records: 1 holds the saved level with the music flag, 2 the score that level
            // began with plus the sound flag, and 3 a zero plus the vibration flag.
            for (int i = 0; i < savedSettingFlags.length; i++)
            {
                // The field order, int then boolean, must match what loadSettings reads.
                dos.writeInt(settingsValues[i]);   
                dos.writeBoolean(savedSettingFlags[i]); 
                dos.flush();
                buffer = baos.toByteArray();
                settingsStore.addRecord(buffer, 0, buffer.length);
                // reset empties the byte stream so each record holds only its own pair.
                baos.reset();
            }
 
            baos.close();
            dos.close();
        }
        catch (Exception e)
        {
        }
        
        
        try
        {
            // Closed again so the next load or save can reopen it.
            settingsStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        
    }
    
   
}
