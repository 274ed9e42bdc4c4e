import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The start: main menu, match setup, drill list, options, pause menu and records. */
public class MenuTest {

    @Before
    public void startGame() throws Exception {
        Phone.game();
        Main.careerMode = false;
        Main.matchCount = 3;
    }

    /** Chooses row of the main menu with FIRE and enters the screen it opens. */
    private static void fromMainMenu(int row) {
        Main.setScreen(5);
        Phone.frames(1);
        Phone.select(row);
        Phone.tap(-5);
        Phone.frames(2);
    }

    private static int pointsPlayed(TennisCanvas m) throws Exception {
        byte[][][] history = (byte[][][]) Phone.field(m, "rallyHistory");
        int points = 0;
        for (int set = 0; set < history.length; set++) {
            for (int game = 0; game < history[set].length; game++) {
                points += history[set][game][0] + history[set][game][1];
            }
        }
        return points;
    }

    @Test
    public void aMatchStartedFromTheMainMenuIsPlayedUntilAPointIsScored() throws Exception {
        fromMainMenu(0);
        assertEquals(10, Main.screenId);
        // The setup opens on its Start row.
        Phone.tap(-5);
        Phone.frames(1);
        assertEquals(30, Main.screenId);
        assertEquals(4, Main.gameMode);
        assertEquals(-1, Main.homePartnerCharacter);
        TennisCanvas m = Main.match;
        Phone.untilServe(m);
        for (int i = 0; i < 600 && pointsPlayed(m) == 0; i++) {
            Phone.press('5');
            Phone.frames(1);
            Phone.release('5');
            Phone.frames(1);
        }
        assertEquals(1, pointsPlayed(m));
    }

    @Test
    public void theDoublesSetupStartsAFourPlayerMatchOnTheCourtChosen() throws Exception {
        fromMainMenu(1);
        Phone.tap(-7);
        Phone.frames(1);
        int court = Main.match.courtType;
        int partner = Main.homePartnerCharacter;
        assertTrue(partner >= 0 && Main.awayPartnerCharacter >= 0);

        fromMainMenu(1);
        Phone.select(4);
        Phone.tap(-4);
        Phone.frames(1);
        Phone.select(1);
        Phone.tap(-3);
        Phone.frames(1);
        // The right soft key on a value row starts the match too.
        Phone.tap(-7);
        Phone.frames(1);
        assertEquals(30, Main.screenId);
        assertEquals(5, Main.gameMode);
        assertEquals(1, Main.matchOptions[0]);
        assertEquals((court + 1) % 3, Main.match.courtType);
        assertEquals((partner + 9) % 10, Main.homePartnerCharacter);
        // Watched to its end, the intro shows each home player's own card.
        TennisCanvas m = Main.match;
        for (int i = 0; i < 600 && !(m.state == 1 && ((Player2) Phone.field(m, "awayPlayer")).animator.frame > 139); i++) {
            Phone.frames(1);
        }
        int[][] cards = new int[2][125 * 45];
        ((Image) Phone.field(m, "nameBarImage")).getRGB(cards[0], 0, 125, 0, 0, 125, 45);
        ((Image) Phone.field(m, "scoreBarImage2")).getRGB(cards[1], 0, 125, 0, 0, 125, 45);
        assertFalse(Arrays.equals(cards[0], cards[1]));
    }

    @Test
    public void theDrillListStartsTheChosenDrillAtTheHighestLevelUnlocked() {
        DrivingMinigame.savedStages[2] = 2;
        Main.syncRecord(true, 3);
        fromMainMenu(4);
        assertEquals(29, Main.screenId);
        Phone.select(2);
        Phone.tap('5');
        Phone.frames(1);
        assertEquals(35, Main.screenId);
        assertTrue(Main.match instanceof DrivingMinigame);
        assertEquals(2, DrivingMinigame.gameMode);
        assertEquals(2, DrivingMinigame.currentLevel);
        for (int i = 0; i < 40 && Main.screenId == 35; i++) {
            Phone.frames(1);
        }
        assertEquals(36, Main.screenId);
    }

    @Test
    public void aDrillsPauseMenuShowsItsSoftKeys() throws Exception {
        Main.setScreen(5);
        Phone.drill(0, 0);
        Phone.frames(12);
        Phone.tap(-6);
        Phone.frames(26);
        Phone.tap(-7);
        Phone.frames(2);
        Field left = Main.class.getDeclaredField("leftCommand");
        Field right = Main.class.getDeclaredField("rightCommand");
        left.setAccessible(true);
        right.setAccessible(true);
        assertEquals(Main.strings[0][2], ((javax.microedition.lcdui.Command) left.get(null)).getLabel());
        assertEquals(Main.strings[0][3], ((javax.microedition.lcdui.Command) right.get(null)).getLabel());
        Main.setScreen(5);
    }

    @Test
    public void thePauseMenuOptionsToggleTheSoundShowHelpAndGoBackToPlay() {
        fromMainMenu(0);
        Phone.tap(-5);
        Phone.frames(1);
        TennisCanvas m = Main.match;
        Phone.untilServe(m);
        Phone.tap(-7);
        Phone.frames(1);
        assertEquals(10, m.state);
        assertEquals(4, Main.menuLabels.length);

        Phone.select(2);
        Phone.tap(-5);
        Phone.frames(1);
        assertEquals(2, Main.menuLabels.length);
        int sound = Main.optionValues[0];
        Phone.tap(-5);
        Phone.frames(1);
        assertEquals(1 - sound, Main.optionValues[0]);
        // Help has the keys while it shows: FIRE turns its page and leaves the sound alone.
        Phone.select(1);
        Phone.tap(-5);
        Phone.frames(1);
        Phone.tap(-5);
        Phone.frames(1);
        Phone.tap(-6);
        Phone.frames(1);
        assertEquals(0, Main.menuSelection);
        Phone.tap(-5);
        Phone.frames(1);
        assertEquals(sound, Main.optionValues[0]);
        // OK on the sound row goes back to the pause menu, whose first row resumes.
        Phone.tap(-7);
        Phone.frames(1);
        assertEquals(4, Main.menuLabels.length);
        Phone.tap(-5);
        Phone.frames(1);
        assertEquals(2, m.state);
        assertFalse(Main.paused);
        assertNull(Main.menuLabels);
    }

    @Test
    public void theHomePartnerRunsToABallComingToItsHalf() throws Exception {
        fromMainMenu(1);
        Phone.tap(-7);
        Phone.frames(1);
        TennisCanvas m = Phone.untilServe(Main.match);
        Player2 partner = (Player2) Phone.field(m, "partnerA");
        int gapBefore = -1;
        int ran = 0;
        // 5 serves and swings. While the ball comes to the home side (readyStrikeOnOut) and the
        // partner is to take it, the gap is its distance from where the ball crosses its line,
        // until it swings.
        for (int i = 0; i < 6000 && ran < 800; i++) {
            if (i % 2 == 0) {
                Phone.press('5');
            } else {
                Phone.release('5');
            }
            Phone.frames(1);
            if (m.pointFlags != 0 || partner.phase != 6 || partner.routeState != 0 || !partner.chasing
                    || !Phone.field(m, "readyStrikeOnOut").equals(Boolean.valueOf(TennisCanvas.homePlayer.isHomeSide))) {
                gapBefore = -1;
                continue;
            }
            int gap = Math.abs(partner.posX - TennisCanvas.ball.interpolateOrbit(partner.posZ));
            if (gapBefore < 0) {
                gapBefore = gap;
                // The AI sets off once reactionMillis milliseconds have passed on the wall clock.
                if (gap >= 800) {
                    Thread.sleep(Player2.reactionMillis[Main.matchOptions[1]] + 20);
                }
            }
            ran = gapBefore - gap;
        }
        assertTrue(ran >= 800);
    }

    @Test
    public void recordsAreKeptAcrossARestart() throws Exception {
        // Leaving the options saves them.
        Main.setScreen(12);
        Phone.frames(1);
        Phone.select(1);
        int units = 1 - Main.optionValues[4];
        Phone.tap(-4);
        Phone.frames(1);
        Phone.tap(-6);
        Phone.frames(1);
        assertEquals(5, Main.screenId);
        // A drill won (#) unlocks its next level, saved when its results are left.
        Phone.drill(2, 0);
        for (int i = 0; i < 400 && Main.screenId == 36; i++) {
            Phone.tap(i % 2 == 0 ? -6 : '#');
            Phone.frames(1);
        }
        int levels = DrivingMinigame.savedStages[2];
        assertTrue(levels > 0);
        // The system ends the game, which saves the career, and starts it anew.
        Main.fitness = 420;
        Object midlet = Mobile3DevMIDlet.instance;
        Phone.destroyApp();
        // Statics outlive a MIDlet here: loading the records is what brings the values back.
        Main.optionValues[4] = 1 - units;
        DrivingMinigame.savedStages[2] = 0;
        Main.fitness = 0;
        Phone.game();
        assertNotSame(midlet, Mobile3DevMIDlet.instance);
        assertEquals(units, Main.optionValues[4]);
        assertEquals(levels, DrivingMinigame.savedStages[2]);
        assertEquals(420, Main.fitness);
    }
}
