import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Palettes and text of SpriteFont, on the sheets and fonts the game loads.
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

    /** The court colour written into the ball boys' live palette shows; setPalette keeps a copy. */
    @Test
    public void palettesAreCopiedInAndLiveOut() {
        Main.openResource("/s0", false);
        SpriteFont boys = new SpriteFont();
        boys.load(Main.readResource(0, false, null), 0);
        Main.closeResource();
        boys.getPalette(-1)[10] = 0xFF39596B;
        Image image = blank();
        boys.drawFrame(image.getGraphics(), 0, 0, 50, 100, 0, 0, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 48, 90, 1, 1);
        assertEquals(0x39596B, pixel[0] & 0xFFFFFF);

        boys.setPaletteCount(2);
        int[] partner = { 0xFF123456, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFF654321 };
        boys.setPalette(partner, 1, null);
        partner[10] = 0;
        boys.setPaletteCount(4);
        assertEquals(0xFF654321, boys.getPalette(1)[10]);
        assertEquals(0xFF39596B, boys.getPalette(0)[10]);
        boys.selectPalette(1);
        assertEquals(0xFF654321, boys.getPalette(-1)[10]);
    }

    /** A centred line is as wide as stringWidth says, and VCENTER is taken. */
    @Test
    public void textIsAsWideAsMeasured() {
        SpriteFont font = Main.smallFont;
        assertEquals(0, font.stringWidth(""));
        assertEquals(font.stringWidth("WIDER"), font.stringWidth("W\nWIDER\nWI"));
        Image image = blank();
        font.selectPalette(0);
        font.drawString(image.getGraphics(), "WIDER", 88, 100, Graphics.HCENTER | Graphics.VCENTER);
        int[] box = inked(image);
        int width = font.stringWidth("WIDER");
        assertTrue(box[2] - box[0] + 1 <= width && box[2] - box[0] + 1 >= width - 4);
        assertTrue(Math.abs(box[0] + box[2] - 2 * 88) <= 4);
        assertTrue(box[1] >= 100 - font.glyphHeight(0) / 2 && box[3] < 100 + font.glyphHeight(0) / 2 + 1);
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
