import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: MicroEmulator 2.0.4 headless in this JVM (once), on a 176x208 device with an
 * in-memory record store, so that lcdui, RecordStore and resources work in tests. MIDlets are
 * started the way the AMS does it; keys go through the Display's event queue to keyPressed and
 * keyReleased, and each call returns once the canvas has had the key.
 * <p>
 * A MIDlet's notifyDestroyed reaches the emulator's notifyDestroyed, and then MIDletBridge drops
 * the MIDlet's context: the system no longer knows the MIDlet (see destroyed()). MicroEmulator's
 * own notifyDestroyed would also destroy the MIDlet through its MIDletAccess, which cancels its
 * Display's event thread, and start its launcher MIDlet (or exit the JVM, with --quit): the game,
 * which calls quit() in the middle of a frame, would then wait in that frame's serviceRepaints
 * forever. Here the emulator's notifyDestroyed does nothing, and game() destroys the old Display.
 */
public class Phone {

    private static Common emulator;
    private static final Map midlets = new HashMap();
    private static MIDlet current;
    private static MIDletAccess access;
    private static Main game;

    /** Starts the emulator, once per JVM. */
    public static synchronized void boot() {
        if (emulator != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        emulator = new Common(new org.microemu.EmulatorContext() {
            private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        }) {
            public void notifyDestroyed(MIDletContext context) {
                // MIDletBridge drops the context next; game() does the rest.
            }
        };
        List args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        args.add("--resizableDevice");
        args.add("176");
        args.add("208");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /**
     * Creates the MIDlet of that class and calls its startApp, as the AMS does; a second call for
     * the same class returns the same MIDlet (its statics live for the whole JVM). The memory
     * record store manager's init(MicroEmulator) keeps the stores (only init() deletes them), so
     * a MIDlet started again finds what the one before saved, as on a phone.
     */
    public static synchronized MIDlet launch(String className) throws Exception {
        boot();
        MIDlet midlet = (MIDlet) midlets.get(className);
        if (midlet == null) {
            MIDletContext context = new MIDletContext();
            MIDletBridge.setThreadMIDletContext(context);
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
            midlet = (MIDlet) Class.forName(className).newInstance();
            midlets.put(className, midlet);
            MIDletBridge.getMIDletAccess(midlet).startApp();
        }
        current = midlet;
        access = MIDletBridge.getMIDletAccess(midlet);
        return midlet;
    }

    /** True once the system has let go of the current MIDlet: MIDletBridge has no context for it. */
    public static boolean destroyed() {
        return MIDletBridge.getMIDletContext(current) == null;
    }

    /** The system pauses the current MIDlet (pauseApp). */
    public static void pauseApp() {
        MIDletBridge.getMIDletAccess(current).pauseApp();
    }

    /** The system resumes the current MIDlet (startApp again). */
    public static void resumeApp() throws Exception {
        MIDletBridge.getMIDletAccess(current).startApp();
    }

    /**
     * The system destroys the current MIDlet (destroyApp(true)) through its MIDletAccess, which
     * skips the MIDlet's destroyApp if it has ended itself, and cancels its Display. game() then
     * starts a new one.
     */
    public static void destroyApp() throws Exception {
        access.destroyApp(true);
    }

    /** Presses a key (a phone key code: '0'..'9', '*', '#', -1..-4 up/down/left/right, -5 fire, -6/-7 soft keys). */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        drain();
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
        drain();
    }

    /** Press and release. */
    public static void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(current).getDisplayAccess();
    }

    /** Waits until the Display's event queue has run everything put into it so far. */
    private static void drain() {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        Display.getDisplay(current).callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        if (!ran[0]) {
            throw new IllegalStateException("the event queue did not run");
        }
    }

    /**
     * The game: starts Mobile3DevMIDlet, waits until Main's loop thread has loaded the common data,
     * the records and the sounds, then stops that thread, so that tests run the frames themselves.
     * Once that MIDlet is destroyed, the next call starts a new one, as a phone starts the game
     * anew, and returns its Main from then on; the record stores stay. The statics outlive the
     * MIDlet in this JVM, where a phone starts a new one: the screen goes back to the main menu,
     * screenId's initial value, which leaves any match, and the songs are loaded again, into the new
     * MIDlet's own sound player.
     */
    public static synchronized Main game() throws Exception {
        if (game != null && destroyed()) {
            destroyApp();
            midlets.remove("Mobile3DevMIDlet");
            game = null;
            Main.setScreen(5);
            Field songs = Main.class.getDeclaredField("soundsLoaded");
            songs.setAccessible(true);
            songs.setBoolean(null, false);
        }
        Mobile3DevMIDlet midlet = (Mobile3DevMIDlet) launch("Mobile3DevMIDlet");
        if (game == null) {
            game = midlet.canvas;
            game.stopLoop();
        }
        return game;
    }

    /** Runs n frames of the game, as the loop thread would. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.runFrame();
        }
    }

    /** Starts a singles match as the setup does; as one of the first three, the loader offers the tutorial. */
    public static TennisCanvas singles(int matchCount) {
        Main.matchCount = matchCount;
        Main.gameMode = 4;
        Main.careerMode = false;
        Main.matchOptions[0] = 0;
        Main.homePartnerCharacter = -1;
        Main.awayPartnerCharacter = -1;
        TennisCanvas m = new TennisCanvas();
        m.courtType = 1;
        Main.startMatch(m);
        return m;
    }

    /** Starts a singles match (no tutorial) and answers the intro until the first serve is live. */
    public static TennisCanvas singlesAtServe() {
        return untilServe(singles(3));
    }

    /** Moves the installed menu's selection down to row. */
    public static void select(int row) {
        for (int i = 0; i < 20 && Main.menuSelection != row; i++) {
            tap(-2);
            frames(1);
        }
        org.junit.Assert.assertEquals(row, Main.menuSelection);
    }

    /** The value of a private field of the match. */
    public static Object field(TennisCanvas m, String name) throws Exception {
        Field field = TennisCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(m);
    }

    /** Answers the intro and the dialogs of a started match until its first serve is live. */
    public static TennisCanvas untilServe(TennisCanvas m) {
        for (int i = 0; i < 300 && !(m.state == 2 && m.step == -1); i++) {
            if (m.state != 0) {
                tap(-7);
            }
            frames(1);
        }
        org.junit.Assert.assertEquals(2, m.state);
        org.junit.Assert.assertEquals(-1, m.step);
        return m;
    }

    /** Starts drill mode at level as the drill list does, and runs it past its loading (screen 36). */
    public static DrivingMinigame drill(int mode, int level) {
        DrivingMinigame.selectMode((byte) mode);
        DrivingMinigame drill = new DrivingMinigame();
        drill.setStage((byte) level);
        Main.startMatch(drill);
        org.junit.Assert.assertEquals(35, Main.screenId);
        for (int i = 0; i < 40 && Main.screenId == 35; i++) {
            frames(1);
        }
        return drill;
    }
}
