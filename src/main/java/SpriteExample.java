import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Does the game's part: fills a sprite, prepares its frame and draws it on a canvas
public class SpriteExample extends MIDlet {
    static final int SPRITE = 0;

    protected void startApp() {
        final SpriteDataImpl data = new SpriteDataImpl();
        data.paletteCount = 2;
        data.palettes = new int[][] {
            {0x00000000, 0xFFE03020, 0xFFF0D040, 0xFF603010},
            {0x00000000, 0xFF2040E0, 0xFF40E0D0, 0xFF102060}};
        // Two modules, four bits a pixel: a 4 x 4 corner and a 2 x 8 bar
        data.encoding = 5632;
        data.moduleData = new byte[] {
            0x11, 0x00, 0x12, 0x10, 0x12, 0x21, 0x11, 0x11,
            0x33, 0x33, 0x33, 0x33, 0x33, 0x33, 0x33, 0x33};
        data.moduleDataOffsets = new int[] {0, 8};
        data.moduleWidths = new byte[] {4, 2};
        data.moduleHeights = new byte[] {4, 8};
        data.moduleTypes = new byte[] {0, 0};
        // One frame: the corner, the corner mirrored below it, the bar on their right
        data.frameModuleCounts = new short[] {3};
        data.frameModuleStart = new short[] {0};
        data.frameModuleIds = new byte[] {0, 0, 1};
        data.frameModuleX = new short[] {0, 0, 4};
        data.frameModuleY = new short[] {0, 4, 0};
        data.frameModuleFlags = new byte[] {0, 1, 0};
        Resources.sprites[SPRITE] = data;

        Sprite.init(false, 0);
        Sprite.clear();
        Sprite.prepare(SPRITE, 0);
        Display.getDisplay(this).setCurrent(new Board());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static class Board extends Canvas {
        Board() {
            // Below the phone window's status bar, MicroEmulator's drawRGB would ignore the canvas's offset
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            Screen.graphics = g;
            Screen.screenWidth = getWidth();
            Screen.screenHeight = getHeight();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            Sprite.draw(SPRITE, 0, 2 * Screen.fixedOne, 8, 8, 0, false);
            Sprite.draw(SPRITE, 0, 4 * Screen.fixedOne, 30, 8, 0, false);
            // Mirrored around x = 90
            Sprite.draw(SPRITE, 0, 4 * Screen.fixedOne, 90, 8, 1, false);
            Sprite.setPalette(1);
            Sprite.draw(SPRITE, 0, 4 * Screen.fixedOne, 100, 8, 0, false);
            Sprite.resetState();
            // Half off the right edge
            Sprite.draw(SPRITE, 0, 6 * Screen.fixedOne, getWidth() - 18, 60, 0, false);
        }
    }
}
