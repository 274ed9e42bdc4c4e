import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loop modes of AnimatedSprite and how their ends show, on a sheet loaded as the game loads
 * one; drawAndStep draws to the game's own screen Graphics.
 */
public class AnimatedSpriteTest {

    private static SpriteFont sheet;

    @BeforeClass
    public static void start() throws Exception {
        Phone.game();
        sheet = new SpriteFont();
        sheet.load("box 2 2 0 0 0\nanim 0 3 1  # three frames of one tick\npalette FFFFFFFF\n".getBytes(), 0);
    }

    private static String play(AnimatedSprite sprite, int draws) {
        StringBuffer drawn = new StringBuffer();
        for (int i = 0; i < draws; i++) {
            drawn.append(sprite.drawAndStep(10, 10, 0, 0, 0)).append(' ');
        }
        return drawn.toString().trim();
    }

    @Test
    public void loopsZeroForeverAndCountedLoopsEnd() {
        assertEquals("0 1 2 0 1 2 0", play(new AnimatedSprite(sheet, 0, 0), 7));
        AnimatedSprite twice = new AnimatedSprite(sheet, 0, 2);
        assertEquals("0 1 2 0 1 -1 -1", play(twice, 7));
        assertTrue(twice.ended);
        // TC: a two-play run cut to one by setLoops(1)
        AnimatedSprite cut = new AnimatedSprite(sheet, 0, 2);
        cut.setLoops(1);
        assertEquals("0 1 -1", play(cut, 3));
    }

    @Test
    public void onceEndsOnTheCallThatDrawsTheLastFrame() {
        AnimatedSprite once = new AnimatedSprite(sheet, 0, -1);
        assertEquals("0 1", play(once, 2));
        assertEquals(2, once.getFrame());
        assertEquals(-1, once.drawAndStep(10, 10, 0, 0, 0));
        assertTrue(once.ended);
        assertTrue(once.stopped);
        assertEquals(-1, once.getFrame());
        once.setFrame(0);
        assertEquals("0 1 -1", play(once, 3));
    }

    /** Frozen draws hold the frame; a new animation plays (TC's intro starts on frozen players). */
    @Test
    public void frozenDrawsWithoutAdvancingUntilANewAnimation() {
        AnimatedSprite sprite = new AnimatedSprite(sheet, 0, -1);
        play(sprite, 1);
        sprite.frozen = true;
        assertEquals("1 1 1", play(sprite, 3));
        sprite.frozen = false;
        assertEquals("1 -1", play(sprite, 2));
        sprite.frozen = true;
        sprite.setAnimation(sheet, 0, -2);
        assertEquals("0 1 2 2", play(sprite, 4));
        assertTrue(sprite.stopped);
    }

    @Test
    public void frameTicksOverrideHoldsFrames() {
        AnimatedSprite sprite = new AnimatedSprite(sheet, 0, -1);
        sprite.frames = new int[] { 3, 2 };
        assertEquals(6, sprite.frameLength(-1));
        assertEquals(3, sprite.frameLength(0));
        assertEquals("0 0 0 1 1 -1", play(sprite, 6));
    }

    /** The away intro holds its last frame, and frame 139 (which starts the home intro) comes once. */
    @Test
    public void holdKeepsTheLastFrameOfTheAwayIntro() {
        Main.openResource("/s1", false);
        SpriteFont intro = new SpriteFont();
        intro.load(Main.readResource(8, false, null), 0);
        Main.closeResource();
        AnimatedSprite away = new AnimatedSprite(intro, 1, -2);
        int last = intro.countFrom(1) - 1;
        int at139 = 0;
        for (int i = 0; i < 300; i++) {
            if (away.frame == 139) {
                at139++;
            }
            assertEquals(Math.min(i, last), away.drawAndStep(0, 0, 0, 0, 0));
        }
        assertEquals(1, at139);
        assertTrue(away.stopped);
        assertFalse(away.ended);
        assertEquals(last, away.frame);
    }
}
