import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet that may also be a font. A sheet has elements (boxes drawn at an offset from the
 * point given), animations (a list of elements, one per frame, and the ticks each frame lasts)
 * and palettes of ARGB colours, of which one is current. A font sheet draws text with a lcdui
 * Font in entry 0 of the current palette: palette 0 is the normal colour and 1 the highlight; its
 * box, if any, is the glyph cell that tables are laid out by.
 * <p>
 * load reads a sheet as text, one item a line, '#' starting a comment:
 * <pre>
 * box W H OX OY INK       element (in order from 0): a W x H box drawn at (x+OX, y+OY) in entry INK
 * line X1 Y1 X2 Y2 INK    adds to the last element a line from (x+X1, y+Y1) to (x+X2, y+Y2)
 * anim E F T [xN]         animation (in order from 0): F frames of element E, T ticks each; xN
 *                         repeats the line N times
 * frames T E0 E1 ...      animation whose frame i draws element Ei, T ticks each
 * palette ARGB ARGB ...   palette (in order from 0), hex; palette 0 is current after load
 * font FACE STYLE SIZE G  system|mono|proportional, plain|bold, small|medium|large, G pixels
 *                         between lines
 * </pre>
 */
public class SpriteFont
{
    /** w, h, ox, oy and ink of each element's box, then x1, y1, x2, y2 and ink of each line. */
    int[][] boxes;
    /** The element of each frame of each animation. */
    int[][] animations;
    /** Ticks per frame of each animation. */
    int[] ticks;
    int[][] palettes;
    int palette;
    Font font;
    int lineGap;

    public static int getVersion() {
        return 2;
    }

    public void load(byte[] data, int offset) {
        Vector boxList = new Vector();
        Vector frameList = new Vector();
        Vector tickList = new Vector();
        Vector paletteList = new Vector();
        font = null;
        String text = new String(data, offset, data.length - offset);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            if (line.indexOf('#') >= 0) {
                line = line.substring(0, line.indexOf('#'));
            }
            String[] words = split(line);
            if (words.length == 0) {
                continue;
            }
            String key = words[0];
            if (key.equals("box")) {
                boxList.addElement(numbers(words, 1, 10));
            } else if (key.equals("line")) {
                int[] box = (int[]) boxList.lastElement();
                int[] longer = new int[box.length + 5];
                System.arraycopy(box, 0, longer, 0, box.length);
                System.arraycopy(numbers(words, 1, 10), 0, longer, box.length, 5);
                boxList.setElementAt(longer, boxList.size() - 1);
            } else if (key.equals("anim")) {
                int repeat = 1;
                if (words.length > 4) {
                    repeat = Integer.parseInt(words[4].substring(1));
                }
                for (int i = 0; i < repeat; i++) {
                    int[] elements = new int[Integer.parseInt(words[2])];
                    for (int j = 0; j < elements.length; j++) {
                        elements[j] = Integer.parseInt(words[1]);
                    }
                    frameList.addElement(elements);
                    tickList.addElement(words[3]);
                }
            } else if (key.equals("frames")) {
                frameList.addElement(numbers(words, 2, 10));
                tickList.addElement(words[1]);
            } else if (key.equals("palette")) {
                paletteList.addElement(numbers(words, 1, 16));
            } else if (key.equals("font")) {
                int face = Font.FACE_SYSTEM;
                if (words[1].equals("mono")) {
                    face = Font.FACE_MONOSPACE;
                } else if (words[1].equals("proportional")) {
                    face = Font.FACE_PROPORTIONAL;
                }
                int size = Font.SIZE_MEDIUM;
                if (words[3].equals("small")) {
                    size = Font.SIZE_SMALL;
                } else if (words[3].equals("large")) {
                    size = Font.SIZE_LARGE;
                }
                font = Font.getFont(face, words[2].equals("bold") ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size);
                lineGap = Integer.parseInt(words[4]);
            }
        }
        boxes = new int[boxList.size()][];
        boxList.copyInto(boxes);
        animations = new int[frameList.size()][];
        frameList.copyInto(animations);
        ticks = new int[tickList.size()];
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = Integer.parseInt((String) tickList.elementAt(i));
        }
        palettes = new int[paletteList.size()][];
        paletteList.copyInto(palettes);
        palette = 0;
    }

    /**
     * The words of a line, split at spaces, tabs and '\r'.
     */
    private static String[] split(String line) {
        Vector words = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            boolean space = i == line.length() || line.charAt(i) <= ' ';
            if (space && start >= 0) {
                words.addElement(line.substring(start, i));
                start = -1;
            } else if (!space && start < 0) {
                start = i;
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    /**
     * words[from..] as numbers; hex ones are read as 32 bits, so FF000000 is negative.
     */
    private static int[] numbers(String[] words, int from, int radix) {
        int[] result = new int[words.length - from];
        for (int i = 0; i < result.length; i++) {
            result[i] = (int) Long.parseLong(words[from + i], radix);
        }
        return result;
    }

    /**
     * Draws frame frame of animation anim with its point at (x, y). flags, dx and dy are always
     * 0 and are not used.
     */
    public void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
        drawModule(g, animations[anim][frame], x, y, flags, dx, dy);
    }

    /**
     * Draws element element with its point at (x, y): with no art, a box of its size in its
     * palette colour, and its lines (court lines, the net).
     */
    public void drawModule(Graphics g, int element, int x, int y, int flags, int dx, int dy) {
        int[] box = boxes[element];
        int color = g.getColor();
        g.setColor(palettes[palette][box[4]]);
        g.fillRect(x + box[2], y + box[3], box[0], box[1]);
        for (int i = 5; i < box.length; i += 5) {
            g.setColor(palettes[palette][box[i + 4]]);
            g.drawLine(x + box[i], y + box[i + 1], x + box[i + 2], y + box[i + 3]);
        }
        g.setColor(color);
    }

    /**
     * Ticks from the start of anim to the end of frame lastFrame; -1 means the whole animation.
     */
    public int length(int anim, int lastFrame) {
        if (lastFrame < 0) {
            lastFrame = animations[anim].length - 1;
        }
        return (lastFrame + 1) * ticks[anim];
    }

    /**
     * The number of frames of anim.
     */
    public int countFrames(int anim) {
        return animations[anim].length;
    }

    /**
     * The height of an element; a font sheet gives its glyph cell as a box, element 0.
     */
    public int elementHeight(int element) {
        return boxes[element][1];
    }

    /**
     * The current palette, used by every later draw from this sheet.
     */
    public void selectPalette(int p) {
        palette = p;
    }

    /**
     * Keeps the palettes already set; new slots start as copies of palette 0.
     */
    public void setPaletteCount(int n) {
        int[][] old = palettes;
        palettes = new int[n][];
        for (int i = 0; i < n; i++) {
            palettes[i] = i < old.length ? old[i] : copy(old[0]);
        }
    }

    /**
     * Stores a copy of argb in slot (-1 is the current palette), since the source may be a shared
     * scratch buffer. The last argument is always null.
     */
    public void setPalette(int[] argb, int slot, Object unused) {
        palettes[slot < 0 ? palette : slot] = copy(argb);
    }

    private static int[] copy(int[] argb) {
        int[] copy = new int[argb.length];
        System.arraycopy(argb, 0, copy, 0, argb.length);
        return copy;
    }

    /**
     * The palette in slot (-1 is the current one) itself, so writes to it show in later draws.
     */
    public int[] getPalette(int slot) {
        return palettes[slot < 0 ? palette : slot];
    }

    /**
     * Draws one line with a MIDP anchor, VCENTER included; missing bits mean TOP and LEFT.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        int color = g.getColor();
        Font old = g.getFont();
        g.setColor(palettes[palette][0]);
        g.setFont(font);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.setFont(old);
    }

    /**
     * Draws the lines of s (split at '\n') as a block lineHeight() per line. The vertical anchor
     * places the whole block; each line is placed across on its own.
     */
    public void drawWrapped(Graphics g, String s, int x, int y, int anchor) {
        int lines = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * lineHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * lineHeight();
        }
        int start = 0;
        for (int i = 0; i < lines; i++) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            drawString(g, s.substring(start, end), x, y + i * lineHeight(), anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT));
            start = end + 1;
        }
    }

    /**
     * The width of the widest line of s as drawn; 0 for "".
     */
    public int stringWidth(String s) {
        int width = 0;
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            width = Math.max(width, font.substringWidth(s, start, end - start));
            start = end + 1;
        }
        return width;
    }

    public int lineHeight() {
        return font.getHeight() + lineGap;
    }
}
