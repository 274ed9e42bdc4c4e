import static org.junit.Assert.assertEquals;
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
        // A two-play run cut to one by setLoops(1), as TennisCanvas cuts a ball boy's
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

    /** Frozen draws hold the frame; a new animation plays (TennisCanvas's intro starts on frozen players). */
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
}
