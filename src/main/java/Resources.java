import javax.microedition.lcdui.Image;

public final class Resources {
    // Sprite ids below 179
    public static SpriteData[] sprites = new SpriteData[179];
    // Sprite ids 179 to 246, indexed less 179
    public static SpriteData[] textureSprites = new SpriteData[247 - 179];

    // Scratch buffer: holds a frame clipped to a screen of up to 240 x 320 (Sprite draws only a frame smaller than it)
    public static int[] rgbTemp = new int[240 * 320 + 1];

    // Grey of the same brightness, alpha kept
    public static int filterColor(int color) {
        final int red = color >> 16 & 0xFF;
        final int green = color >> 8 & 0xFF;
        final int blue = color & 0xFF;
        final int grey = (red * 30 + green * 59 + blue * 11) / 100;
        return (color & 0xFF000000) | grey << 16 | grey << 8 | grey;
    }

    // Adds amount to each of red, green and blue, clamped to 0..255, alpha kept
    public static int shadeColor(int color, int amount) {
        int result = color & 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = (color >> shift & 0xFF) + amount;
            if (channel < 0) {
                channel = 0;
            }
            if (channel > 255) {
                channel = 255;
            }
            result |= channel << shift;
        }
        return result;
    }

    public static void getImageRGB(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanlength, x, y, width, height);
    }
}
