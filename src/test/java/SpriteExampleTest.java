import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

public class SpriteExampleTest {
    // The example's frame, one palette index a pixel
    static final String[] FRAME = {"110033", "121033", "122133", "111133", "001133", "012133", "122133", "111133"};

    // Checks the middle of each of the frame's zoomed pixels; MicroEmulator's drawRGB shows transparent pixels black
    static void assertFrame(Image screen, int x, int y, int zoom, int[] palette, boolean mirrored) {
        for (int row = 0; row < FRAME.length; ++row) {
            for (int col = 0; col < 6; ++col) {
                // A mirrored frame reads each row from its last column back
                final int index = Character.digit(FRAME[row].charAt(mirrored ? 5 - col : col), 16);
                final int expected = index == 0 ? 0xFF000000 : palette[index];
                // Samples the centre of each zoom x zoom block: at zoom 4, column 2 is read at x +
                // 10
                assertEquals("pixel " + col + ", " + row, expected, TestSprites.pixels(screen, x + col * zoom + zoom / 2, y + row * zoom + zoom / 2, 1, 1)[0]);
            }
        }
    }

    @Test
    public void exampleDrawsTheFrameZoomedMirroredInBothPalettesAndClipped() throws InterruptedException {
        // The system class loader lets the cast to SpriteExample.Board and the read of Resources
        // below see the MIDlet's own classes
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "SpriteExample"});
        final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        final Image[] screen = new Image[1];
        final CountDownLatch painted = new CountDownLatch(1);
        // On the device's event thread: after the canvas is shown, and never beside the device's own painting
        display.callSerially(new Runnable() {
            public void run() {
                final SpriteExample.Board board = (SpriteExample.Board) display.getCurrent();
                screen[0] = Image.createImage(board.getWidth(), board.getHeight());
                board.paint(screen[0].getGraphics());
                painted.countDown();
            }
        });
        // Fails instead of hanging if the event thread never runs the painting
        assertTrue(painted.await(10, TimeUnit.SECONDS));

        final int[][] palettes = Resources.sprites[SpriteExample.SPRITE].palettes;
        assertFrame(screen[0], 8, 8, 2, palettes[0], false);
        assertFrame(screen[0], 30, 8, 4, palettes[0], false);
        // The mirrored copy stands at 90 minus its width: 6 columns zoomed 4 are 24 pixels
        assertFrame(screen[0], 90 - 24, 8, 4, palettes[0], true);
        assertFrame(screen[0], 100, 8, 4, palettes[1], false);
        // Zoomed 6 times: its first three columns stand before the screen's right edge
        final int[] row = TestSprites.pixels(screen[0], screen[0].getWidth() - 18, 60, 18, 1);
        // Pixels 3, 9 and 15 are the centres of the three 6-pixel columns left on screen
        assertArrayEquals(new int[] {palettes[0][1], palettes[0][1], 0xFF000000}, new int[] {row[3], row[9], row[15]});
    }
}
