import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The tour bracket (screen 16) and the career hub (screen 23). */
public class TourTest {

    @Before
    public void startGame() throws Exception {
        Phone.game();
        Main.matchCount = 3;
        Main.matchOptions[3] = 0;
    }

    /** Ends the running match with these sets and confirms its stats screen. */
    private static void endMatch(int home, int away) {
        TennisCanvas m = Phone.untilServe(Main.match);
        m.setWins[0] = (byte) home;
        m.setWins[1] = (byte) away;
        m.state = 7;
        Phone.tap(-7);
        Phone.frames(1);
    }

    private static Field drillField(String name) throws Exception {
        Field field = DrivingMinigame.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Starts drill 3 (the footwork run) at level 1 and waits until its player can run. */
    private static void startRun() throws Exception {
        DrivingMinigame.savedStages[3] = 1;
        DrivingMinigame.selectMode((byte) 3);
        DrivingMinigame drill = new DrivingMinigame();
        drill.setStage((byte) 1);
        Main.startMatch(drill);
        Field state = drillField("state2");
        for (int i = 0; i < 200 && !(Main.screenId == 36 && state.getInt(drill) == 0 && Main.dialogDone); i++) {
            if (state.getInt(drill) == 2) {
                Phone.tap(-7);
            }
            Phone.frames(1);
        }
        assertEquals(0, state.getInt(drill));
    }

    /** How far the player runs to the right in two seconds. */
    private static int runDistance() {
        int x = TennisCanvas.homePlayer.posX;
        Phone.press('6');
        Phone.frames(24);
        Phone.release('6');
        return TennisCanvas.homePlayer.posX - x;
    }

    @Test
    public void aTourRoundWonAndOneLostUpdateTheBracketAndTheRound() {
        Main.careerMode = false;
        Main.homeCharacter = 4;
        Main.setScreen(16);
        Phone.frames(1);
        assertEquals(0, Main.tourRound);
        int slot = Main.homeSlot;
        assertEquals(4, Main.bracketPlayers[slot]);
        Phone.tap(-7);
        Phone.frames(1);
        assertEquals(30, Main.screenId);
        assertEquals(6, Main.gameMode);
        assertEquals(Main.bracketPlayers[slot ^ 1], Main.awayCharacter);

        endMatch(1, 0);
        assertEquals(16, Main.screenId);
        assertEquals(1, Main.tourRound);
        assertEquals(1, Main.bracketScores[0][slot]);
        assertEquals(0, Main.bracketScores[0][slot ^ 1]);
        // startRound played the other seven matches of the round: one winner in each pair.
        for (int s = 0; s < 16; s += 2) {
            assertEquals(1, Main.bracketScores[0][s] + Main.bracketScores[0][s + 1]);
        }
        Phone.frames(1);
        Phone.tap(-7);
        Phone.frames(1);
        assertEquals(30, Main.screenId);
        int pair = (slot >> 1 ^ 1) * 2;
        int winner = Main.bracketScores[0][pair] > 0 ? pair : pair + 1;
        assertEquals(Main.bracketPlayers[winner], Main.awayCharacter);

        endMatch(0, 1);
        assertEquals(16, Main.screenId);
        assertEquals(1, Main.tourRound);
        assertEquals(0, Main.bracketScores[1][slot >> 1]);
        assertEquals(1, Main.bracketScores[1][slot >> 1 ^ 1]);
        // Lost: the tour is over, and OK leaves it for the main menu.
        Phone.frames(1);
        Phone.tap(-7);
        Phone.frames(1);
        assertEquals(5, Main.screenId);
    }

    @Test
    public void aCareerDrillAppliesItsGainAndItsFitnessCost() throws Exception {
        Main.setScreen(23);
        Phone.frames(1);
        assertTrue(Main.careerMode);
        Main.skillLevels[3] = 1;
        Main.fitness = 1000;
        DrivingMinigame.savedStages[3] = 0;
        Phone.tap(-2);
        Phone.frames(1);
        Phone.tap(-5);
        Phone.frames(1);
        assertEquals(29, Main.screenId);
        for (int i = 0; i < 5 && Main.menuSelection != 3; i++) {
            Phone.tap(-2);
            Phone.frames(1);
        }
        Phone.tap(-5);
        Phone.frames(1);
        for (int i = 0; i < 60 && Main.screenId == 35; i++) {
            Phone.frames(1);
        }
        assertEquals(36, Main.screenId);
        assertEquals(3, DrivingMinigame.gameMode);
        // The drill ends (failed: a career drill trains all the same) on its results state.
        drillField("outcome").setInt(Main.match, 1);
        drillField("state2").setInt(Main.match, 3);
        Phone.frames(1);
        assertEquals(23, Main.screenId);
        // Drill 3 trains running; a level-0 drill raises it to 2 at most.
        assertEquals(2, Main.skillLevels[3]);
        assertEquals(750, Main.fitness);
        Main.applyTraining(3, 0);
        assertEquals(2, Main.skillLevels[3]);
    }

    @Test
    public void lowerFitnessSlowsTheRun() throws Exception {
        Main.careerMode = true;
        Main.fitness = 1000;
        startRun();
        int fresh = runDistance();
        Main.fitness = 0;
        startRun();
        int tired = runDistance();
        Main.setScreen(5);
        assertTrue(tired > 0 && tired < fresh);
    }
}
