import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * Sprite decoding: a sheet's frames drawn in each of its palettes.
 */
public class AnimationSheetTest {

    @Before
    public void setUp() throws Exception {
        Emulator.start();
    }

    /**
     * palettes.bin: one 2 x 2 frame of index 0, palette 0 red and palette 1 green.
     */
    @Test
    public void aFrameOfAnotherPaletteIsDecodedWhenDrawn() throws Exception {
        AnimationSheet sheet = new AnimationSheet();
        sheet.loadResource("/palettes.bin");
        sheet.buildFrameImages(1, 0);
        Graphics g = GameCanvas.screenGraphics;
        int[] colors = {0xFF0000, 0x00FF00, 0xFF0000, 0x00FF00};
        for (int i = 0; i < colors.length; i++) {
            sheet.setPalette(i % 2);
            sheet.drawFrame(g, 0, 10, 10, 0);
            assertEquals("draw " + i, colors[i], Emulator.screen()[10 * 240 + 11] & 0xFFFFFF);
        }
    }
}
