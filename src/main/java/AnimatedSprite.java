import javax.microedition.lcdui.Graphics;

/**
 * A play head on one animation of a SpriteFont. loops 0 plays forever, -1 plays once and then
 * ends (drawAndStep returns -1 and ended is set), -2 plays once and holds the last frame (stopped
 * is set) and n > 0 plays n times and then ends. A null source draws nothing.
 */
public class AnimatedSprite
{
    public SpriteFont source;
    public int animation;
    /**
     * The next frame to draw, so frame - 1 is the one drawn last while running. A held or ended
     * animation keeps its last frame here.
     */
    public int frame;
    /**
     * The frame drawn by the last drawAndStep.
     */
    public int drawnFrame;
    private int loops;
    private int tick;
    public boolean ended;
    /**
     * Set once the animation no longer advances: held by -2, or ended.
     */
    public boolean stopped;
    /**
     * Draws still draw but do not advance, until a new animation is set: TennisCanvas freezes every
     * player in startMatch, then startIntro sets the intro animations, which must play.
     */
    public boolean frozen;
    /**
     * Ticks per frame that replace the sheet's for frames below its length, or null. Set and
     * cleared by the caller; a new animation keeps it.
     */
    public int[] frames;
    /**
     * An animation to switch to at the next drawAndStep, keeping frame and tick; -1 for none.
     */
    public int nextAnimation = -1;

    public AnimatedSprite(SpriteFont source, int animation, int loops) {
        setAnimation(source, animation, loops);
    }

    /**
     * Starts animation of source from frame 0, not frozen.
     */
    public void setAnimation(SpriteFont source, int animation, int loops) {
        this.source = source;
        this.animation = animation;
        this.loops = loops;
        frame = 0;
        tick = 0;
        ended = false;
        stopped = false;
        frozen = false;
        nextAnimation = -1;
    }

    /**
     * n plays from now on, the current one counted, then the animation ends.
     */
    public void setLoops(int n) {
        loops = n;
    }

    public void setFrame(int f) {
        frame = f;
        tick = 0;
        ended = false;
        stopped = false;
    }

    /**
     * -1 once the animation has ended, else the next frame to draw.
     */
    public int getFrame() {
        return ended ? -1 : frame;
    }

    /**
     * Ticks of frames 0 to k of the animation, the frames override counted; -1 means all.
     */
    public int frameLength(int k) {
        if (k < 0) {
            k = source.countFrames(animation) - 1;
        }
        int length = 0;
        for (int i = 0; i <= k; i++) {
            length += ticks(i);
        }
        return length;
    }

    private int ticks(int i) {
        if (frames != null && i < frames.length) {
            return frames[i];
        }
        return source.ticks[animation];
    }

    public int drawAndStep(int x, int y, int flags, int dx, int dy) {
        return drawAndStep(x, y, flags, dx, dy, true);
    }

    /**
     * Draws the frame to Main.graphics (only if visible) with its point at (x, y), then advances
     * one tick unless frozen or stopped. Returns the frame drawn, or -1 once the animation has
     * ended, starting with the call that draws its last frame.
     */
    public int drawAndStep(int x, int y, int flags, int dx, int dy, boolean visible) {
        if (source == null || ended) {
            return -1;
        }
        if (nextAnimation != -1) {
            animation = nextAnimation;
            nextAnimation = -1;
        }
        int count = source.countFrames(animation);
        drawnFrame = frame;
        if (visible) {
            source.drawFrame(Main.graphics, animation, frame, x, y, flags, dx, dy);
        }
        if (frozen || stopped) {
            return drawnFrame;
        }
        if (++tick >= ticks(frame)) {
            tick = 0;
            if (++frame >= count) {
                if (loops == 0) {
                    frame = 0;
                } else if (loops > 1) {
                    loops--;
                    frame = 0;
                } else {
                    frame = count - 1;
                    stopped = true;
                    if (loops != -2) {
                        ended = true;
                        return -1;
                    }
                }
            }
        }
        return drawnFrame;
    }

    /**
     * Draws the frame to g without advancing, e.g. to bake a held frame into the court image.
     */
    public void drawTo(Graphics g, int x, int y, int flags, int dx, int dy) {
        if (source != null && !ended) {
            source.drawFrame(g, animation, frame, x, y, flags, dx, dy);
        }
    }
}
