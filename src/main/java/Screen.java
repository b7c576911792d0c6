import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen {
    // Fixed point numbers carry 12 fraction bits
    public static final int fixedOne = 1 << 12;

    // Set by the game's canvas
    public static int screenWidth;
    public static int screenHeight;
    public static Graphics graphics;

    private static final Random randomGenerator = new Random();

    public static int fixedToInt(int value) {
        return value >> 12;
    }

    // A value from min up to, not including, max
    public static int random(int min, int max) {
        return min + randomGenerator.nextInt(max - min);
    }

    // No caller gives the last two arguments a meaning: they are not used
    public static void drawRGB(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean unused, int unusedValue) {
        g.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
    }

    public static void drawRegion(Image image, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, xSrc, ySrc, width, height, transform, x, y, anchor);
    }
}
