import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Main's loop, keys, lifecycle and helpers, through the real MIDlet on the emulator. */
public class MainTest {

    @Before
    public void startGame() throws Exception {
        Phone.game();
    }

    @Test
    public void keyCodesBecomeKeyBits() {
        // Up and down only move the main menu's selection, so each frame below stays there.
        Main.setScreen(5);
        Phone.press('7');
        Phone.press(-1);
        Phone.frames(1);
        assertEquals(0x80 | 0x4, Main.keysPressed);
        assertEquals(0x80 | 0x4, Main.keysHeld);

        Phone.release('7');
        Phone.frames(1);
        assertEquals(0, Main.keysPressed);
        assertEquals(0x4, Main.keysHeld);
        assertEquals(0x80, Main.keysReleased);

        // clearKeys forgets the held joystick, so it is not held again until pressed again.
        Main.clearKeys();
        Phone.frames(1);
        assertEquals(0, Main.keysHeld);
        Phone.release(-1);

        int[] codes = { '0', '9', -2, -3, -4, -5, -6, -7, '*', '#' };
        for (int i = 0; i < codes.length; i++) {
            Phone.tap(codes[i]);
        }
        Phone.frames(1);
        assertEquals(0x1 | 0x200 | 0x100 | 0x10 | 0x40 | 0x4000 | 0x8000 | 0x10000 | 0x40000 | 0x80000, Main.keysPressed);
        assertEquals(0, Main.keysHeld);
        assertEquals(Main.keysPressed | 0x4, Main.keysReleased);
    }

    @Test
    public void aSystemPauseOpensThePauseMenuOfARunningMatch() throws Exception {
        TennisCanvas m = Phone.singlesAtServe();
        Phone.pauseApp();
        int frame = Main.frameCount;
        Phone.frames(5);
        assertEquals(frame, Main.frameCount);
        assertEquals(2, m.state);

        Phone.resumeApp();
        Phone.frames(1);
        assertEquals(10, m.state);
        assertTrue(Main.paused);
        // The latch is used up: resuming from the menu does not pause again.
        Phone.tap(-6);
        Phone.frames(2);
        assertEquals(2, m.state);
        assertFalse(Main.paused);
    }

    @Test
    public void quittingAMatchGoesToTheMainMenuAndReleasesIt() {
        TennisCanvas m = Phone.singlesAtServe();
        Phone.tap(-7);
        Phone.frames(1);
        assertEquals(10, m.state);
        Phone.tap(-2);
        Phone.frames(1);
        Phone.tap(-5);
        Phone.frames(1);
        Phone.tap(-7);
        Phone.frames(1);
        assertEquals(5, Main.screenId);
        assertNull(Main.match);
        assertNull(Main.strings[2]);
    }

    @Test
    public void leavingDrillResultsGoesToTheRequestedDrillList() {
        Main.careerMode = false;
        DrivingMinigame drill = Phone.drill(2, 0);
        assertEquals(36, Main.screenId);
        // Left soft key: no tutorial, and later leave the results; # wins the drill at once.
        for (int i = 0; i < 400 && Main.screenId == 36; i++) {
            Phone.tap(i % 2 == 0 ? -6 : '#');
            Phone.frames(1);
        }
        assertEquals(29, Main.screenId);
        assertNull(Main.match);
    }

    @Test
    public void exitOnTheMainMenuEndsTheMidlet() {
        Main.setScreen(5);
        Phone.frames(1);
        for (int i = 0; i < 7 && Main.menuSelection != 6; i++) {
            Phone.tap(-1);
            Phone.frames(1);
        }
        assertFalse(Phone.destroyed());
        Phone.tap(-5);
        Phone.frames(1);
        assertTrue(Phone.destroyed());
    }

    @Test
    public void exitGameAsksFirstAndOnlyYesEndsTheMidlet() {
        TennisCanvas m = Phone.singlesAtServe();
        // Pause, up to the last row (Exit game), and confirm it: the game asks.
        int[] keys = { -7, -1, -5 };
        for (int i = 0; i < keys.length; i++) {
            Phone.tap(keys[i]);
            Phone.frames(1);
        }
        // No (left soft key) goes back to the pause menu, on Exit game, with the match kept.
        Phone.tap(-6);
        Phone.frames(1);
        assertFalse(Phone.destroyed());
        assertSame(m, Main.match);
        assertEquals(10, m.state);
        assertEquals(3, Main.menuSelection);
        // There the left soft key resumes play.
        Phone.tap(-6);
        Phone.frames(2);
        assertEquals(2, m.state);
        assertFalse(Main.paused);

        for (int i = 0; i < keys.length; i++) {
            Phone.tap(keys[i]);
            Phone.frames(1);
        }
        Phone.tap('5');
        Phone.frames(1);
        assertTrue(Phone.destroyed());
    }
}
