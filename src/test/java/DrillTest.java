import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The drills played by keys: each drill's best score and the drill list that shows it, the Ring
 * Serve results on the screen and the level a win unlocks, and a fed ball that counts in the Oil
 * Drums and the Volley Zones.
 */
public class DrillTest {

    private byte[] stages;
    private int[] bests;

    @Before
    public void startGame() throws Exception {
        Phone.game();
        Main.careerMode = false;
        // selectMode reads the drill records from their store: every drill at level 1, no best yet.
        Main.syncRecord(false, 3);
        stages = DrivingMinigame.savedStages.clone();
        bests = DrivingMinigame.bestScores.clone();
        Arrays.fill(DrivingMinigame.savedStages, (byte) 0);
        Arrays.fill(DrivingMinigame.bestScores, 0);
        Main.syncRecord(true, 3);
    }

    @After
    public void leave() {
        Main.setScreen(5);
        System.arraycopy(stages, 0, DrivingMinigame.savedStages, 0, 5);
        System.arraycopy(bests, 0, DrivingMinigame.bestScores, 0, 5);
        Main.syncRecord(true, 3);
    }

    private static int field(DrivingMinigame drill, String name) throws Exception {
        Field f = DrivingMinigame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(drill);
    }

    /** Answers a level-1 drill's tutorial question with the left soft key (no tutorial); waits for play. */
    private static void skipTutorial(DrivingMinigame drill) throws Exception {
        for (int i = 0; i < 60 && (i < 10 || field(drill, "state2") != 0); i++) {
            if (i < 10) {
                Phone.tap(-6);
            }
            Phone.frames(1);
        }
        assertEquals(0, field(drill, "state2"));
    }

    /** Starts the drill at row of the drill list (screen 29) and skips its tutorial. */
    private static DrivingMinigame startFromList(int row) throws Exception {
        Phone.select(row);
        Phone.tap('5');
        for (int i = 0; i < 60 && Main.screenId != 36; i++) {
            Phone.frames(1);
        }
        DrivingMinigame drill = (DrivingMinigame) Main.match;
        skipTutorial(drill);
        return drill;
    }

    /** # wins the running drill; runs on to its results (state2 3). */
    private static void win(DrivingMinigame drill) throws Exception {
        for (int i = 0; i < 200 && field(drill, "state2") != 3; i++) {
            Phone.tap('#');
            Phone.frames(1);
        }
        assertEquals(3, field(drill, "state2"));
        Phone.frames(1);
    }

    /**
     * One frame of a player who walks back toward the middle (x 9085) while no ball is coming, and
     * aims at zone while going for a fed ball (the swing follows by itself). A walk key pressed in
     * the frame the player sets off is taken as the aim, so the aim is set again.
     */
    private static void playFrame(int zone) {
        Player2 p = TennisCanvas.homePlayer;
        int walk = p.phase == 6 && p.routeState == 0 && Math.abs(p.posX - 9085) > 400 ? p.posX > 9085 ? '4' : '6' : 0;
        if (walk != 0) {
            Phone.press(walk);
        } else if (p.phase == 6 && (p.routeState == 1 || p.routeState == 2) && p.targetZone != zone - '0') {
            Phone.tap(zone);
        }
        Phone.frames(1);
        if (walk != 0) {
            Phone.release(walk);
        }
    }

    private static int[] band(Image image, int y, int height) {
        int[] rgb = new int[176 * height];
        image.getRGB(rgb, 0, 176, 0, y, 176, height);
        return rgb;
    }

    /** White pixels of the next-level notice inside its box (10, 150, 157, 25) on the results. */
    private static int noticeText() {
        int[] box = band(Main.backBuffer, 150, 25);
        int white = 0;
        for (int i = 0; i < box.length; i++) {
            white += i % 176 >= 10 && i % 176 < 167 && box[i] == 0xFFFFFFFF ? 1 : 0;
        }
        return white;
    }

    /** The drill list's line under the menu (y 160..185) is text in its small font, on its background. */
    private static void assertBestLine(String text) {
        int[] shown = band(Main.backBuffer, 160, 26);
        Image expected = Image.createImage(176, 208);
        Graphics g = expected.getGraphics();
        g.setColor(shown[0]);
        g.fillRect(0, 0, 176, 208);
        Main.smallFont.selectPalette(0);
        Main.smallFont.drawString(g, text, 88, 172, 3);
        assertArrayEquals(text, band(expected, 160, 26), shown);
    }

    @Test
    public void eachDrillKeepsItsOwnBestAndTheDrillListShowsTheHighlightedDrills() throws Exception {
        // Training, from the main menu.
        Main.setScreen(5);
        Phone.frames(1);
        Phone.select(4);
        Phone.tap(-5);
        Phone.frames(1);
        assertEquals(29, Main.screenId);

        // Ring Serve: 5 held tosses, 1 strikes, until a serve goes through the ring; # then wins.
        DrivingMinigame drill = startFromList(0);
        for (int i = 0; i < 600 && DrivingMinigame.score == 0; i++) {
            if (field(drill, "state2") == 0 && TennisCanvas.homePlayer.phase == 1) {
                Phone.press('5');
            } else if (TennisCanvas.homePlayer.phase == 2) {
                Phone.tap('1');
            }
            Phone.frames(1);
            Phone.release('5');
        }
        assertTrue(DrivingMinigame.score > 0);
        win(drill);
        int serveTotal = DrivingMinigame.targetScore;
        // The left soft key leaves the results for the drill list, on the drill just played.
        Phone.tap(-6);
        Phone.frames(1);
        assertEquals(29, Main.screenId);

        // Oil Drums won at once: its total is its time bonus.
        drill = startFromList(1);
        win(drill);
        int drumsTotal = DrivingMinigame.targetScore;
        Phone.tap(-6);
        Phone.frames(2);

        assertEquals(serveTotal, DrivingMinigame.bestScores[0]);
        assertEquals(drumsTotal, DrivingMinigame.bestScores[1]);
        assertEquals(1, Main.menuSelection);
        assertBestLine(Main.strings[1][27] + " " + drumsTotal);
        Phone.select(0);
        assertBestLine(Main.strings[1][27] + " " + serveTotal);
    }

    @Test
    public void theRingServeResultsShowTheTotalAboveTheNoticeBoxAndTheNoticeInIt() throws Exception {
        DrivingMinigame drill = Phone.drill(0, 0);
        skipTutorial(drill);
        win(drill);
        // The total counts up to its value.
        Phone.frames(20);
        int[] screen = band(Main.backBuffer, 0, 208);
        // Bands of rows with yellow value text (anti-aliased on the tables' grey: red, hardly blue):
        // score, average speed, speed bonus and total; the total is not under the box at y 150.
        int bands = 0;
        int lastRow = -2;
        for (int y = 0; y < 208; y++) {
            for (int x = 0; x < 176; x++) {
                int c = screen[y * 176 + x];
                if ((c >> 16 & 0xFF) >= 0xA0 && (c & 0xFF) < 0x40) {
                    bands += lastRow == y - 1 ? 0 : 1;
                    lastRow = y;
                    break;
                }
            }
        }
        assertEquals(4, bands);
        assertTrue(lastRow < 150);
        assertTrue(noticeText() > 20);
        // Leaving the results unlocks level 2. A replay of level 1 then wins no notice and no
        // further level.
        Phone.tap(-6);
        Phone.frames(1);
        assertEquals(1, DrivingMinigame.savedStages[0]);
        drill = Phone.drill(0, 0);
        skipTutorial(drill);
        win(drill);
        Phone.frames(20);
        assertEquals(0, noticeText());
        Phone.tap(-6);
        Phone.frames(1);
        assertEquals(1, DrivingMinigame.savedStages[0]);
    }

    @Test
    public void aFedBallHitStopsAnOilDrumAndScoresInTheLitVolleyZone() throws Exception {
        // Oil Drums level 4 starts a drum in each lane; a straight shot (5) meets the middle one.
        DrivingMinigame.savedStages[1] = 3;
        Main.syncRecord(true, 3);
        DrivingMinigame drill = Phone.drill(1, 3);
        skipTutorial(drill);
        int drums = field(drill, "drumsLeft");
        int fastHit = 0;
        for (int i = 0; i < 900 && field(drill, "drumsLeft") == drums && field(drill, "outcome") == -1; i++) {
            int score = DrivingMinigame.score;
            int hits = field(drill, "hitCount");
            playFrame('5');
            fastHit = field(drill, "hitCount") > hits ? DrivingMinigame.score - score : fastHit;
        }
        assertEquals(drums - 1, field(drill, "drumsLeft"));
        assertEquals(-1, field(drill, "outcome"));
        // A hit at 18500 or more (the one that hitCount counts) scores the drum's points and the
        // bonus that its text shows; a slower hit before it scores the points alone.
        assertEquals(field(drill, "hitScore") + field(drill, "bonusExtra"), fastHit);

        // Volley Zones level 1: the first lit zone lies far left (1); a volley into it scores and
        // lights the next zone.
        Main.setScreen(5);
        drill = Phone.drill(4, 0);
        skipTutorial(drill);
        assertEquals(0, field(drill, "checkpointIndex"));
        for (int i = 0; i < 600 && DrivingMinigame.score == 0 && field(drill, "outcome") == -1; i++) {
            playFrame('1');
        }
        assertTrue(DrivingMinigame.score > 0);
        assertEquals(1, field(drill, "checkpointIndex"));
    }
}
