import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's data: the packs a match and every drill level load, and the texts the code reads.
 */
public class GameDataTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.game();
    }

    /** Runs m's loader as the game does and returns how many calls it took to give -1. */
    private static int load(TennisCanvas m) {
        Main.startMatch(m);
        int calls = 1;
        while (m.loadStep() != -1) {
            assertTrue("loading does not end", ++calls <= 60);
        }
        return calls;
    }

    private static TennisCanvas match(boolean doubles) {
        Main.careerMode = false;
        Main.gameMode = doubles ? 5 : 4;
        Main.matchOptions[0] = doubles ? 1 : 0;
        Main.homeCharacter = 0;
        Main.awayCharacter = 1;
        Main.homePartnerCharacter = doubles ? 2 : -1;
        Main.awayPartnerCharacter = doubles ? 3 : -1;
        TennisCanvas m = new TennisCanvas();
        m.courtType = doubles ? 2 : 1;
        return m;
    }

    @Test
    public void aSinglesMatchLoadsToTheEnd() {
        // The first matches offer the tutorial.
        Main.matchCount = 0;
        assertEquals(44, load(match(false)));
        Main.setScreen(5);
    }

    @Test
    public void aDoublesMatchLoadsToTheEnd() {
        Main.matchCount = 3;
        assertEquals(44, load(match(true)));
        Main.setScreen(5);
    }

    @Test
    public void everyLevelOfEveryDrillLoads() {
        Main.careerMode = false;
        for (int mode = 0; mode < 5; mode++) {
            for (int level = 0; level < 5; level++) {
                DrivingMinigame.selectMode((byte) mode);
                DrivingMinigame.unlockedStage = 4;
                DrivingMinigame drill = new DrivingMinigame();
                drill.setStage((byte) level);
                assertEquals("drill " + mode + " level " + level, 23, load(drill));
                assertEquals(level, DrivingMinigame.currentLevel);
                drill.reloadSettings();
                Main.setScreen(29);
            }
        }
    }

    @Test
    public void aDrillLoadsAfterAMatchHasBeenLeft() {
        // The match drops the palettes while it loads; leaving it must bring them back.
        Main.matchCount = 3;
        load(match(false));
        Main.setScreen(5);
        DrivingMinigame.selectMode((byte) 1);
        DrivingMinigame drill = new DrivingMinigame();
        drill.setStage((byte) 0);
        assertEquals(23, load(drill));
        drill.reloadSettings();
        Main.setScreen(29);
    }

    private static String[] group(int group, String pack, int entry) {
        Main.openResource(pack, false);
        Main.loadStrings(group, Main.readResource(entry, false, null), Main.readResource(entry + 1, false, null));
        Main.closeResource();
        return Main.strings[group];
    }

    private static void assertTexts(String[] table, int group, int[] ranges) {
        for (int r = 0; r < ranges.length; r += 2) {
            for (int i = ranges[r]; i <= ranges[r + 1]; i++) {
                assertTrue("strings[" + group + "][" + i + "]", i < table.length && table[i] != null && table[i].length() > 0);
            }
        }
    }

    @Test
    public void everyTextTheCodeReadsExists() {
        assertTexts(Main.strings[0], 0, new int[] { 1, 6, 8, 12, 14, 20, 22, 23, 25, 26 });
        assertTexts(Main.strings[1], 1, new int[] { 2, 31, 40, 47 });
        assertTexts(group(2, "/d1", 3), 2, new int[] { 1, 23, 25, 29, 31, 36, 38, 41, 43, 55, 57, 62 });
        // Drill names and messages, then the tutorial pages of the five drills (from 39, 44, 48,
        // 52 and 57).
        assertTexts(group(3, "/s6", 1), 3, new int[] { 1, 1, 6, 19, 21, 23, 25, 26, 28, 28, 31, 35, 37, 37, 39, 60 });
        // Dialog texts break their lines where they are written with \n.
        assertEquals(3, Main.countLines(Main.strings[2][44]));
        String[] court = group(4, "/d1", 1);
        for (int i = 0; i <= 6; i++) {
            int loss = Integer.parseInt(court[i]);
            // A percentage lost at a bounce; 0 would read as "not loaded" for courts 0 to 2.
            assertTrue("court value " + i, loss > 0 && loss < 85);
        }
        Main.freeStringTable(4);
    }

    @Test
    public void theResultWordsKeepThePrefixesTheScoreCallsMatch() {
        String[] words = Main.strings[0];
        assertTrue((words[15] + " " + words[12]).startsWith("GAME"));
        assertTrue((words[16] + " " + words[11]).startsWith("SET"));
        assertTrue((words[17] + " " + words[12]).startsWith("MATCH 1P"));
        assertTrue((words[17] + " " + words[11]).startsWith("MATCH COM"));
    }
}
