/*
 * Test helpers that start the MicroEmulator host once and build SpriteDataImpl sprites from plain
 * int arrays. They can also give those sprites module images in each palette, and they turn rows
 * of hex digits or areas of an image into ARGB arrays for comparison. build writes module data as
 * raw palette indices, one byte a pixel, and addModuleImages reads that same data. addModuleImages
 * must therefore run on a built sprite before its moduleData is replaced or nulled.
 */
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Builds the sprites that the tests hand to Sprite, and starts the MIDP host once
final class TestSprites {
    /**
     * Static, so the host starts once per JVM, however many test classes call startHost.
     */
    private static boolean hostStarted;

    static void startHost() {
        if (!hostStarted) {
            Headless.main(new String[] {"--usesystemclassloader", "--quiet", "HostMIDlet"});
            hostStarted = true;
        }
    }

    // modules: width, height, then the palette index of each pixel, row by row (stored raw, encoding 22018)
    // frames: module, x, y, flags for each module of the frame
    static SpriteDataImpl build(int[][] palettes, int[][] modules, int[][] frames) {
        final SpriteDataImpl data = new SpriteDataImpl();
        // One palette per row of palettes, so the palette count always matches.
        data.paletteCount = palettes.length;
        data.palettes = palettes;
        data.encoding = 22018;
        data.moduleWidths = new byte[modules.length];
        data.moduleHeights = new byte[modules.length];
        // Module types stay 0, so every module starts as an image module.
        data.moduleTypes = new byte[modules.length];
        data.moduleDataOffsets = new int[modules.length];
        // Offsets are running sums of pixel counts: for modules of 2 x 2 and 1 x 1 the offsets are
        // 0 and 4, and size ends at 5.
        int size = 0;
        for (int m = 0; m < modules.length; ++m) {
            data.moduleWidths[m] = (byte) modules[m][0];
            data.moduleHeights[m] = (byte) modules[m][1];
            data.moduleDataOffsets[m] = size;
            size += modules[m].length - 2;
        }
        data.moduleData = new byte[size];
        for (int m = 0; m < modules.length; ++m) {
            for (int i = 2; i < modules[m].length; ++i) {
                data.moduleData[data.moduleDataOffsets[m] + i - 2] = (byte) modules[m][i];
            }
        }
        // Frames take frames[f].length / 4 placements each, laid end to end; frameModuleStart
        // holds the running count, so two frames of one placement start at 0 and 1.
        data.frameModuleCounts = new short[frames.length];
        data.frameModuleStart = new short[frames.length];
        int count = 0;
        for (int f = 0; f < frames.length; ++f) {
            data.frameModuleStart[f] = (short) count;
            data.frameModuleCounts[f] = (short) (frames[f].length / 4);
            count += frames[f].length / 4;
        }
        data.frameModuleIds = new byte[count];
        data.frameModuleX = new short[count];
        data.frameModuleY = new short[count];
        data.frameModuleFlags = new byte[count];
        for (int f = 0; f < frames.length; ++f) {
            for (int i = 0; i < frames[f].length / 4; ++i) {
                final int index = data.frameModuleStart[f] + i;
                // Values are narrowed to byte or short, so they must fit those types.
                data.frameModuleIds[index] = (byte) frames[f][i * 4];
                data.frameModuleX[index] = (short) frames[f][i * 4 + 1];
                data.frameModuleY[index] = (short) frames[f][i * 4 + 2];
                data.frameModuleFlags[index] = (byte) frames[f][i * 4 + 3];
            }
        }
        return data;
    }

    // Gives the sprite an RGB image of each module in each palette, from its raw module data
    static void addModuleImages(SpriteDataImpl data) {
        // Indexed [palette][module], like moduleImages in SpriteData.
        data.moduleImages = new Image[data.paletteCount][data.moduleWidths.length];
        for (int p = 0; p < data.paletteCount; ++p) {
            for (int m = 0; m < data.moduleWidths.length; ++m) {
                final int width = data.getModuleWidth(m);
                final int height = data.getModuleHeight(m);
                final int[] rgb = new int[width * height];
                for (int i = 0; i < rgb.length; ++i) {
                    // Each byte is read as a palette index, which holds only for the raw data that
                    // build writes.
                    rgb[i] = data.palettes[p][data.moduleData[data.moduleDataOffsets[m] + i]];
                }
                // processAlpha true keeps the palette's alpha, so index 0 stays transparent.
                data.moduleImages[p][m] = Image.createRGBImage(rgb, width, height, true);
            }
        }
    }

    // The colors of rows of palette indices, one hex digit a pixel
    static int[] colors(int[] palette, String[] rows) {
        // Every row is read as wide as the first.
        final int width = rows[0].length();
        final int[] result = new int[width * rows.length];
        for (int y = 0; y < rows.length; ++y) {
            for (int x = 0; x < width; ++x) {
                result[y * width + x] = palette[Character.digit(rows[y].charAt(x), 16)];
            }
        }
        return result;
    }

    static int[] pixels(Image image, int x, int y, int width, int height) {
        final int[] rgb = new int[width * height];
        // A scanlength of width packs the area row by row into rgb.
        image.getRGB(rgb, 0, width, x, y, width, height);
        return rgb;
    }
}
