import com.ixvovio.sound.SoundPlayer;
import com.ixvovio.util.CommandCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's hub: the canvas that the MIDlet shows, its frame loop and screens, and the shared
 * state, resources, menus and helpers that the match and the drills call.
 */
public class Main extends CommandCanvas implements Runnable, CommandListener
{

    // ---------------------------------------------------------------------------------------------
    // The canvas, its frame loop and screens, keys, soft keys, the back buffer and fade, sound, and
    // the small helpers every part calls.
    // ---------------------------------------------------------------------------------------------

    /** Status text of the MIDlet ("Started" once init has run). */
    public static String status;
    /** Set by the MIDlet while the system has paused it: no frames run, and a pause is latched. */
    public volatile boolean systemPaused;

    /** Frames since the start, 12 a second. */
    static int frameCount;
    /** The current screen (see the screen ids in the loop below); 36 only while a drill plays. */
    static int screenId = 5;
    /** Set on every screen switch; a screen that draws its static parts once redraws them. */
    static boolean repaintNeeded;
    /** The running match or drill, or null. */
    static TennisCanvas match;
    /** The game is paused (the match's pause menu). */
    static boolean paused;
    /** While set, resuming from the pause menu first shows a notice. */
    static boolean resumeBlocked;

    /**
     * The keys of the current frame, taken when it starts: pressed since the frame before, down,
     * and released since the frame before.
     */
    static int keysPressed;
    static int keysHeld;
    static int keysReleased;

    /** Shared scratch buffers (screen points, palettes, sort keys). */
    static int[] scratchA = new int[16];
    static int[] scratchB = new int[16];
    static int[] scratchC = new int[16];
    static int[] scratchD = new int[16];

    /** The 176x208 back buffer every screen draws into, and its Graphics. */
    static Image backBuffer;
    static Graphics graphics;

    static SoundPlayer sound;

    private static Main canvas;
    private volatile Thread loop;
    private static long frameDue;
    private static boolean matchLoading;
    private static int requestedScreen = -1;
    private static boolean pauseLatched;
    private static boolean flushed;
    private static boolean soundsLoaded;
    private static Random randomSource = new Random();

    /** Keys seen by the event thread since the last frame; read and cleared by the loop. */
    private static final Object lock = new Object();
    private static int newPresses;
    private static int downKeys;
    private static int newReleases;

    private static Command leftCommand;
    private static Command rightCommand;
    private static boolean softKeyBar;
    private static int softKeysFrame = -1;
    private static int softKeyHeight;

    private static int fadeLength;
    private static int fadeLevel;
    private static boolean fadeDarkening;
    private static int fadeAlpha;
    private static Image fadeImage;

    /** Pool of reusable drill objects: kind 1 AnimatedSprite, kind 2 Ball. */
    private static Object[] pool = new Object[32];
    private static boolean[] poolUsed = new boolean[32];
    private static int poolSize;

    /** sin(d) * 128 for d = 0..90 degrees. */
    private static final int[] SINES = { 0, 2, 4, 7, 9, 11, 13, 16, 18, 20, 22, 24, 27, 29, 31, 33, 35, 37, 40, 42, 44, 46,
            48, 50, 52, 54, 56, 58, 60, 62, 64, 66, 68, 70, 72, 73, 75, 77, 79, 81, 82, 84, 86, 87, 89, 91, 92, 94, 95, 97, 98,
            99, 101, 102, 104, 105, 106, 107, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 119, 120, 121, 122,
            122, 123, 124, 124, 125, 125, 126, 126, 126, 127, 127, 127, 128, 128, 128, 128, 128, 128 };

    public Main(Mobile3DevMIDlet midlet) {
        canvas = this;
        backBuffer = Image.createImage(176, 208);
        graphics = backBuffer.getGraphics();
        softKeyHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight();
        sound = new SoundPlayer(midlet);
        leftCommand = new Command("", Command.SCREEN, 1);
        rightCommand = new Command("", Command.SCREEN, 2);
        addCommand(leftCommand);
        addCommand(rightCommand);
        setCommandListener(this);
    }

    /** Starts the game loop (once). */
    void init() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /** Stops the loop and the sound and saves the records. */
    void destroy() {
        loop = null;
        playMusic(-1);
        syncRecord(true, 0);
        syncRecord(true, 1);
    }

    /** Stops the loop thread after its current frame and waits for it to end. */
    final void stopLoop() throws InterruptedException {
        Thread thread = loop;
        loop = null;
        if (thread != null) {
            thread.join();
        }
    }

    /**
     * The loop thread: loads the common data, the records and the sounds, then runs 12 frames a
     * second. A frame that comes late is followed at once by the next, until the loop has caught
     * up (resetFrameClock drops the backlog after a slow load).
     */
    public void run() {
        loadCommon();
        loadRecords();
        loadSounds();
        frameDue = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            runFrame();
            frameDue += 1000 / 12;
            long wait = frameDue - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * One frame. While the system has the MIDlet paused nothing runs, the sound stops and a pause is
     * latched for the match. Otherwise the keys of this frame are taken, the current screen runs,
     * and the id it returns switches screens: -1 or its own id stays. Screens: 30 a match
     * (loadStep until -1, then update), 35 a drill loading (loadStep until -1, then 36), 36 a drill
     * playing (update), every other id the menus' updateScreen. A screen that did not flush is
     * flushed here.
     */
    final void runFrame() {
        if (systemPaused) {
            if (!pauseLatched) {
                playMusic(-1);
            }
            pauseLatched = true;
            return;
        }
        synchronized (lock) {
            keysPressed = newPresses;
            keysHeld = downKeys;
            keysReleased = newReleases;
            newPresses = 0;
            newReleases = 0;
        }
        int next = -1;
        int percent;
        switch (screenId) {
            case 30:
                if (!matchLoading) {
                    next = match.update();
                } else if ((percent = match.loadStep()) == -1) {
                    matchLoading = false;
                } else {
                    drawProgress(percent);
                }
                break;
            case 35:
                if ((percent = match.loadStep()) == -1) {
                    next = 36;
                } else {
                    drawProgress(percent);
                }
                break;
            case 36:
                next = match.update();
                break;
            default:
                next = updateScreen(screenId);
                break;
        }
        if (next != -1 && next != screenId) {
            setScreen(next);
        }
        if (!flushed) {
            flushGraphics();
        }
        flushed = false;
        if (fadeDarkening) {
            if (++fadeLevel >= fadeLength) {
                fadeDarkening = false;
            }
        } else if (fadeLevel > 0) {
            fadeLevel--;
        }
        frameCount++;
    }

    /** The loading bar under a loading screen, percent 0..100. */
    private static void drawProgress(int percent) {
        graphics.setColor(16777215);
        graphics.drawRect(37, 184, 101, 5);
        graphics.setColor(0);
        graphics.fillRect(38, 185, 100, 4);
        graphics.setColor(1613039);
        graphics.fillRect(38, 185, percent, 4);
    }

    /**
     * Switches to screen id. 8 goes to the screen given by requestScreen, or else to the main menu
     * (5). Leaving a match or drill for any other screen than 30, 35 and 36 releases it and reloads
     * what it freed.
     */
    static void setScreen(int id) {
        if (id == 8) {
            id = requestedScreen != -1 ? requestedScreen : 5;
            requestedScreen = -1;
        }
        if (match != null && id != 30 && id != 35 && id != 36) {
            TennisCanvas.resetGameState();
            match.release();
            match = null;
            collectGarbage();
            reloadAfterMatch();
        }
        screenId = id;
        repaintNeeded = true;
    }

    /** The screen that a following 8 goes to. */
    static void requestScreen(int id) {
        requestedScreen = id;
    }

    /**
     * Runs m, built and set up by the caller: a TennisCanvas on screen 30, a DrivingMinigame on 35.
     * A system pause latched before is dropped.
     */
    static void startMatch(TennisCanvas m) {
        match = m;
        matchLoading = true;
        pauseLatched = false;
        clearKeys();
        screenId = m instanceof DrivingMinigame ? 35 : 30;
        repaintNeeded = true;
    }

    /** True once after the system paused the MIDlet. */
    static boolean pauseRequested() {
        boolean requested = pauseLatched;
        pauseLatched = false;
        return requested;
    }

    // --- keys ---------------------------------------------------------------------------------

    /**
     * Digits 0-9 are bits 0-9, the joystick also sets 2/4/6/8, FIRE 0x4000, * 0x40000 and #
     * 0x80000. The soft keys go through their commands (commandAction): left 0x8000, right 0x10000.
     */
    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            if (!handleSoftKey(keyCode)) {
                pressKeys(keyBits(keyCode));
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int bits;
        if (keyCode == -6) {
            bits = 0x8000;
        } else if (keyCode == -7) {
            bits = 0x10000;
        } else {
            bits = keyBits(keyCode);
        }
        synchronized (lock) {
            downKeys &= ~bits;
            newReleases |= bits;
        }
    }

    public void commandAction(Command c, Displayable d) {
        pressKeys(c == leftCommand ? 0x8000 : 0x10000);
    }

    private static void pressKeys(int bits) {
        synchronized (lock) {
            newPresses |= bits;
            downKeys |= bits;
        }
    }

    private int keyBits(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << keyCode - '0';
        }
        if (keyCode == '*') {
            return 0x40000;
        }
        if (keyCode == '#') {
            return 0x80000;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 0x4;
            case DOWN:
                return 0x100;
            case LEFT:
                return 0x10;
            case RIGHT:
                return 0x40;
            case FIRE:
                return 0x4000;
            default:
                return 0;
        }
    }

    /** Forgets every pressed and held key, also those not yet seen by a frame. */
    static void clearKeys() {
        synchronized (lock) {
            keysPressed = 0;
            keysHeld = 0;
            newPresses = 0;
            downKeys = 0;
        }
    }

    /**
     * The soft-key labels become the canvas's two commands, drawn over the screen at each flush;
     * bar puts a black bar behind them (a prompt). A null label draws none, so a label set earlier
     * in the same frame (a drill's pause menu, under the drill's own footer) stays.
     */
    static void setSoftKeys(String left, String right, boolean bar) {
        boolean sameFrame = softKeysFrame == frameCount;
        softKeysFrame = frameCount;
        if (left == null) {
            left = sameFrame ? leftCommand.getLabel() : "";
        }
        if (right == null) {
            right = sameFrame ? rightCommand.getLabel() : "";
        }
        softKeyBar = bar;
        if (!left.equals(leftCommand.getLabel()) || !right.equals(rightCommand.getLabel())) {
            synchronized (lock) {
                canvas.removeCommand(leftCommand);
                canvas.removeCommand(rightCommand);
                leftCommand = new Command(left, Command.SCREEN, 1);
                rightCommand = new Command(right, Command.SCREEN, 2);
                canvas.addCommand(leftCommand);
                canvas.addCommand(rightCommand);
            }
        }
    }

    // --- screen output --------------------------------------------------------------------------

    /** Shows the back buffer, with the soft-key labels and the fade over it. */
    static void flushGraphics() {
        flushed = true;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 20);
        synchronized (lock) {
            if (softKeyBar) {
                g.setColor(0);
                g.fillRect(0, 208 - softKeyHeight, 176, softKeyHeight);
            }
            paintCommandLabels(g);
        }
        if (fadeLevel > 0) {
            int alpha = fadeLevel >= fadeLength ? 255 : 255 * fadeLevel / fadeLength;
            if (alpha != fadeAlpha || fadeImage == null) {
                fadeAlpha = alpha;
                int[] rows = new int[176 * 8];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = alpha << 24;
                }
                fadeImage = Image.createRGBImage(rows, 176, 8, true);
            }
            for (int y = 0; y < 208; y += 8) {
                g.drawImage(fadeImage, 0, y, 20);
            }
        }
    }

    /**
     * Darkens the screen over frames frames; isFading is true until it is black, and then it
     * clears again by itself over as many frames. Started again while dark, it goes on from there.
     * The flag is not used.
     */
    static void startFade(int frames, boolean flag) {
        fadeLength = frames;
        if (fadeLevel > frames) {
            fadeLevel = frames;
        }
        fadeDarkening = true;
    }

    static boolean isFading() {
        return fadeDarkening;
    }

    /** Frees memory (between load steps and before heavy allocations). */
    static void collectGarbage() {
        System.gc();
    }

    /** After a slow load: the next frame gets its full time instead of catching up. */
    static void resetFrameClock() {
        frameDue = System.currentTimeMillis();
    }

    // --- sound ----------------------------------------------------------------------------------

    /** Loads the songs 0..21 (/0.mid../21.mid), once. */
    static void loadSounds() {
        if (!soundsLoaded) {
            int[] songs = new int[22];
            for (int i = 0; i < songs.length; i++) {
                songs[i] = i;
            }
            sound.loadSongs(songs, null);
            soundsLoaded = true;
        }
    }

    /** Plays a song unless one is playing or the sound option is off (n is not used). */
    static void playSound(int id, int n) {
        if (optionValues[0] == 0) {
            sound.playSong(id, n);
        }
    }

    /** Plays a song; -1 stops whatever plays. */
    static void playMusic(int id) {
        if (id == -1) {
            sound.stopAll();
        } else {
            playSound(id, 1);
        }
    }

    // --- helpers --------------------------------------------------------------------------------

    /** A random number from lo to hi, both included. */
    static int random(int lo, int hi) {
        return lo + Math.abs(randomSource.nextInt() % (hi - lo + 1));
    }

    /**
     * sin and cos times 128. The angle is in units of 0.42 degrees: the camera's 173 is 73 degrees,
     * which puts the net beside the umpire at court pixel y 143 and the far baseline at y 90.
     */
    static int sin(int angle) {
        return sinDegrees((angle * 42 + 50) / 100);
    }

    static int cos(int angle) {
        return sinDegrees((angle * 42 + 50) / 100 + 90);
    }

    private static int sinDegrees(int d) {
        d %= 360;
        if (d < 0) {
            d += 360;
        }
        if (d <= 90) {
            return SINES[d];
        }
        if (d <= 180) {
            return SINES[180 - d];
        }
        if (d <= 270) {
            return -SINES[d - 180];
        }
        return -SINES[360 - d];
    }

    /** The square root of v, by at most iterations Newton steps (about 6 give the exact root). */
    static int isqrtFixed(long v, int iterations) {
        if (v <= 0) {
            return 0;
        }
        int bits = 0;
        for (long t = v; t != 0; t >>= 1) {
            bits++;
        }
        long x = 1L << (bits + 1 >> 1);
        for (int i = 0; i < iterations; i++) {
            long y = x + v / x >> 1;
            if (y >= x) {
                break;
            }
            x = y;
        }
        return (int) x;
    }

    /** value with leading zeros up to width digits. */
    static String padNumber(int value, int width) {
        String s = String.valueOf(value);
        while (s.length() < width) {
            s = "0" + s;
        }
        return s;
    }

    /** The number of lines of a text: its line breaks plus one. */
    static int countLines(String text) {
        int lines = 1;
        for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1)) {
            lines++;
        }
        return lines;
    }

    /** The opposite direction: 1/2, 3/4, 5/6 and 7/8 swap, 0 stays. */
    static int mirrorDirection(int direction) {
        if (direction == 0) {
            return 0;
        }
        return (direction & 1) != 0 ? direction + 1 : direction - 1;
    }

    /** Debug check: reports msg when cond is false. */
    static void assertTrue(boolean cond, String msg) {
        if (!cond) {
            System.out.println("assert failed: " + msg);
        }
    }

    // --- slot arrays (fixed arrays owned by the caller) ---------------------------------------

    /** Puts item into the first free slot of list, unless it is there already. */
    static void addObject(Object[] list, Object item) {
        if (findObject(list, item, 0) != -1) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] == null) {
                list[i] = item;
                return;
            }
        }
    }

    /** Empties the slot holding item, if any. */
    static void removeObject(Object[] list, Object item) {
        int i = findObject(list, item, 0);
        if (i != -1) {
            list[i] = null;
        }
    }

    /** The index of item in list at or after start, or -1. */
    static int findObject(Object[] list, Object item, int start) {
        for (int i = start; i < list.length; i++) {
            if (list[i] == item) {
                return i;
            }
        }
        return -1;
    }

    static int countNonNull(Object[] list) {
        int count = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null) {
                count++;
            }
        }
        return count;
    }

    /** Sorts items[from..to] (both included) by keys[from..to], ascending; keys are sorted along. */
    static void sortByKey(Object[] items, int[] keys, int from, int to) {
        for (int i = from + 1; i <= to; i++) {
            Object item = items[i];
            int key = keys[i];
            int j = i - 1;
            while (j >= from && keys[j] > key) {
                items[j + 1] = items[j];
                keys[j + 1] = keys[j];
                j--;
            }
            items[j + 1] = item;
            keys[j + 1] = key;
        }
    }

    // --- the object pool (drills) ---------------------------------------------------------------

    /** Adds o to the pool, in use. */
    static void addToPool(Object o) {
        if (poolSize == pool.length) {
            Object[] objects = new Object[poolSize * 2];
            boolean[] used = new boolean[poolSize * 2];
            System.arraycopy(pool, 0, objects, 0, poolSize);
            System.arraycopy(poolUsed, 0, used, 0, poolSize);
            pool = objects;
            poolUsed = used;
        }
        pool[poolSize] = o;
        poolUsed[poolSize++] = true;
    }

    /** A free pooled object of that kind (1 AnimatedSprite, 2 Ball), now in use, or null. */
    static Object findPooled(int kind) {
        for (int i = 0; i < poolSize; i++) {
            if (!poolUsed[i] && (pool[i] instanceof AnimatedSprite ? 1 : 2) == kind) {
                poolUsed[i] = true;
                return pool[i];
            }
        }
        return null;
    }

    /** A free pooled sprite, idle (no sheet), or a new one added to the pool; in use either way. */
    static AnimatedSprite acquireSprite() {
        AnimatedSprite sprite = (AnimatedSprite) findPooled(1);
        if (sprite == null) {
            addToPool(sprite = new AnimatedSprite(null, 0, 0));
        } else {
            sprite.setAnimation(null, 0, 0);
        }
        return sprite;
    }

    /** Marks a pooled object in use. */
    static void lockObject(Object o) {
        for (int i = 0; i < poolSize; i++) {
            if (pool[i] == o) {
                poolUsed[i] = true;
            }
        }
    }

    /** Marks a pooled object free for reuse. */
    static void releaseObject(Object o) {
        for (int i = 0; i < poolSize; i++) {
            if (pool[i] == o) {
                poolUsed[i] = false;
            }
        }
    }

    /** Marks every pooled object in use, so that nothing of a level before is handed out again. */
    static void markPoolUsed() {
        for (int i = 0; i < poolSize; i++) {
            poolUsed[i] = true;
        }
    }

    /** Drops the pool. */
    static void clearObjectPool() {
        for (int i = 0; i < poolSize; i++) {
            pool[i] = null;
        }
        poolSize = 0;
    }

    // ---------------------------------------------------------------------------------------------
    // Resources, strings, fonts and sheets, the characters and match options, and the game's tables.
    // ---------------------------------------------------------------------------------------------

    /**
     * The open pack. A pack "/d1" is the folder d1 at the root of the class path and its entry n
     * the file d1/n, so an entry can be read at any time and nothing needs closing.
     */
    private static String pack;

    /** Text tables by group: 0 and 1 the hub's, 2 the match, 3 the drills, 4 the court values. */
    static String[][] strings = new String[5][];

    static SpriteFont smallFont;
    static SpriteFont menuFont;
    static SpriteFont largeFont;
    /** The intro's name font; the match drops it after the intro. */
    static SpriteFont nameFont;
    static SpriteFont clockFont;
    static SpriteFont digitFont;
    /** The drills' floating-text font: the large font's data in an object of its own. */
    static SpriteFont scoreFont;
    /** One palette per character, 0 to 10. */
    static SpriteFont paletteSheet;
    static SpriteFont portraitSheet;
    static SpriteFont scoreSheet;
    static SpriteFont menuBackground;
    /** The menus' arrows and control pictures. */
    static SpriteFont iconSheet;

    /** The career player's colours, used for character 10 in the career. */
    static int[] customPalette = { 0xFF000000, 0xFFFFFFFF, 0xFFF0C8A0, 0xFFC89670, 0xFF5A3C1E, 0xFF1E50B4,
            0xFF143C8C, 0xFFFFFFFF, 0xFFD2D2D2, 0xFF283C64, 0xFFE6E6E6, 0xFF189CEF, 0xFFFFE000, 0xFFB80000,
            0xFF3B936B, 0xFF59696A };

    static int homeCharacter = 0;
    static int awayCharacter = 1;
    /** Partners play only in doubles; -1 in singles. */
    static int homePartnerCharacter = -1;
    static int awayPartnerCharacter = -1;

    /** Characters 0 to 9 are the field; 10 is the career player. */
    static String[] characterNames = { "ALEX", "BRUNO", "CARLO", "DAVE", "EMIL", "FINN", "GUS", "HUGO", "IVO",
            "JONAS", "YOU" };
    static String[] characterHeights = { "1.83 m", "1.93 m", "1.78 m", "1.88 m", "1.80 m", "1.85 m", "1.75 m",
            "1.90 m", "1.82 m", "1.86 m", "1.80 m" };
    static String[] characterWeights = { "78 kg", "90 kg", "72 kg", "84 kg", "75 kg", "80 kg", "70 kg", "86 kg",
            "77 kg", "82 kg", "75 kg" };
    static String[] characterPlays = { "Right", "Right", "Left", "Right", "Right", "Left", "Right", "Right", "Left",
            "Right", "Right" };
    static String[] characterTitles = { "All-rounder", "Big server", "Defender", "Net rusher", "Baseliner",
            "Lefty spin", "Speedster", "Power hitter", "Clay expert", "Champion", "Newcomer" };
    /** Flag of each character: portraitSheet animation 10 + flag. */
    static int[] characterFlags = { 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5 };
    /** Skills 1 to 5: placement, stroke power, serve, run speed, reach. */
    static int[][] characterSkills = { { 3, 3, 3, 3, 3 }, { 2, 4, 5, 2, 3 }, { 4, 2, 2, 4, 4 }, { 3, 3, 4, 3, 4 },
            { 4, 4, 2, 3, 3 }, { 4, 3, 3, 3, 3 }, { 3, 2, 2, 5, 4 }, { 2, 5, 4, 3, 2 }, { 5, 3, 3, 3, 3 },
            { 4, 4, 4, 4, 4 }, { 2, 2, 2, 2, 2 } };
    /**
     * Tactics 1 to 5 of an AI player: placing the ball away from the opponent, recovering toward
     * the middle, (unused), variety (held shots, lobs, short balls), coming to the net.
     */
    static int[][] characterTactics = { { 3, 3, 3, 3, 3 }, { 2, 2, 3, 2, 3 }, { 4, 5, 3, 3, 1 }, { 3, 3, 3, 2, 5 },
            { 4, 4, 3, 2, 1 }, { 4, 3, 3, 5, 2 }, { 3, 5, 3, 3, 2 }, { 2, 2, 3, 1, 3 }, { 5, 4, 3, 4, 1 },
            { 5, 5, 3, 4, 3 }, { 3, 3, 3, 3, 3 } };
    /** Added to an opponent's skills and tactics by difficulty (matchOptions[1]). */
    static int[][] skillBonus = { { -1, -1, -1, -1, -1 }, { 0, 0, 0, 0, 0 }, { 1, 1, 1, 1, 1 } };
    static int[][] tacticBonus = { { -1, -1, -1, -1, -1 }, { 0, 0, 0, 0, 0 }, { 1, 1, 1, 1, 1 } };
    /** Added to an opponent's aiming level by difficulty from the sixth shot of a rally. */
    static int[] aimBonus = { 0, 1, 2 };

    /** Doubles (0/1), difficulty (0 to 2), games per set - 2, sets (0: one, 1: three). */
    static int[] matchOptions = { 0, 0, 2, 0 };
    /** Sound (0 on, 1 off), -, -, -, units (1 km/h, 0 mph). */
    static int[] optionValues = { 0, 0, 0, 0, 1 };
    /** Matches loaded so far; the first two offer the tutorial. */
    static int matchCount;
    /** 4 singles, 5 doubles, 6 tour. */
    static int gameMode = 4;

    static void openResource(String path, boolean keep) {
        pack = path;
    }

    static byte[] readResource(int entry, boolean keep, byte[] buffer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = Main.class.getResourceAsStream(pack + "/" + entry);
            byte[] chunk = new byte[1024];
            int count;
            while ((count = in.read(chunk)) > 0) {
                out.write(chunk, 0, count);
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    static void closeEntry(int entry) {
    }

    static void closeResource() {
        pack = null;
    }

    /** The signed big-endian 16-bit value at byte offset. */
    static short readShort(byte[] data, int offset) {
        return (short) (data[offset] << 8 | data[offset + 1] & 0xFF);
    }

    /**
     * Fills strings[group] from two plain texts: text has one string per line, with the two
     * characters \n standing for a line break, and ids has the index of each of those lines.
     */
    static void loadStrings(int group, byte[] text, byte[] ids) {
        String[] lines = splitLines(new String(text));
        String[] indices = splitLines(new String(ids));
        int size = 0;
        for (int i = 0; i < indices.length; i++) {
            size = Math.max(size, Integer.parseInt(indices[i]) + 1);
        }
        String[] table = new String[size];
        for (int i = 0; i < indices.length; i++) {
            StringBuffer s = new StringBuffer();
            String line = lines[i];
            for (int k = 0; k < line.length(); k++) {
                if (line.charAt(k) == '\\' && k + 1 < line.length() && line.charAt(k + 1) == 'n') {
                    s.append('\n');
                    k++;
                } else {
                    s.append(line.charAt(k));
                }
            }
            table[Integer.parseInt(indices[i])] = s.toString();
        }
        strings[group] = table;
    }

    /** The lines of text, without their line ends; a last line needs none. */
    private static String[] splitLines(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
            count++;
        }
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int cut = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
            lines[i] = text.substring(start, cut);
            start = end + 1;
        }
        return lines;
    }

    /** A new array of strings[group][first..last], last included. */
    static String[] getStrings(int group, int first, int last) {
        String[] items = new String[last - first + 1];
        System.arraycopy(strings[group], first, items, 0, items.length);
        return items;
    }

    static void freeStrings(int group, int first, int last) {
        for (int i = first; i <= last; i++) {
            strings[group][i] = null;
        }
    }

    static void freeStringTable(int group) {
        strings[group] = null;
    }

    static void copyPalette(int[] dst, int[] src) {
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /** Entry of the open pack as a sheet. */
    private static SpriteFont loadSheet(int entry) {
        SpriteFont sheet = new SpriteFont();
        sheet.load(readResource(entry, false, null), 0);
        return sheet;
    }

    /**
     * Once at start: the hub's fonts, sheets and texts from "/d0", and the tables the players and
     * the line calls read.
     */
    static void loadCommon() {
        openResource("/d0", false);
        smallFont = loadSheet(0);
        menuFont = loadSheet(1);
        largeFont = loadSheet(2);
        scoreFont = loadSheet(2);
        nameFont = loadSheet(3);
        clockFont = loadSheet(4);
        digitFont = loadSheet(5);
        paletteSheet = loadSheet(6);
        portraitSheet = loadSheet(7);
        scoreSheet = loadSheet(8);
        menuBackground = loadSheet(9);
        iconSheet = loadSheet(10);
        loadStrings(0, readResource(11, false, null), readResource(12, false, null));
        loadStrings(1, readResource(13, false, null), readResource(14, false, null));
        closeResource();

        // Run speeds in mm/s by run-speed skill: forward, backward, sideways, and per axis on the
        // forward and backward diagonals.
        Player2.tableA = new int[] { 4000, 4500, 5000, 5500, 6000 };
        Player2.tableB = new int[] { 3000, 3400, 3800, 4200, 4600 };
        Player2.tableZ = new int[] { 4000, 4500, 5000, 5500, 6000 };
        Player2.tableC = new int[] { 2800, 3150, 3500, 3850, 4200 };
        Player2.tableD = new int[] { 2100, 2400, 2650, 2950, 3200 };
        // Percent of that speed while starting off and while turning, by court and skill.
        Player2.startSpeedPercent = new int[][] { { 60, 65, 70, 75, 80 }, { 60, 65, 70, 75, 80 }, { 60, 65, 70, 75, 80 } };
        Player2.turnSpeedPercent = new int[][] { { 40, 45, 50, 55, 60 }, { 40, 45, 50, 55, 60 }, { 40, 45, 50, 55, 60 } };
        // Frames since the start of a run that pick the turn's row; row 0 starts afresh. The turns
        // keep the sheets' own frame times.
        Player2.timeTable = new int[][] { { 2, 2, 2, 2, 2 }, { 4, 4, 4, 4, 4 }, { 6, 6, 6, 6, 6 }, { 8, 8, 8, 8, 8 } };
        Player2.modeTable = new int[3][4][5][];
        // Swing frame times by frames r to the ball: the contact comes at the end of r frames,
        // or after 6 frames, the shortest swing, when r is smaller.
        Player2.rangeTable = new int[][] { { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 },
                { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 2, 1, 1, 1, 1 }, { 3, 1, 1, 1, 1 },
                { 4, 1, 1, 1, 1 } };
        // Frame times of a stretched swing, started 1 to 5 frames before the ball: the shortest.
        Player2.lastRouteTable = new int[][] { { 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1 },
                { 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1 } };
        // Stroke by where the ball crosses the player: smash, volleys, then after the bounce rising,
        // falling and low balls; the last entry is a ball that never comes.
        Player2.routeLimits = new int[] { 1, 2, 2, 6, 6, 3, 3, 3, 4, 4, 5, 5, 5, 5, 0 };
        // Percent added to the shot's speed by the timing of the aim key, by placement skill. Index
        // 5 is on time and aims exactly (the AI is always on time); off time the ball falls short.
        Player2.speedScale = new int[][] { { -40, -30, -20, -10, -5, 0, -5, -10, -20, -30, -40 },
                { -35, -25, -15, -8, -4, 0, -4, -8, -15, -25, -35 }, { -30, -20, -10, -5, -2, 0, -2, -5, -10, -20, -30 },
                { -25, -15, -8, -4, 0, 0, 0, -4, -8, -15, -25 }, { -20, -10, -5, -2, 0, 0, 0, -2, -5, -10, -20 } };
        // Serve: percent of the way from the slowest to the fastest serve by the folded gauge index
        // (the gauge's middle frame, 15, is full power).
        Player2.servePowerPercent = new int[] { 0, 7, 13, 20, 27, 33, 40, 47, 53, 60, 67, 73, 80, 87, 93, 100 };
        // Ball speeds in mm/s: serve fastest and slowest by serve skill; volley, smash high and
        // low, stroke high and low, low-ball stroke high and low by stroke power.
        Player2.fastestServe = new int[] { 26000, 28000, 30000, 32000, 34000 };
        Player2.slowestServe = new int[] { 14000, 15000, 16000, 17000, 18000 };
        Player2.tableI = new int[] { 12000, 13000, 14000, 15000, 16000 };
        Player2.tableK = new int[] { 24000, 25000, 26000, 27000, 28000 };
        Player2.tableN = new int[] { 18000, 19000, 20000, 21000, 22000 };
        Player2.tableL = new int[] { 20000, 21000, 22000, 23000, 24000 };
        Player2.tableO = new int[] { 14000, 15000, 16000, 17000, 18000 };
        Player2.tableM = new int[] { 22000, 23000, 24000, 25000, 26000 };
        Player2.tableP = new int[] { 15000, 16000, 17000, 18000, 19000 };
        // Percent of that speed left to a stretched stroke, by reach.
        Player2.tableJ = new int[] { 60, 65, 70, 75, 80 };
        Player2.tableQ = new int[] { 60, 65, 70, 75, 80 };
        Player2.tableR = new int[] { 60, 65, 70, 75, 80 };
        Player2.tableS = new int[] { 55, 60, 65, 70, 75 };
        Player2.tableT = new int[] { 55, 60, 65, 70, 75 };
        Player2.tableU = new int[] { 50, 55, 60, 65, 70 };
        Player2.tableV = new int[] { 50, 55, 60, 65, 70 };
        // Aim in mm by placement: side offset, extra side per frame of early contact, depth.
        Player2.tableW = new int[] { 2000, 2250, 2500, 2750, 3000 };
        Player2.tableY = new int[] { 200, 200, 200, 200, 200 };
        Player2.tableX = new int[] { 2500, 2750, 3000, 3250, 3500 };
        // Percent weights of the AI's choices by tactic level 1 to 5, each pair summing to 100:
        // [0] aim away from / at the opponent; [1] hold the shot or not, lob or not, short ball or
        // not; [3] come in to the net or not.
        Player2.actionWeights = new int[][][] {
                { { 50, 60, 70, 80, 90 }, { 50, 40, 30, 20, 10 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 },
                        { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
                { { 10, 20, 30, 40, 50 }, { 90, 80, 70, 60, 50 }, { 5, 10, 15, 20, 25 }, { 95, 90, 85, 80, 75 },
                        { 10, 15, 20, 25, 30 }, { 90, 85, 80, 75, 70 } },
                new int[6][5],
                { { 5, 10, 20, 30, 45 }, { 95, 90, 80, 70, 55 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 },
                        { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } } };
        // Line-call picture by the x line and z line that meet: 1 -, 2 |, 3 +, 4 |-, 5 T, 6 -|, 7 _|_.
        TennisCanvas.lineCallTypes = new int[][] { { 4, 2, 3, 2, 4 }, { 5, 4, 3, 4, 7 }, { 1, 5, 3, 7, 1 },
                { 5, 6, 3, 6, 7 }, { 6, 2, 3, 2, 6 } };
    }

    /** After a match or drill: the sheets it dropped. */
    static void reloadAfterMatch() {
        openResource("/d0", false);
        nameFont = loadSheet(3);
        paletteSheet = loadSheet(6);
        menuBackground = loadSheet(9);
        closeResource();
    }

    // ---------------------------------------------------------------------------------------------
    // Menus, dialogs, message boxes, floating texts, help, the start screens and the records.
    // ---------------------------------------------------------------------------------------------

    /** Labels of the installed menu; writable (the pause menu renames row 1 in career). */
    static String[] menuLabels;
    /** Selected row, still valid after updateMenu has returned it. */
    static int menuSelection;
    /** Value labels per row; a row past the end or a null row has no values. */
    private static String[][] menuValueLabels;
    /** Value index per row, edited in place. */
    private static int[] menuValues;
    /** Least width of each row's bar. */
    private static int[] menuWidths;
    /** First row shown when the rows do not all fit. */
    private static int menuScroll;

    /** True once the closing animation of drawBox has finished. */
    static boolean dialogDone;
    /** Opening steps of the message box: 0 closed, 4 fully open. */
    private static int boxStep;
    private static boolean boxClosing;

    /** Floating texts: text, font and palette, x, y (court pixels), frames left and start delay. */
    private static String[] floatTexts = new String[8];
    private static SpriteFont[] floatFonts = new SpriteFont[8];
    private static int[][] floatData = new int[8][5];

    private static int helpPage;

    /** The screen updateScreen ran last, and the frame it ran in. */
    private static int menuScreen = -1;
    private static int menuFrame;
    private static int mainChoice;
    private static int drillChoice;
    private static int[] drillLevels = new int[5];
    /** Match setup: home, home partner, away, away partner, court, difficulty, games - 2, sets. */
    private static int[] setupChoices = { 0, 2, 1, 3, 0, 0, 2, 0 };
    private static int[] setupFields;
    private static int[] setupValues;
    /** Options screen rows: sound (optionValues[0]) and units (optionValues[4]). */
    private static int[] optionRows = new int[2];
    private static boolean optionsHelp;

    /**
     * Installs a menu. valueLabels may be shorter than labels: rows without an entry (or with a
     * null one) are plain rows. values holds each value row's index and is edited in place.
     */
    static void setupMenu(String[] labels, String[][] valueLabels, int[] values, int[] widths, int selected) {
        menuLabels = labels;
        menuValueLabels = valueLabels;
        menuValues = values;
        menuWidths = widths;
        menuSelection = selected;
        menuScroll = 0;
    }

    static void resetMenu() {
        menuLabels = null;
        menuValueLabels = null;
        menuValues = null;
        menuWidths = null;
        menuSelection = 0;
        menuScroll = 0;
    }

    private static boolean isValueRow(int row) {
        return menuValueLabels != null && row < menuValueLabels.length && menuValueLabels[row] != null;
    }

    private static void stepValue(int row, int step) {
        int count = menuValueLabels[row].length;
        menuValues[row] = (menuValues[row] + step + count) % count;
    }

    private static int[] sameWidths(int count, int width) {
        int[] widths = new int[count];
        for (int i = 0; i < count; i++) {
            widths[i] = width;
        }
        return widths;
    }

    /**
     * Runs and draws the installed menu in the band from top (-1 centres it on the screen) that is
     * height high, rows rowHeight apart, centred on x (-1 = 88). panel fills the band first.
     * Returns -1, the row confirmed, -2 for the left soft key, or -3 for the right soft key on a
     * value row. On a value row 4 and 6 change the value, and FIRE or 5 steps it unless
     * pickValues, which makes every row answer to confirm.
     */
    static int updateMenu(int top, int x, int rowHeight, int height, boolean panel, boolean pickValues) {
        if (menuLabels == null) {
            return -1;
        }
        int count = menuLabels.length;
        int result = -1;
        boolean valueRow = isValueRow(menuSelection);
        if ((keysPressed & 0x4) != 0) {
            menuSelection = (menuSelection + count - 1) % count;
        } else if ((keysPressed & 0x100) != 0) {
            menuSelection = (menuSelection + 1) % count;
        } else if (valueRow && (keysPressed & 0x10) != 0) {
            stepValue(menuSelection, -1);
        } else if (valueRow && (keysPressed & 0x40) != 0) {
            stepValue(menuSelection, 1);
        } else if ((keysPressed & 0x8000) != 0) {
            result = -2;
        } else if ((keysPressed & 0x14020) != 0) {
            if (!valueRow || pickValues) {
                result = menuSelection;
            } else if ((keysPressed & 0x10000) != 0) {
                result = -3;
            } else {
                stepValue(menuSelection, 1);
            }
        }
        if (top < 0) {
            top = 208 - height >> 1;
        }
        if (x < 0) {
            x = 88;
        }
        if (panel) {
            graphics.setColor(6052956);
            graphics.fillRect(0, top, 176, height);
            graphics.setColor(16777215);
            graphics.drawLine(0, top, 175, top);
            graphics.drawLine(0, top + height - 1, 175, top + height - 1);
        }
        int shown = Math.min(count, height / rowHeight);
        if (menuSelection < menuScroll) {
            menuScroll = menuSelection;
        } else if (menuSelection >= menuScroll + shown) {
            menuScroll = menuSelection - shown + 1;
        }
        int y = top + (height - shown * rowHeight >> 1);
        for (int row = menuScroll; row < menuScroll + shown; row++) {
            String value = isValueRow(row) ? menuValueLabels[row][menuValues[row]] : null;
            int width = menuFont.stringWidth(menuLabels[row]) + 8;
            if (value != null) {
                width += menuFont.stringWidth(value) + 8;
            }
            if (menuWidths != null && row < menuWidths.length && menuWidths[row] > width) {
                width = menuWidths[row];
            }
            int left = x - (width >> 1);
            int middle = y + (rowHeight >> 1);
            if (row == menuSelection) {
                graphics.setColor(1613039);
                graphics.fillRect(left, y, width, rowHeight - 1);
                menuFont.selectPalette(1);
            } else {
                menuFont.selectPalette(0);
            }
            if (value == null) {
                menuFont.drawString(graphics, menuLabels[row], x, middle, 3);
            } else {
                menuFont.drawString(graphics, menuLabels[row], left + 4, middle, 6);
                menuFont.drawString(graphics, value, left + width - 4, middle, 10);
            }
            y += rowHeight;
        }
        menuFont.selectPalette(0);
        return result;
    }

    private static void drawTitleBar(String title) {
        graphics.setColor(6052956);
        graphics.fillRect(0, 0, 176, 20);
        graphics.setColor(16777215);
        graphics.drawLine(0, 20, 175, 20);
        largeFont.selectPalette(0);
        largeFont.drawString(graphics, title, 88, 10, 3);
    }

    /**
     * Clears the screen to the menu background and draws the title bar (none for null or "") and
     * the soft-key labels.
     */
    static void drawFrame(String title, String left, String right) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        if (menuBackground != null) {
            menuBackground.drawModule(graphics, 0, 0, 0, 0, 0, 0);
        }
        if (title != null && title.length() > 0) {
            drawTitleBar(title);
        }
        setSoftKeys(left, right, false);
    }

    /**
     * Draws a text block under the title bar, on a panel when boxed. The grey stays set, so a
     * picture box filled next is grey too.
     */
    static void drawTextPage(String text, boolean boxed) {
        if (boxed) {
            graphics.setColor(6052956);
            graphics.fillRect(4, 25, 168, countLines(text) * smallFont.lineHeight() + 8);
        }
        smallFont.selectPalette(0);
        smallFont.drawWrapped(graphics, text, 88, 29, 1);
        graphics.setColor(6052956);
    }

    /**
     * Draws the title bar, a centred message box and the soft-key labels over whatever is on the
     * screen. A null argument is left out.
     */
    static void drawDialog(String title, String left, String right, String message) {
        if (title != null) {
            drawTitleBar(title);
        }
        if (message != null) {
            int height = countLines(message) * smallFont.lineHeight() + 10;
            int top = 104 - (height >> 1);
            graphics.setColor(6052956);
            graphics.fillRect(0, top, 176, height);
            graphics.setColor(16777215);
            graphics.drawLine(0, top, 175, top);
            graphics.drawLine(0, top + height - 1, 175, top + height - 1);
            smallFont.selectPalette(0);
            smallFont.drawWrapped(graphics, message, 88, 104, 3);
        }
        setSoftKeys(left, right, false);
    }

    /**
     * A full-width message box from top, height high, filled with fill and edged with border. It
     * opens over 4 frames from its middle line and returns true once it is fully open. With
     * closing it shrinks back instead, and dialogDone turns true when it is gone.
     */
    static boolean drawBox(int top, int height, int border, int fill, boolean closing) {
        if (!closing) {
            if (boxClosing) {
                boxClosing = false;
                boxStep = 0;
            }
            dialogDone = false;
            if (boxStep < 4) {
                boxStep++;
            }
        } else {
            if (!boxClosing) {
                boxClosing = true;
                dialogDone = false;
            }
            if (boxStep > 0) {
                boxStep--;
            }
            if (boxStep == 0) {
                dialogDone = true;
            }
        }
        int shown = height * boxStep >> 2;
        if (shown > 0) {
            int y = top + (height - shown >> 1);
            graphics.setColor(fill);
            graphics.fillRect(0, y, 176, shown);
            graphics.setColor(border);
            graphics.drawLine(0, y, 175, y);
            graphics.drawLine(0, y + shown - 1, 175, y + shown - 1);
        }
        return !closing && boxStep == 4;
    }

    /** Drops the message box without its closing animation; the next one opens afresh. */
    static void clearMessage() {
        boxStep = 0;
        boxClosing = false;
    }

    /**
     * Draws frame of anim from iconSheet at (x, y), moved up and down through the three offsets
     * in turn. Frame -1 draws nothing. The one caller passes false for the last argument, whose
     * meaning it does not show; it is not used.
     */
    static void drawArrow(int x, int y, int anim, int frame, int offset0, int offset1, int offset2, boolean unused) {
        if (frame < 0) {
            return;
        }
        int phase = (frameCount >> 1) % 3;
        int offset = phase == 0 ? offset0 : (phase == 1 ? offset1 : offset2);
        iconSheet.drawFrame(graphics, anim, frame, x, y + offset, 0, 0, 0);
    }

    /** Draws control picture index (84 by 112) with its top at y, in the box at x 46. */
    static void drawTutorialPicture(int y, int index) {
        iconSheet.drawFrame(graphics, 1, index, 46, y, 0, 0, 0);
    }

    /**
     * Starts a text that rises from court-image pixel (x, y) for frames frames, after delay
     * frames. Eight can run at once; a ninth is dropped.
     */
    static void showFloatingText(String text, SpriteFont font, int palette, int x, int y, int frames, int delay) {
        for (int i = 0; i < floatTexts.length; i++) {
            if (floatTexts[i] == null) {
                floatTexts[i] = text;
                floatFonts[i] = font;
                int[] data = floatData[i];
                data[0] = palette;
                data[1] = x;
                data[2] = y;
                data[3] = frames;
                data[4] = delay;
                return;
            }
        }
    }

    /** Draws the floating texts on the view and moves each up by a pixel. */
    static void drawFloatingText() {
        for (int i = 0; i < floatTexts.length; i++) {
            if (floatTexts[i] == null) {
                continue;
            }
            int[] data = floatData[i];
            if (data[4] > 0) {
                data[4]--;
                continue;
            }
            floatFonts[i].selectPalette(data[0]);
            floatFonts[i].drawString(graphics, floatTexts[i], data[1] - TennisCanvas.homeX, data[2] - TennisCanvas.homeY, 3);
            data[2]--;
            if (--data[3] <= 0) {
                floatTexts[i] = null;
                floatFonts[i] = null;
            }
        }
    }

    /**
     * The help pages (strings[1][28..31]), full screen. 6 or confirm turns to the next page and 4
     * back; the left soft key, or confirm on the last page, closes help and returns -1. Otherwise
     * it returns the page shown.
     */
    static int updateHelp() {
        if ((keysPressed & 0x8000) != 0) {
            helpPage = 0;
            return -1;
        }
        if ((keysPressed & 0x14060) != 0) {
            if (++helpPage == 4) {
                helpPage = 0;
                return -1;
            }
        } else if ((keysPressed & 0x10) != 0 && helpPage > 0) {
            helpPage--;
        }
        drawFrame(strings[0][26], strings[0][2], strings[0][3]);
        drawTextPage(strings[1][28 + helpPage], true);
        return helpPage;
    }

    /**
     * One frame of a menu-side screen. Returns -1 to stay, or the next screen. A screen is entered
     * afresh when it differs from the last one run, or when frames passed without a call.
     */
    static int updateScreen(int id) {
        boolean enter = id != menuScreen || frameCount - menuFrame > 1;
        menuScreen = id;
        menuFrame = frameCount;
        switch (id) {
            case 5:
                return updateMainMenu(enter);
            case 10:
                return updateMatchSetup(enter);
            case 12:
                return updateOptions(enter);
            case 16:
                if (enter) {
                    syncRecord(true, 0);
                    syncRecord(true, 1);
                }
                return updateTour();
            case 23:
                if (enter) {
                    syncRecord(true, 0);
                    syncRecord(true, 1);
                }
                return updateCareer();
            case 29:
                return updateDrillList(enter);
            default:
                return -1;
        }
    }

    private static int updateMainMenu(boolean enter) {
        String[] texts = strings[1];
        if (enter) {
            syncRecord(true, 0);
            setupMenu(new String[] { texts[2], texts[3], texts[4], texts[5], texts[6], texts[7], texts[8] },
                    null, null, sameWidths(7, 120), mainChoice);
        }
        drawFrame(null, null, strings[0][3]);
        int choice = updateMenu(-1, -1, 15, 128, true, false);
        if (choice >= 0) {
            mainChoice = choice;
        }
        switch (choice) {
            case 0:
            case 1:
                careerMode = false;
                gameMode = 4 + choice;
                matchOptions[0] = choice;
                return 10;
            case 2:
                careerMode = false;
                gameMode = 6;
                return 16;
            case 3:
                careerMode = true;
                gameMode = 6;
                return 23;
            case 4:
                careerMode = false;
                return 29;
            case 5:
                return 12;
            case 6:
                Mobile3DevMIDlet.quit();
                return -1;
            default:
                return -1;
        }
    }

    /**
     * The match setup: the players (two more in doubles), court, difficulty, games per set and
     * sets, then Start. Start or the right soft key builds the match and starts it.
     */
    private static int updateMatchSetup(boolean enter) {
        String[] texts = strings[1];
        boolean doubles = matchOptions[0] != 0;
        if (enter) {
            setupFields = doubles ? new int[] { 0, 1, 2, 3, 4, 5, 6, 7 } : new int[] { 0, 2, 4, 5, 6, 7 };
            int rows = setupFields.length;
            String[] names = new String[10];
            System.arraycopy(characterNames, 0, names, 0, 10);
            String[][] values = {
                    names, names, names, names,
                    { texts[14], texts[15], texts[16] },
                    { texts[18], texts[19], texts[20] },
                    { "2", "3", "4", "5", "6" },
                    { "1", "3" } };
            int[] labels = { 9, 10, 11, 12, 13, 17, 21, 22 };
            String[] rowLabels = new String[rows + 1];
            String[][] rowValues = new String[rows][];
            setupValues = new int[rows];
            for (int i = 0; i < rows; i++) {
                int field = setupFields[i];
                rowLabels[i] = texts[labels[field]];
                rowValues[i] = values[field];
                setupValues[i] = setupChoices[field];
            }
            rowLabels[rows] = texts[23];
            setupMenu(rowLabels, rowValues, setupValues, sameWidths(rows + 1, 160), rows);
        }
        drawFrame(texts[2 + matchOptions[0]], strings[0][2], strings[0][3]);
        int choice = updateMenu(22, -1, 15, 170, false, false);
        for (int i = 0; i < setupFields.length; i++) {
            setupChoices[setupFields[i]] = setupValues[i];
        }
        if (choice == -2) {
            return 5;
        }
        if (choice == -3 || choice == setupFields.length) {
            homeCharacter = setupChoices[0];
            awayCharacter = setupChoices[2];
            homePartnerCharacter = doubles ? setupChoices[1] : -1;
            awayPartnerCharacter = doubles ? setupChoices[3] : -1;
            matchOptions[1] = setupChoices[5];
            matchOptions[2] = setupChoices[6];
            matchOptions[3] = setupChoices[7];
            TennisCanvas game = new TennisCanvas();
            game.courtType = setupChoices[4];
            startMatch(game);
        }
        return -1;
    }

    /** Sound, speed units and help; leaving saves the options. */
    private static int updateOptions(boolean enter) {
        if (optionsHelp) {
            if (updateHelp() == -1) {
                optionsHelp = false;
            }
            return -1;
        }
        if (enter) {
            optionRows[0] = optionValues[0];
            optionRows[1] = optionValues[4];
            setupMenu(new String[] { strings[0][25], strings[1][24], strings[0][26] },
                    new String[][] { getStrings(0, 18, 19), { strings[1][26], strings[1][25] } }, optionRows,
                    sameWidths(3, 120), 0);
        }
        drawFrame(strings[1][7], strings[0][2], strings[0][3]);
        int choice = updateMenu(-1, -1, 15, 120, true, false);
        optionValues[0] = optionRows[0];
        optionValues[4] = optionRows[1];
        if (choice == 2) {
            optionsHelp = true;
        } else if (choice == -2 || choice == -3) {
            syncRecord(true, 0);
            return 5;
        }
        return -1;
    }

    /**
     * The five drills, each with the levels unlocked so far, and the best score of the drill
     * highlighted. Confirm starts the drill at that level.
     */
    private static int updateDrillList(boolean enter) {
        if (strings[3] == null) {
            openResource("/s6", true);
            loadStrings(3, readResource(1, false, null), readResource(2, false, null));
            closeResource();
        }
        if (enter) {
            String[][] levels = new String[5][];
            for (int mode = 0; mode < 5; mode++) {
                int count = Math.min(DrivingMinigame.savedStages[mode], 4) + 1;
                levels[mode] = new String[count];
                for (int level = 0; level < count; level++) {
                    levels[mode][level] = strings[3][14] + " " + (level + 1);
                }
                drillLevels[mode] = count - 1;
            }
            setupMenu(getStrings(3, 31, 35), levels, drillLevels, sameWidths(5, 160), drillChoice);
        }
        drawFrame(strings[1][6], strings[0][2], strings[0][3]);
        int choice = updateMenu(-1, -1, 18, 110, true, true);
        smallFont.selectPalette(0);
        smallFont.drawString(graphics, strings[1][27] + " " + DrivingMinigame.bestScores[menuSelection], 88, 172, 3);
        if (choice == -2) {
            return careerMode ? 23 : 5;
        }
        if (choice >= 0) {
            drillChoice = choice;
            DrivingMinigame.selectMode((byte) choice);
            DrivingMinigame drill = new DrivingMinigame();
            drill.setStage((byte) drillLevels[choice]);
            startMatch(drill);
        }
        return -1;
    }

    /** The career record: careerStats, skillLevels and fitness (the tour itself is drawn anew). */
    private static void writeCareerRecord(DataOutputStream out) throws IOException {
        for (int i = 0; i < 5; i++) {
            out.writeInt(careerStats[i]);
            out.writeInt(skillLevels[i]);
        }
        out.writeInt(fitness);
    }

    private static void readCareerRecord(DataInputStream in) throws IOException {
        for (int i = 0; i < 5; i++) {
            careerStats[i] = in.readInt();
            skillLevels[i] = in.readInt();
        }
        fitness = in.readInt();
    }

    /** Loads the options, the career and the drill records (run calls it before the first frame). */
    static void loadRecords() {
        syncRecord(false, 0);
        syncRecord(false, 1);
        syncRecord(false, 3);
    }

    /**
     * Loads (save false) or saves one record store: 0 options and matchCount, 1 career and tour
     * progress, 3 drill levels and best scores. A store that is missing leaves the values as they
     * are.
     */
    static void syncRecord(boolean save, int which) {
        try {
            RecordStore store = RecordStore.openRecordStore("tennis" + which, true);
            if (save) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                switch (which) {
                    case 0:
                        for (int i = 0; i < optionValues.length; i++) {
                            out.writeInt(optionValues[i]);
                        }
                        out.writeInt(matchCount);
                        break;
                    case 1:
                        writeCareerRecord(out);
                        break;
                    case 3:
                        for (int i = 0; i < 5; i++) {
                            out.writeByte(DrivingMinigame.savedStages[i]);
                            out.writeInt(DrivingMinigame.bestScores[i]);
                        }
                        break;
                    default:
                        break;
                }
                byte[] data = bytes.toByteArray();
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                switch (which) {
                    case 0:
                        for (int i = 0; i < optionValues.length; i++) {
                            optionValues[i] = in.readInt();
                        }
                        matchCount = in.readInt();
                        break;
                    case 1:
                        readCareerRecord(in);
                        break;
                    case 3:
                        for (int i = 0; i < 5; i++) {
                            DrivingMinigame.savedStages[i] = in.readByte();
                            DrivingMinigame.bestScores[i] = in.readInt();
                        }
                        break;
                    default:
                        break;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // The values stay as they were.
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Tour (screen 16) and career (screen 23)
    // ---------------------------------------------------------------------------------------------

    /** True while the player is in the career: matches and drills then book fitness and training. */
    static boolean careerMode;
    /** Career counters: [0] tours played, [1] tours won, [2] sets won, [3] sets lost, [4] aces. */
    static int[] careerStats = new int[5];
    /**
     * The career player's skills 1..5 in Player2.setSkills order (placement, power, serve, run,
     * reach). The career links them in as characterSkills[10], the row its matches and drills use.
     */
    static int[] skillLevels = { 1, 1, 1, 1, 1 };
    /** The career player's fitness, 0..1000. Play time uses it up; the end of a tour restores it. */
    static int fitness = 1000;
    /** The skill each drill (DrivingMinigame.gameMode 0..4) trains: serve, power, placement, run, reach. */
    private static final int[] trainedSkill = { 2, 1, 0, 3, 4 };

    /** The round being played, 0..3 (3 is the final); 4 once the final is won. */
    static int tourRound;
    /** The home player's slot in round 0 (0..15); its slot in round r is homeSlot >> r. */
    static int homeSlot;
    /** Sets won by the occupant of each slot, [round][slot]; round r has 16 >> r slots. */
    static int[][] bracketScores = { new int[16], new int[8], new int[4], new int[2] };
    /** The character in each slot of round 0. */
    static int[] bracketPlayers = new int[16];
    /** Rounds whose results are written: round r is started once r < roundsStarted. */
    static int roundsStarted;
    /** The court the whole tour is played on. */
    static int tourCourt;
    /** The round a tour match was started for, or -1 when the bracket was left otherwise. */
    static int playingRound = -1;
    /** The frames when screens 16 and 23 last ran; a gap means the screen was entered anew. */
    private static int tourFrame = -2;
    private static int careerFrame = -2;

    /** The slot paired with slot in the same round. */
    static int opponentOf(int slot) {
        return slot ^ 1;
    }

    static boolean isRoundStarted(int round) {
        return round < roundsStarted;
    }

    /**
     * Plays the other matches of a round: in each pair but the home player's, a random side wins
     * with the sets a match needs and the other gets fewer.
     */
    static void startRound(int round) {
        int sets = matchOptions[3] + 1;
        int homePair = homeSlot >> round >> 1;
        for (int pair = 0; pair < 8 >> round; pair++) {
            if (pair != homePair) {
                int winner = pair * 2 + random(0, 1);
                bracketScores[round][winner] = sets;
                bracketScores[round][opponentOf(winner)] = random(0, sets - 1);
            }
        }
        roundsStarted = round + 1;
    }

    /** The character in slot of round; the rounds before it must have been played. */
    private static int bracketPlayer(int round, int slot) {
        if (round == 0) {
            return bracketPlayers[slot];
        }
        slot *= 2;
        if (bracketScores[round - 1][slot] < bracketScores[round - 1][slot + 1]) {
            slot++;
        }
        return bracketPlayer(round - 1, slot);
    }

    /**
     * Draws a new tour: the home player in a random slot, the other fifteen slots filled with the
     * characters 0..9 but the home player's, in turn, and a random court.
     */
    private static void startTour() {
        gameMode = 6;
        tourRound = 0;
        roundsStarted = 0;
        homeSlot = random(0, 15);
        tourCourt = random(0, 2);
        int c = 0;
        for (int i = 0; i < 16; i++) {
            if (i == homeSlot) {
                bracketPlayers[i] = homeCharacter;
            } else {
                if (c == homeCharacter) {
                    c = (c + 1) % 10;
                }
                bracketPlayers[i] = c;
                c = (c + 1) % 10;
            }
        }
    }

    /**
     * Screen 16, the tour bracket. Entered without a tour match just played for it, it draws a new
     * tour. The right key plays the home player's next match; once the home player has lost or won
     * the final, it ends the tour (in the career it counts the tour and restores fitness). The left
     * key leaves the tour. Leaves for 23 in the career, else 5.
     */
    static int updateTour() {
        if (frameCount != tourFrame + 1 && (playingRound < 0 || !isRoundStarted(playingRound))) {
            startTour();
        }
        tourFrame = frameCount;
        playingRound = -1;
        boolean over = tourRound > 3 || isRoundStarted(tourRound);
        drawFrame(over ? strings[1][tourRound > 3 ? 46 : 47] : strings[1][4], over ? null : strings[0][2],
                strings[0][3]);
        drawBracket();
        if ((keysPressed & 0x14020) != 0 && !over) {
            playingRound = tourRound;
            homePartnerCharacter = -1;
            awayPartnerCharacter = -1;
            awayCharacter = bracketPlayer(tourRound, opponentOf(homeSlot >> tourRound));
            matchOptions[0] = 0;
            TennisCanvas m = new TennisCanvas();
            m.courtType = tourCourt;
            startMatch(m);
            return -1;
        }
        if ((keysPressed & 0x14020) != 0) {
            if (careerMode) {
                careerStats[0]++;
                if (tourRound > 3) {
                    careerStats[1]++;
                }
                fitness = 1000;
            }
            return careerMode ? 23 : 5;
        }
        if ((keysPressed & 0x8000) != 0 && !over) {
            return careerMode ? 23 : 5;
        }
        return -1;
    }

    /**
     * Draws the bracket: the names of round 0, then a column of set counts per round ("-" for a
     * match not yet played), pairs joined by lines; the home player's path on blue.
     */
    private static void drawBracket() {
        smallFont.selectPalette(0);
        for (int r = 0; r < 5; r++) {
            int x = 72 + r * 24;
            for (int s = 0; s < 16 >> r; s++) {
                int y = 26 + ((2 * s + 1) << r) * 5;
                if (s == homeSlot >> r && r <= tourRound) {
                    graphics.setColor(1613039);
                    graphics.fillRect(r == 0 ? 0 : x - 6, y - 5, r == 0 ? 78 : 13, 10);
                }
                if (r == 0) {
                    smallFont.drawString(graphics, characterNames[bracketPlayers[s]], 2, y, 6);
                }
                if (r < 4 && (r == 0 || isRoundStarted(r - 1))) {
                    smallFont.drawString(graphics, isRoundStarted(r) ? String.valueOf(bracketScores[r][s]) : "-", x, y,
                            3);
                }
                if (r < 4 && s % 2 == 0) {
                    graphics.setColor(16777215);
                    graphics.drawLine(x + 7, y, x + 7, y + (10 << r));
                    graphics.drawLine(x + 7, y + (5 << r), x + 18, y + (5 << r));
                }
            }
        }
    }

    /**
     * Screen 23, the career hub ("CALLENDAR" in the pause menu). On entry it makes the player
     * character 10 with skillLevels. Shows fitness, skills and careerStats; its menu enters a tour
     * (16) or a drill (the drill list, 29) in the career. The left key leaves the career for the
     * main menu (5).
     */
    static int updateCareer() {
        if (frameCount != careerFrame + 1) {
            careerMode = true;
            gameMode = 6;
            homeCharacter = 10;
            characterSkills[10] = skillLevels;
            setupMenu(new String[] { strings[1][4], strings[1][6] }, new String[][] { null, null }, new int[] { 0, 0 },
                    new int[] { 120, 120 }, 0);
        }
        careerFrame = frameCount;
        drawFrame(strings[1][5], strings[0][2], strings[0][3]);
        String skills = "";
        for (int i = 0; i < 5; i++) {
            skills += skillLevels[i] + " ";
        }
        smallFont.selectPalette(0);
        String[] values = { fitness / 10 + "%", skills.trim(), String.valueOf(careerStats[0]),
                String.valueOf(careerStats[1]), careerStats[2] + "-" + careerStats[3], String.valueOf(careerStats[4]) };
        for (int i = 0; i < 6; i++) {
            smallFont.drawString(graphics, strings[1][40 + i], 16, 34 + i * 12, 6);
            smallFont.drawString(graphics, values[i], 160, 34 + i * 12, 10);
        }
        int choice = updateMenu(120, -1, 15, 40, true, false);
        if (choice == -1) {
            return -1;
        }
        resetMenu();
        if (choice == 0) {
            return 16;
        }
        if (choice == 1) {
            return 29;
        }
        careerMode = false;
        homeCharacter = 0;
        return 5;
    }

    /** Books play time: in the career it uses up as much fitness. */
    static void addPlayTime(int amount) {
        if (careerMode) {
            fitness = Math.max(0, fitness - amount);
        }
    }

    /**
     * The career's training gain for a drill of the given kind (0..4) played at the given level
     * (0..4): the skill the drill trains rises by one, up to level + 2 and at most 5.
     */
    static void applyTraining(int mode, int level) {
        int i = trainedSkill[mode];
        if (skillLevels[i] < level + 2 && skillLevels[i] < 5) {
            skillLevels[i]++;
        }
    }

    /**
     * A speed component v of player p: the career player runs at 75% of it with no fitness left,
     * up to the full speed at full fitness. Everybody else runs at v.
     */
    static int scaleByFitness(int v, Player2 p) {
        if (careerMode && p == TennisCanvas.homePlayer) {
            return v * (3000 + fitness) / 4000;
        }
        return v;
    }
}
