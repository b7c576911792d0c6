/*
 * Unit tests for Sprite, run on a MicroEmulator host that TestSprites starts once. Each test
 * builds small sprites with TestSprites.build, stores them in Resources.sprites, and prepares
 * frames. It then reads the results back through renderScaledInto, through images drawn via
 * Screen.graphics, or through reflection on private fields. Before every test Sprite is
 * initialised, cleared and reset, so prepared frames, palette caches and the chosen palette never
 * carry over from one test to the next. Expected pixels are written as rows of hex palette indices
 * and turned into colors by TestSprites.colors.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class SpriteTest {
    /**
     * Index 0 is fully transparent and index 7 is magenta in both palettes, while indices 1 to 6
     * differ, so taking the wrong palette changes the compared colors.
     */
    static final int[] PAL0 = {0x00000000, 0xFF102030, 0xFF405060, 0xFF708090, 0xFFA0B0C0, 0xFFD0E0F0, 0xFF123456, 0xFFFF00FF};
    static final int[] PAL1 = {0x00000000, 0xFF302010, 0xFF605040, 0xFF908070, 0xFFC0B0A0, 0xFFF0E0D0, 0xFF654321, 0xFFFF00FF};
    /**
     * Mutable images from Image.createImage start white, so WHITE marks pixels that a draw left
     * untouched.
     */
    static final int WHITE = 0xFFFFFFFF;

    // A 3 x 2 module placed eight times, 4 pixels apart, with the flags 0 to 7
    static final String[] FLIPPED = {
        "123032104560654041001400630036",
        "456065401230321052002500520025",
        "000000000000000063003600410014"};

    @BeforeClass
    public static void startHost() {
        // Images and Graphics need the host running; startHost does nothing after its first call.
        TestSprites.startHost();
    }

    @Before
    public void reset() {
        // init rebuilds the palette caches, clear drops prepared frames and resetState returns to
        // palette 0, which the later draws in each test expect.
        Sprite.init(false, 0);
        Sprite.clear();
        Sprite.resetState();
    }

    /**
     * Also stores the sprite under spriteId. Module 0 holds indices 1, 2 over 3, 4 and module 1
     * holds index 5; palette 0 is PAL0 and palette 1 is PAL1.
     */
    static SpriteDataImpl square(int spriteId) {
        // Frame 0: a 2 x 2 module; frame 1: a 1 x 1 module
        final SpriteDataImpl data = TestSprites.build(new int[][] {PAL0, PAL1},
            new int[][] {{2, 2, 1, 2, 3, 4}, {1, 1, 5}}, new int[][] {{0, 0, 0, 0}, {1, 0, 0, 0}});
        Resources.sprites[spriteId] = data;
        return data;
    }

    static SpriteDataImpl flipped() {
        // Four ints per placement (module, x, y, flags); module id and y stay 0, so only x and the
        // flags are set.
        int[] frame = new int[32];
        for (int f = 0; f < 8; ++f) {
            // Placement f sits at x = 4f, giving x = 0, 4, ..., 28, and its flags are f, giving 0
            // to 7.
            frame[f * 4 + 1] = f * 4;
            frame[f * 4 + 3] = f;
        }
        // Module 1 is a 3 x 2 block of index 6, which only the Alt arrays in
        // preparePlacesModulesByTheirFlags use.
        final SpriteDataImpl data = TestSprites.build(new int[][] {PAL0, PAL1},
            new int[][] {{3, 2, 1, 2, 3, 4, 5, 6}, {3, 2, 6, 6, 6, 6, 6, 6}}, new int[][] {frame});
        Resources.sprites[0] = data;
        return data;
    }

    // The prepared frame at scale 1, as Sprite copies it into Resources.rgbTemp
    static int[] prepared(int spriteId, int frameId, int width, int height) {
        // With these trailing arguments the frame lands in the shared buffer that is returned, and
        // null means the frame is not prepared.
        final int[] buffer = Sprite.renderScaledInto(spriteId, frameId, Screen.fixedOne, 0, 0, 100, 100, 0, false, true, null, false);
        assertNotNull("frame " + frameId + " is prepared", buffer);
        // The frame is compared as rows packed width apart, so only the first width * height
        // entries count; the rest of the screen-sized buffer is not part of it.
        final int[] result = new int[width * height];
        System.arraycopy(buffer, 0, result, 0, result.length);
        return result;
    }

    /**
     * Lets tests check private state of a prepared Sprite by field name.
     */
    static Object field(Sprite sprite, String name) throws Exception {
        final Field field = Sprite.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(sprite);
    }

    @Test
    public void initSetsUpPaletteCachesAndClearEmptiesFrames() {
        square(0);
        Sprite.prepare(0, 0);
        // Preparing a frame fills the sprite id's entry in the palette cache.
        assertNotNull(Sprite.currentPalettes[0]);
        // A second init replaces both caches with fresh arrays of 247 entries, matching the 179
        // ids of Resources.sprites plus the 68 of textureSprites, so the entry is gone.
        Sprite.init(false, 0);
        assertEquals(247, Sprite.currentPalettes.length);
        assertEquals(247, Sprite.originalPalettes.length);
        assertNull(Sprite.currentPalettes[0]);
        Sprite.prepare(0, 0);
        // clear drops the frame just prepared, so renderScaledInto finds nothing and gives null.
        Sprite.clear();
        assertNull(Sprite.renderScaledInto(0, 0, Screen.fixedOne, 0, 0, 100, 100, 0, false, true, null, false));
    }

    @Test
    public void prepareDecodesEachEncoding() {
        // Every case but the last must decode to the same 4 x 2 module, indices 1112 over 2003.
        final String[] runs = {"1112", "2003"};
        final Object[][] cases = {
            {new Integer(22018), new byte[] {1, 1, 1, 2, 2, 0, 0, 3}, runs},
            {new Integer(25840), new byte[] {0x21, 0x12, 0x10, 0x03}, runs},
            {new Integer(10225), new byte[] {(byte) 0x83, 1, (byte) 0x82, 2, (byte) 0x82, 0, 3}, runs},
            {new Integer(22258), new byte[] {3, 1, 2, 2, (byte) 0x83, 0, 0, 3}, runs},
            {new Integer(5632), new byte[] {0x11, 0x12, 0x20, 0x03}, runs},
            {new Integer(1024), new byte[] {0x56, (byte) 0x83}, runs},
            {new Integer(512), new byte[] {(byte) 0xE1}, new String[] {"1110", "0001"}}};
        // A 4 x 2 module with zeroed data; each case replaces the encoding and the data.
        final SpriteDataImpl data = TestSprites.build(new int[][] {PAL0}, new int[][] {{4, 2, 0, 0, 0, 0, 0, 0, 0, 0}}, new int[][] {{0, 0, 0, 0}});
        // The color mask and length shift stay the same for every case.
        data.rleColorMask = 0x0F;
        data.rleLengthShift = 4;
        Resources.sprites[0] = data;
        for (int i = 0; i < cases.length; ++i) {
            // Each case starts with no prepared frame, so prepare decodes the new encoding and
            // data.
            Sprite.clear();
            data.encoding = ((Integer) cases[i][0]).intValue();
            data.moduleData = (byte[]) cases[i][1];
            Sprite.prepare(0, 0);
            assertArrayEquals("encoding " + data.encoding, TestSprites.colors(PAL0, (String[]) cases[i][2]), prepared(0, 0, 4, 2));
        }
    }

    @Test
    public void preparePlacesModulesByTheirFlags() {
        final SpriteDataImpl data = flipped();
        Sprite.prepare(0, 0);
        // The eight placements at scale 1 give the 30 x 3 pattern FLIPPED.
        assertArrayEquals(TestSprites.colors(PAL0, FLIPPED), prepared(0, 0, 30, 3));

        // RGB module images, when there is no module data
        TestSprites.addModuleImages(data);
        // With the data gone, the pixels can only come from the module images, which hold the same
        // colors, so the result must not change.
        data.moduleData = null;
        Sprite.clear();
        Sprite.prepare(0, 0);
        assertArrayEquals(TestSprites.colors(PAL0, FLIPPED), prepared(0, 0, 30, 3));

        // Flag 0x100000 takes the frame's modules from the Alt arrays
        flipped();
        Resources.sprites[0].flags = 0x100000;
        // The Alt arrays give frame 0 a single module, module 1, in place of the eight placements.
        Resources.sprites[0].frameModuleCountsAlt = new short[] {1};
        Resources.sprites[0].frameModuleIdsAlt = new byte[] {1};
        Sprite.clear();
        Sprite.prepare(0, 0);
        // That one placement still takes its position and flags from the frame's start, x 0, y 0
        // and flag 0, so the frame is just the 3 x 2 block of index 6.
        assertArrayEquals(TestSprites.colors(PAL0, new String[] {"666", "666"}), prepared(0, 0, 3, 2));
    }

    @Test
    public void prepareGivesAnimatedAreasTheirOwnPaletteSlots() throws Exception {
        // An image module under an animated area of the same size
        final SpriteDataImpl data = TestSprites.build(new int[][] {PAL0, PAL1},
            new int[][] {{2, 1, 1, 2}, {2, 1, 0, 0}}, new int[][] {{0, 0, 0, 0, 1, 0, 0, 0}});
        // The frame places module 0 and then module 1 on the same spot, and module 1 becomes the
        // animated area.
        data.moduleTypes[1] = 1;
        Resources.sprites[0] = data;
        Sprite.prepare(0, 0);
        // Sprite.sprites holds the prepared state for each sprite id.
        final Sprite sprite = Sprite.sprites[0];
        // The slots start one past the palette's end
        assertArrayEquals(new byte[] {9, 10}, (byte[]) field(sprite, "indexedPixels"));
        // Slots 9 and 10 of palette 0 must hold PAL0[1] and PAL0[2], the colors of the module
        // under the area.
        final int[][] local = (int[][]) field(sprite, "localPalettes");
        for (int i = 1; i <= 2; ++i) {
            assertEquals(PAL0[i], local[0][8 + i]);
            // Palette 1's slots are accepted with either palette's colors.
            assertTrue(local[1][8 + i] == PAL0[i] || local[1][8 + i] == PAL1[i]);
        }
        // Palette 2 is palette 0 shaded darker, clamped at 0
        assertEquals(0xFF000000, local[2][9]);
        // This matches a shade of -50 per channel: 0x40, 0x50 and 0x60 give 0x0E, 0x1E and 0x2E,
        // while index 1's 0x10, 0x20 and 0x30 all clamp to 0.
        assertEquals(0xFF0E1E2E, local[2][10]);
    }

    @Test
    public void prepareWithLevelsPreparesTheFrameAskedFor() {
        square(5);
        // Only frame 1 of sprite 5 is prepared, so frame 0 gives null.
        Sprite.prepareWithLevels(5, 1, 4);
        assertArrayEquals(new int[] {PAL0[5]}, prepared(5, 1, 1, 1));
        assertNull(Sprite.renderScaledInto(5, 0, Screen.fixedOne, 0, 0, 100, 100, 0, false, true, null, false));
    }

    @Test
    public void drawZoomsMirrorsClipsAndTakesThePalette() {
        square(0);
        Sprite.prepare(0, 0);
        final Image screen = Image.createImage(40, 10);
        Screen.graphics = screen.getGraphics();
        // The image is 40 wide but the screen width is 36, so draws clip at x = 36.
        Screen.screenWidth = 36;
        Screen.screenHeight = 10;

        // Scale 2 turns each pixel of the 2 x 2 frame into a 2 x 2 block, covering x 1..4 and y
        // 1..4.
        Sprite.draw(0, 0, 2 * Screen.fixedOne, 1, 1, 0, false);
        assertArrayEquals(TestSprites.colors(PAL0, new String[] {"1122", "1122", "3344", "3344"}), TestSprites.pixels(screen, 1, 1, 4, 4));
        // At half scale the frame shrinks to one pixel of index 1, and x = 7 stays white.
        Sprite.draw(0, 0, Screen.fixedOne / 2, 6, 1, 0, false);
        assertArrayEquals(new int[] {PAL0[1], WHITE}, TestSprites.pixels(screen, 6, 1, 2, 1));

        // Flags 1 and 2 mirror around x and y
        Sprite.draw(0, 0, 2 * Screen.fixedOne, 12, 5, 3, false);
        // Drawn at x 12, y 5 with both axes mirrored, the 4 x 4 image ends at the anchor and
        // covers x 8..11 and y 1..4, reversed both ways.
        assertArrayEquals(TestSprites.colors(PAL0, new String[] {"4433", "4433", "2211", "2211"}), TestSprites.pixels(screen, 8, 1, 4, 4));

        Sprite.setPalette(1);
        Sprite.draw(0, 0, Screen.fixedOne, 14, 1, 0, false);
        // The chosen palette lasts only until resetState, so the later draws use PAL0 again.
        Sprite.resetState();
        assertArrayEquals(TestSprites.colors(PAL1, new String[] {"12", "34"}), TestSprites.pixels(screen, 14, 1, 2, 2));

        // Off the left edge, and mirrored past Screen.screenWidth on the right
        Sprite.draw(0, 0, 2 * Screen.fixedOne, -3, 6, 0, false);
        // At x = -3 the 4-wide zoomed frame keeps only its last column, which lands at x = 0 and
        // holds index 2 over 4; x = 1 is white.
        assertArrayEquals(TestSprites.colors(PAL0, new String[] {"2", "2", "4", "4"}), TestSprites.pixels(screen, 0, 6, 1, 4));
        assertArrayEquals(new int[] {WHITE, WHITE, WHITE, WHITE}, TestSprites.pixels(screen, 1, 6, 1, 4));
        // Mirrored around x = 38 the frame spans 34..37 as columns 2211, and clipping at 36 leaves
        // 34 and 35, both index 2 over 4.
        Sprite.draw(0, 0, 2 * Screen.fixedOne, 38, 6, 1, false);
        assertArrayEquals(TestSprites.colors(PAL0, new String[] {"22", "22", "44", "44"}), TestSprites.pixels(screen, 34, 6, 2, 4));
        assertArrayEquals(new int[] {WHITE, WHITE, WHITE, WHITE}, TestSprites.pixels(screen, 36, 6, 1, 4));

        // A frame not prepared draws nothing
        Sprite.draw(0, 1, Screen.fixedOne, 20, 6, 0, false);
        assertEquals(WHITE, TestSprites.pixels(screen, 20, 6, 1, 1)[0]);
    }

    @Test
    public void renderScaledIntoFillsTheBufferOrTheCallersArray() {
        square(0);
        Sprite.prepare(0, 0);
        final String[] zoomed = {"1122", "1122", "3344", "3344"};
        // These arguments return Resources.rgbTemp itself, with the 4 x 4 zoomed frame packed into
        // its first 16 entries.
        final int[] buffer = Sprite.renderScaledInto(0, 0, 2 * Screen.fixedOne, 0, 0, 100, 100, 0, false, true, null, false);
        assertSame(Resources.rgbTemp, buffer);
        final int[] head = new int[16];
        System.arraycopy(buffer, 0, head, 0, 16);
        assertArrayEquals(TestSprites.colors(PAL0, zoomed), head);

        // renderScaled with the same ten arguments gives the same buffer.
        assertSame(Resources.rgbTemp, Sprite.renderScaled(0, 0, 2 * Screen.fixedOne, 0, 0, 100, 100, 0, false, true));

        final int[] saved = new int[16];
        // With the flag before the array false, saved given and the last flag true, the frame is
        // copied into saved and null is returned.
        assertNull(Sprite.renderScaledInto(0, 0, 2 * Screen.fixedOne, 0, 0, 100, 100, 0, false, false, saved, true));
        assertArrayEquals(TestSprites.colors(PAL0, zoomed), saved);
    }

    @Test
    public void renderToArrayCopiesRowsAndReportsASmallDestination() {
        square(0);
        Sprite.prepare(0, 0);
        final int[] dest = new int[4];
        // The 2 x 2 frame fills dest and the same array comes back.
        assertSame(dest, Sprite.renderToArray(dest, 0, 0, 0, 2, 2, 0, 2, 0, false));
        assertArrayEquals(TestSprites.colors(PAL0, new String[] {"12", "34"}), dest);

        // Rows wider than the frame start it again; rows from startRow go to their own place
        final int[] wide = new int[6];
        Sprite.renderToArray(wide, 0, 0, 0, 3, 2, 0, 2, 0, false);
        // Column 3 of a 3-wide row wraps to frame column 1, giving 121 over 343.
        assertArrayEquals(TestSprites.colors(PAL0, new String[] {"121", "343"}), wide);
        final int[] second = new int[4];
        Sprite.renderToArray(second, 0, 0, 0, 2, 2, 1, 2, 0, false);
        // Row 0 is left as zeros, which equal PAL0[0], so it reads as index 0.
        assertArrayEquals(TestSprites.colors(PAL0, new String[] {"00", "34"}), second);

        // System.err is swapped for a buffer so the printed message can be checked; finally puts
        // it back even if the call throws.
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // Three ints is one short of the 2 x 2 = 4 the call fills.
            Sprite.renderToArray(new int[3], 0, 0, 0, 2, 2, 0, 2, 0, false);
        }
        finally {
            System.setErr(err);
        }
        assertTrue(log.toString().indexOf("Smth wrong in PrepareRGBArray") >= 0);
    }

    @Test
    public void getScaledHeightScalesTheFrameOrPicksTheCachedLevel() {
        square(0);
        // Before prepare the height is 0.
        assertEquals(0, Sprite.getScaledHeight(0, 0, 0, Screen.fixedOne));
        Sprite.prepare(0, 0);
        // Frame 0 is 2 tall, so scale 3 gives 6.
        assertEquals(6, Sprite.getScaledHeight(0, 0, 0, 3 * Screen.fixedOne));

        // Four levels of 1/4 to 4/4: half the scale takes level 1, one pixel of the two
        TestSprites.addModuleImages(square(1));
        Sprite.prepareImages(1, 0, 4, -1);
        // Half of height 2 is 1.
        assertEquals(1, Sprite.getScaledHeight(1, 0, 0, Screen.fixedOne / 2));
        // Scale 2 gives 2, the height of the 4/4 level, not 4.
        assertEquals(2, Sprite.getScaledHeight(1, 0, 0, 2 * Screen.fixedOne));
    }

    @Test
    public void removeAndReleaseFramesForgetTheFrameAndThePalettes() {
        square(0);
        Sprite.prepare(0, 0);
        Sprite.prepare(0, 1);
        // Removing frame 0 leaves frame 1 prepared.
        Sprite.remove(0, 0);
        assertNull(Sprite.renderScaledInto(0, 0, Screen.fixedOne, 0, 0, 100, 100, 0, false, true, null, false));
        assertArrayEquals(new int[] {PAL0[5]}, prepared(0, 1, 1, 1));
        // releaseFrames also empties the sprite's entries in both palette caches.
        Sprite.releaseFrames(0);
        assertNull(Sprite.currentPalettes[0]);
        assertNull(Sprite.originalPalettes[0]);
    }

    @Test
    public void blendMixesTwoPalettesIntoTheTarget() {
        // Palette 2 holds the magenta key and a half-transparent black.
        final int[][] palettes = {{0xFF102030, 0xFF405060}, {0xFF304050, 0xFF6080A0}, {0xFFFF00FF, 0x80000000}};
        Resources.sprites[0] = TestSprites.build(palettes, new int[][] {{1, 1, 1}}, new int[][] {{0, 0, 0, 0}});
        Sprite.prepare(0, 0);
        final Sprite sprite = Sprite.sprites[0];

        // A weight of 128 averages the two palettes: 0x10 and 0x30 give 0x20, and 0x50 and 0x80
        // give 0x68. false means the result is opaque.
        assertFalse(sprite.blend(128, 0, 1, 2, false, false));
        assertArrayEquals(new int[] {0xFF203040, 0xFF506880}, Sprite.currentPalettes[0][2]);
        assertFalse(sprite.blend(128, 0, 1, 2, false, true));
        // The grey of the mix 0xFF203040 is (32 * 30 + 48 * 59 + 64 * 11) / 100 = 44 = 0x2C, as
        // Resources.filterColor computes it.
        assertEquals(0xFF2C2C2C, Sprite.currentPalettes[0][2][0]);
        // The magenta key and a translucent result make it translucent
        assertTrue(sprite.blend(128, 2, 0, 1, false, false));
        // Magenta in a source comes out with alpha 0.
        assertEquals(0x00FF00FF, Sprite.currentPalettes[0][1][0]);
        // Alphas 0x80 and 0xFF average to (128 + 255) / 2 = 191 = 0xBF.
        assertEquals(0xBF, Sprite.currentPalettes[0][1][1] >>> 24);
    }

    @Test
    public void imageCacheDrawsTheTurnedModulesInEachPalette() {
        TestSprites.addModuleImages(flipped());
        // Builds the cached module images for frame 0 with four levels.
        Sprite.prepareImages(0, 0, 4, -1);
        final Image screen = Image.createImage(40, 10);
        Screen.graphics = screen.getGraphics();

        // Transparent pixels keep the magenta key: MicroEmulator's getDisplayColor gives no key color back
        final int[] magentaKeyed = PAL0.clone();
        magentaKeyed[0] = 0xFFFF00FF;
        // Scale 1, transform 0: the image must match FLIPPED at (2, 1).
        Sprite.drawSprite(0, 0, Screen.fixedOne, 2, 1, 0);
        assertArrayEquals(TestSprites.colors(magentaKeyed, FLIPPED), TestSprites.pixels(screen, 2, 1, 30, 3));

        // Another palette is painted when first drawn; transform 1 mirrors the whole image
        final int[] mirrored = PAL1.clone();
        mirrored[0] = 0xFFFF00FF;
        Sprite.setPalette(1);
        Sprite.drawSprite(0, 0, Screen.fixedOne, 2, 5, 1);
        // The 30 x 3 image is mirrored as a whole, so each reversed row string gives the expected
        // pixels.
        final String[] reversed = new String[3];
        for (int i = 0; i < 3; ++i) {
            reversed[i] = new StringBuffer(FLIPPED[i]).reverse().toString();
        }
        assertArrayEquals(TestSprites.colors(mirrored, reversed), TestSprites.pixels(screen, 2, 5, 30, 3));
    }
}
