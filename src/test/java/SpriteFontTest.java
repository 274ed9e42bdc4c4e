import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text of SpriteFont, on the fonts the game loads.
 */
public class SpriteFontTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.game();
    }

    private static Image blank() {
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        return image;
    }

    /** {left, top, right, bottom} of the pixels that are not black, or left -1 for none. */
    private static int[] inked(Image image) {
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        int[] box = { -1, -1, -1, -1 };
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0) {
                int x = i % 176;
                int y = i / 176;
                box[0] = box[0] < 0 ? x : Math.min(box[0], x);
                box[1] = box[1] < 0 ? y : box[1];
                box[2] = Math.max(box[2], x);
                box[3] = y;
            }
        }
        return box;
    }

    /** A block of n lines is n * lineHeight() tall and centred on y with VCENTER, as message boxes are. */
    @Test
    public void blockHeightIsLinesTimesLineHeight() {
        SpriteFont font = Main.smallFont;
        String text = "ONE\nTWO\nTHREE";
        int height = Main.countLines(text) * font.lineHeight();
        Image image = blank();
        font.drawWrapped(image.getGraphics(), text, 88, 100, Graphics.HCENTER | Graphics.VCENTER);
        int[] box = inked(image);
        assertTrue(box[1] >= 100 - height / 2);
        assertTrue(box[3] < 100 - height / 2 + height);
        assertTrue(box[3] - box[1] > 2 * font.lineHeight());
        assertTrue(Math.abs(box[0] + box[2] - 2 * 88) <= 4);
    }
}
