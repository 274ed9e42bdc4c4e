import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The tutorial offered before the first matches: its return and serve lessons, its ball trails
 * and the ways out of it into the real match; through the running game.
 */
public class TutorialTest {

    private static int held;

    @Before
    public void startGame() throws Exception {
        Phone.game();
    }

    @After
    public void leave() {
        hold(0);
        Main.setScreen(5);
    }

    /** Keeps key down (0: none), releasing the key held before. */
    private static void hold(int key) {
        if (key != held) {
            if (held != 0) {
                Phone.release(held);
            }
            if (key != 0) {
                Phone.press(key);
            }
            held = key;
        }
    }

    /** Starts a singles match as one of the first three, so that the loader offers the tutorial. */
    private static TennisCanvas tutorialOffered() throws Exception {
        TennisCanvas m = Phone.singles(0);
        for (int i = 0; i < 100 && m.state != 11; i++) {
            Phone.frames(1);
        }
        assertEquals(43, m.tutorialStage);
        assertEquals("Play the tutorial?", Phone.field(m, "dialogText"));
        return m;
    }

    /** Answers the open dialog with key and runs frames until the dialog of stage shows. */
    private static void answer(TennisCanvas m, int key, int stage) throws Exception {
        Phone.tap(key);
        for (int i = 0; i < 30 && !(m.tutorialStage == stage && m.state == 11 && Phone.field(m, "dialogText") != null); i++) {
            Phone.frames(1);
        }
        assertEquals(stage, m.tutorialStage);
        assertEquals(Main.strings[2][stage], Phone.field(m, "dialogText"));
    }

    /**
     * Plays until the dialog of stage shows: other dialogs get OK, and home returns away's serve
     * with keys, moving toward where the ball will cross its line, then holding 5.
     */
    private static void playUntil(TennisCanvas m, int stage) throws Exception {
        Player2 home = TennisCanvas.homePlayer;
        for (int i = 0; i < 3000 && !(m.tutorialStage == stage && m.state == 11); i++) {
            int key = 0;
            if (m.state == 5 && m.shotCount == 1 && home.phase == 6) {
                int gap = TennisCanvas.ball.interpolateOrbit(home.posZ) - home.posX;
                key = home.routeState != 0 || Math.abs(gap) < 1000 ? '5' : gap > 0 ? '6' : '4';
            }
            hold(key);
            if (m.state == 11 && i % 10 == 0) {
                Phone.tap(-7);
            }
            Phone.frames(1);
        }
        hold(0);
        assertEquals(stage, m.tutorialStage);
    }

    /**
     * Home serves with keys once the serve is live (step -1): 5 starts the power bar, then 2 hits
     * low on the bar and aims.
     */
    private static void serve(TennisCanvas m) {
        for (int i = 0; i < 100 && !(m.state == 2 && m.step == -1 && TennisCanvas.homePlayer.phase == 1); i++) {
            Phone.frames(1);
        }
        Phone.press('5');
        Phone.frames(1);
        Phone.release('5');
        assertEquals(2, TennisCanvas.homePlayer.phase);
        Phone.frames(2);
        Phone.press('2');
        Phone.frames(1);
        Phone.release('2');
    }

    /** Runs frames until the real match's intro has ended by itself with its first dialog. */
    private static void intro(TennisCanvas m) throws Exception {
        for (int i = 0; i < 600 && (m.tutorialStage != -1 || m.state == 1); i++) {
            Phone.frames(1);
        }
        assertEquals(-1, m.tutorialStage);
        assertEquals(2, m.state);
        assertEquals(57, m.step);
        assertEquals(Main.strings[2][57], Phone.field(m, "dialogText"));
    }

    /** Pixels of the screen whose colour c passes (c & mask) == value. */
    private static int pixels(int mask, int value) {
        int[] rgb = new int[176 * 208];
        Main.backBuffer.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & mask) == value) {
                n++;
            }
        }
        return n;
    }

    /**
     * Pixels of the ball's trail, drawn from 0xFFF000 to 0xFF0000: full red, no blue and some
     * green. Pure red is left out: the tutorial's aim marks are drawn in it.
     */
    private static int trailPixels() {
        return pixels(0xFF00FF, 0xFF0000) - pixels(0xFFFFFF, 0xFF0000);
    }

    @Test
    public void theTutorialTeachesTheReturnThenTheServeAndEndsInTheRealMatch() throws Exception {
        TennisCanvas m = tutorialOffered();
        answer(m, -7, 44);
        playUntil(m, 48);
        answer(m, -7, 49);
        answer(m, -6, 50);
        answer(m, -7, 52);
        answer(m, -7, 53);
        answer(m, -7, 54);
        // OK, then the player serves with the keys and the serve lands in.
        Phone.tap(-7);
        serve(m);
        playUntil(m, 55);
        assertEquals(Main.strings[2][55], Phone.field(m, "dialogText"));
        // NO: the real match, which opens with its intro dialogs.
        Phone.tap(-6);
        intro(m);

        // The tutorial declined: the real match opens the same way.
        Main.setScreen(5);
        m = tutorialOffered();
        Phone.tap(-6);
        intro(m);
    }

    @Test
    public void theTutorialDrawsTheBallsTrailAndTheReplaysUntilSkipped() throws Exception {
        TennisCanvas m = tutorialOffered();
        answer(m, -7, 44);
        // OK: away serves, and its ball leaves a trail on the screen.
        Phone.tap(-7);
        int trail = 0;
        for (int i = 0; i < 200 && m.tutorialStage == 44; i++) {
            Phone.frames(1);
            if (m.state == 5) {
                trail = Math.max(trail, trailPixels());
            }
        }
        assertTrue(trail > 0);
        // Away's serve went by: the tutorial explains, then shows where each zone key aims.
        assertEquals(45, m.tutorialStage);
        answer(m, -7, 46);
        // A zone key fires the replay ball from home over the net onto the far court, keys 3 and
        // 7 to random points in 823-wide cells a cell apart; its trail is drawn as dots of the
        // shadow sheet's animation 6.
        SpriteFont dots = m.shadowSprite;
        int dot = dots.palettes[dots.palette][dots.boxes[dots.animations[6][0]][4]] & 0xFFFFFF;
        assertEquals(0, pixels(0xFFFFFF, dot));
        int[] landed = new int[2];
        for (int k = 0; k < 2; k++) {
            Phone.tap(k == 0 ? '3' : '7');
            Phone.frames(1);
            Ball replay = (Ball) Phone.field(m, "replayBall");
            int drawn = 0;
            for (int i = 0; i < 100 && replay.bounceCount == 0; i++) {
                drawn = Math.max(drawn, pixels(0xFFFFFF, dot));
                Phone.frames(1);
            }
            assertTrue(drawn > 0);
            assertEquals(1, replay.bounceCount);
            assertTrue(replay.posZ > 5915 && replay.posZ < 18300);
            landed[k] = replay.posX;
        }
        assertTrue(Math.abs(landed[0] - landed[1]) > 500);

        // Skip (left soft key): the real match, whose serve leaves no trail.
        Phone.tap(-6);
        intro(m);
        Phone.untilServe(m);
        serve(m);
        int frames = 0;
        for (int i = 0; i < 40; i++) {
            Phone.frames(1);
            frames += m.state == 5 ? 1 : 0;
            assertEquals(0, trailPixels());
        }
        assertTrue(frames > 10);
    }
}
