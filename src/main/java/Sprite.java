/*
 * Caches sprite frames in one of two forms: pre-scaled MIDP Images for each palette and zoom
 * level, or a decoded pixel buffer of palette indices or ARGB values that is scaled, clipped and
 * mirrored at draw time. The prepare methods decode a frame from its SpriteData modules and store
 * it with put in a sorted pair of static arrays. The draw and render methods and getScaledHeight
 * find it with get and return early when the frame was never prepared. Palette copies are shared
 * statically per slot in originalPalettes and currentPalettes, with texture sprites shifted by
 * 179, and the palette index set through setPalette picks the table indexed frames are drawn with.
 * init must run first, since the palette tables are allocated only there, and useImageCache
 * decides which storage path prepareFrame and draw take. Resources.rgbTemp is shared scratch that
 * decoding, image capture and scaled rendering all overwrite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The lookup table is static, so there is one frame cache for the whole class; instances only hold
 * per-frame pixel data and are created only by prepareImages and prepareFrame through the private
 * constructor.
 */
public final class Sprite {
    /**
     * Number of live entries in keys and sprites; only indices below count are searched, so values
     * left past it are ignored.
     */
    private static int count = 0;

    /**
     * Frame keys sorted ascending in slots 0 to count - 1, parallel to sprites. Capacity is fixed
     * at 250: put writes keys[count] without a bounds check, so a 251st distinct key throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] keys = new int[250];
    /**
     * The Sprite stored under keys[i] sits at sprites[i]; put and remove shift both arrays
     * together to keep that pairing.
     */
    public static Sprite[] sprites = new Sprite[250];
    /**
     * Sprite id as passed to the prepare call, without the 179 offset that texture sprites get in
     * the palette tables.
     */
    public int spriteId;

    /**
     * Part of the lookup key, so a texture frame and a plain frame with the same ids are separate
     * entries.
     */
    public boolean isTexture;


    /**
     * Image-cache path only: indexed by palette, then zoom level, and filled by prepareImages; a
     * null palette row means that palette has not been rendered yet.
     */
    private Image[][] scaledImages;
    // Four shorts per zoom level: width, height, offset x, offset y
    private short[] frameInfo;


    /**
     * ARGB frame pixels in rows of frameInfo[0] entries, set when a frame's modules come from
     * images rather than indexed data; renderers use them only when indexedPixels is null or
     * rgbPalette equals the current palette.
     */
    private int[] rgbPixels;
    /**
     * Palette indices for the frame, one byte per pixel; indices above 127 are stored as negative
     * bytes, and readers mask them with 0xFF.
     */
    private byte[] indexedPixels;

    /**
     * Private 256-entry copies of the sprite's palettes plus one extra row, built only for frames
     * with animated modules; row 1 receives the per-module color slots and row 2 is overwritten
     * with a darkened row 0.
     */
    private int[][] localPalettes;
    /**
     * Palette whose module images produced rgbPixels; prepareFrame sets it to -1 until an image
     * module is read.
     */
    private int rgbPalette;
    /**
     * Palette index treated as empty: the frame buffer is filled with it, and indexed module
     * pixels equal to it are not copied.
     */
    private int transparentIndex;
    /**
     * Non-null only for frames with animated modules; its presence makes blend read localPalettes
     * and write here instead of the shared static tables.
     */
    private int[][] blendPalettes;
    /**
     * For each color slot claimed during animated module remapping, records which animated module
     * claimed it, counting animated modules in frame order from 0.
     */
    private int[] colorGroups;
    /**
     * Working palettes indexed by palette slot (sprite id, plus 179 for textures) and palette
     * index; renderers read these, and blend writes them when the frame has no blendPalettes.
     */
    public static int[][][] currentPalettes;
    /**
     * Unmodified palette copies, indexed like currentPalettes; blend reads its from and to colors
     * here, so repeated blends start from the same colors instead of compounding.
     */
    public static int[][][] originalPalettes;
    /**
     * Counts type 1 modules seen by prepareFrame; any positive value triggers the palette slot
     * remapping.
     */
    private int animatedModuleCount = 0;
    private boolean cached = false;
    /**
     * Bit in the copyRows flags that starts output at dest index 0 and places rows relative to
     * startRow instead of at their absolute row.
     */
    private static int rowResetFlag = 4;
    private static boolean enabled = true;
    /**
     * Palette index read by renderToArray, renderScaledInto and drawSprite; set through setPalette
     * and reset to 0 by resetState.
     */
    private static int palette;
    /**
     * Chooses between the pre-scaled Image path (prepareImages, drawSprite) and the
     * decode-and-scale path; init sets it to false, and nothing in this class sets it to true.
     */
    private static boolean useImageCache;
    private static boolean paletteDirty;
    private static int previousPalette;
    
   
    /**
     * frameId and level are not stored; the key built by the caller carries the frame id.
     */
    private Sprite(int spriteId, int frameId, int level, boolean isTexture) {
    	
        this.spriteId = spriteId;
        this.isTexture = isTexture;
    }

    /**
     * Replaces both palette tables with 247 empty slots, dropping any palettes cached before.
     * Texture palettes live at id + 179, so a plain sprite id of 179 or more shares a slot with a
     * texture.
     */
    public static void init(boolean flag, int value) {
        useImageCache = false;
        currentPalettes = new int[247][][];
        originalPalettes = new int[247][][];
    }

    /**
     * Empties the frame map by resetting all 250 slots, not just the first count, so a later get
     * sees -1 keys and null sprites. Palette tables are left as they are.
     */
    public static void clear() {
        for ( int i = 0; i < keys.length; ++i )
        {
            keys[i] = -1;
            sprites[i] = null;
        }
        count = 0;
    }

    /**
     * Returns the index holding key if it is present; otherwise it narrows to one slot and returns
     * that slot, a neighbour of where key belongs, so callers must compare keys[index] themselves.
     * Example: with keys 5, 9, 12 and key 10, the midpoint 9 moves low to 2, slot 2 holds 12, the
     * range is one slot wide, and 2 is returned. Callers pass 0 and count - 1 only when count > 0.
     */
    private static int binarySearch(int[] keys, int low, int high, int key) {
        while (key != keys[low + (high - low) / 2]) {
            if (high - low == 0) {
                return low;
            }
            if (key < keys[low + (high - low) / 2]) {
                high = low + (high - low) / 2;
            }
            else {
                low = low + (high - low) / 2 + 1;
            }
        }
        return low + (high - low) / 2;
    }

    /**
     * Inserts value under key, keeping keys sorted, or replaces the sprite when the key is already
     * present. The insertion point is the searched slot or the one after it: inserting 10 into 5,
     * 9, 12 finds slot 2 holding 12 and takes slot 2, while inserting 20 finds the same slot and
     * takes slot 3.
     */
    private static void put(int key, Sprite value) {
        if (keys == null) {
            logSpriteError(-1, 0);
            return;
        }
        if (value == null) {
            logSpriteError(key, 1);
            return;
        }
        if (count > 0) {
            final int index = binarySearch(keys, 0, count - 1, key);
            if (keys[index] != key) {
                int index2 = index;
                if (keys[index] < key) {
                    ++index2;
                }
                // The tail is shifted up one slot from the end backward, so no entry is
                // overwritten before it is moved.
                for (int i = count; i > index2; --i) {
                    keys[i] = keys[i - 1];
                    sprites[i] = sprites[i - 1];
                }
                keys[index2] = key;
                sprites[index2] = value;
                ++count;
            }
            else {
                // Duplicate key: the method reports code 2 and overwrites the stored sprite in
                // place, without changing count.
                logSpriteError(key, 2);
                sprites[index] = value;
            }
        }
        else {
            keys[0] = key;
            sprites[0] = value;
            ++count;
        }
    }

    /**
     * Returns the sprite stored under exactly this key, or null when the map is empty or the
     * nearest slot holds a different key.
     */
    private static Sprite get(int key) {
        if (count > 0) {
            int index = binarySearch(keys, 0, count - 1, key);
            if (keys[index] != key) {
                return null;
            }
            return sprites[index];
        }
        return null;
    }

    // Sprite id in bits 10 and up, frame id in the low 10 bits, texture flag in bit 31
    private static int key(int spriteId, int frameId, boolean isAnim, boolean isTexture) {
        // Example: sprite 3, frame 5 gives 3 * 1024 + 5 = 3077. Frame ids must stay below 1024 or
        // they spill into the sprite id bits. Adding the texture bit makes the key negative, so
        // all texture entries sort before plain ones.
        int key = (spriteId << 10) + frameId;
        key = (key + ((isTexture ? 1 : 0) << 31));
        return key;
    }

    /**
     * Unpacks a key with the layout used by key, setting every field to -1 when the key itself is
     * -1, and picks a message by error code; codes other than 1 and 2 return at once. Only ten
     * bits above the frame bits are read as the sprite id, and bits 30 and 31 are reported as the
     * anim and texture flags.
     */
    private static void logSpriteError(int key, int errorCode) {
        int sid = -1;
        int sframe = -1;
        int anim = -1;
        int texture = -1;
        if (key != -1) {
            sid = (key >> 10 & 0x3FF);
            sframe = (key & 0x3FF);
            anim = (key >> 30 & 0x1);
            texture = (key >> 31 & 0x1);
        }
        switch (errorCode) {
            default: {
                return;
            }
            case 1: {
                new StringBuffer().append("sprite:").append(sid).append(" frame:").append(sframe).append(" isAnim:").append(anim).append(" isTexture:").append(texture).append(" value == null");
                return;
            }
            case 2: {
                new StringBuffer().append("sprite:").append(sid).append(" frame:").append(sframe).append(" isAnim:").append(anim).append(" isTexture:").append(texture).append(" already in the hashtable!");
                return;
            }
        }
    }

    // Copies the palette into the caches and returns the index of its first fully transparent color
    private static int preparePalette(int spriteIndex, int paletteIndex, boolean isTextureSprite) {
        // Texture sprites arrive with the 179 offset already added and drop it to index
        // textureSprites, so spriteIndex is the palette slot in both cases. The per-slot row
        // arrays are created the first time any palette of the slot is prepared. Each cache entry
        // is copied only while it is null, so this method never overwrites an existing
        // currentPalettes entry, including one that blend has changed.
        SpriteData spriteRecord;
        if (isTextureSprite) {
            spriteRecord = Resources.textureSprites[spriteIndex - 179];
        }
        else {
            spriteRecord = Resources.sprites[spriteIndex];
        }
        if (originalPalettes[spriteIndex] == null) {
            originalPalettes[spriteIndex] = new int[spriteRecord.paletteCount][];
        }
        if (currentPalettes[spriteIndex] == null) {
            currentPalettes[spriteIndex] = new int[spriteRecord.paletteCount][];
        }
        int transparent = 0;
        if (originalPalettes[spriteIndex][paletteIndex] == null) {
            originalPalettes[spriteIndex][paletteIndex] = new int[spriteRecord.palettes[paletteIndex].length];
            System.arraycopy(spriteRecord.palettes[paletteIndex], 0, originalPalettes[spriteIndex][paletteIndex], 0, spriteRecord.palettes[paletteIndex].length);
            for (int i = 0; i < spriteRecord.palettes[paletteIndex].length; ++i) {
                // A color counts as transparent when its alpha byte is 0, whatever its RGB value;
                // the first such index wins, and 0 is returned both when entry 0 is transparent
                // and when no entry is.
                if ((spriteRecord.palettes[paletteIndex][i] & 0xFF000000) == 0x0) {
                    transparent = i;
                    break;
                }
            }
        }
        else {
            for (int i = 0; i < spriteRecord.palettes[paletteIndex].length; ++i) {
                if ((spriteRecord.palettes[paletteIndex][i] & 0xFF000000) == 0x0) {
                    transparent = i;
                    break;
                }
            }
        }
        if (currentPalettes[spriteIndex].length > paletteIndex && currentPalettes[spriteIndex][paletteIndex] == null) {
            currentPalettes[spriteIndex][paletteIndex] = new int[spriteRecord.palettes[paletteIndex].length];
            System.arraycopy(spriteRecord.palettes[paletteIndex], 0, currentPalettes[spriteIndex][paletteIndex], 0, spriteRecord.palettes[paletteIndex].length);
        }
        return transparent;
    }

    /**
     * Writes palette targetPalette as a per-channel mix of fromPalette and toPalette, with weight
     * in 256ths: each channel is from + ((to - from) * weight >> 8), so 0 yields from and 256
     * yields to. Example: blue 100 toward 200 at weight 128 gives 100 + (100 * 128 >> 8) = 150.
     * Returns true when any written entry is the 0xFF00FF key or has an alpha other than 255. When
     * the frame has blendPalettes, that array has one row, so targetPalette must be 0.
     */
    final boolean blend(final int weight, final int fromPalette, final int toPalette, int targetPalette, final boolean flag, final boolean filter) {
        int id = this.spriteId;
        if (this.isTexture) {
            id += 179;
        }
        int[][] source;
        if (this.blendPalettes != null) {
            source = this.localPalettes;
        }
        else {
            source = originalPalettes[id];
        }
        int translucent = 0;
        int[] target;
        if (this.blendPalettes != null) {
            target = this.blendPalettes[targetPalette];
        }
        else {
            target = currentPalettes[id][targetPalette];
        }
        // Runs over the length of toPalette, so fromPalette and the target must be at least that
        // long.
        for (int i = 0; i < source[toPalette].length; ++i) {
            // Key-colored entries (RGB 0xFF00FF, any alpha) become the key with alpha 0 instead of
            // being mixed, and they count as translucent.
            if ((source[fromPalette][i] & 0xFFFFFF) == 0xFF00FF) {
                translucent = 1;
                target[i] = 0xFF00FF;
            }
            else {
                final int blue = source[fromPalette][i] & 0xFF;
                // Blue is assigned rather than ORed, which clears whatever the entry held before;
                // the other channels are ORed on top, which is exact only while weight stays
                // within 0 to 256, keeping each mix in 0 to 255.
                target[i] = blue + (((source[toPalette][i] & 0xFF) - blue) * weight >> 8);
                final int green = source[fromPalette][i] >> 8 & 0xFF;
                final int mixedGreen = green + (((source[toPalette][i] >> 8 & 0xFF) - green) * weight >> 8);
                target[i] |= mixedGreen << 8;
                final int red = source[fromPalette][i] >> 16 & 0xFF;
                final int mixedRed = red + (((source[toPalette][i] >> 16 & 0xFF) - red) * weight >> 8);
                target[i] |= mixedRed << 16;
                final int alpha = source[fromPalette][i] >> 24 & 0xFF;
                final int mixedAlpha = alpha + (((source[toPalette][i] >> 24 & 0xFF) - alpha) * weight >> 8);
                target[i] |= mixedAlpha << 24;
                // Filtering happens after mixing, but the translucency test below uses the
                // unfiltered alpha.
                if (filter) {
                    target[i] = Resources.filterColor(target[i]);
                }
                if (mixedAlpha != 255) {
                    translucent = 1;
                }
            }
        }
           
        if (translucent != 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds the Image-cache form of a frame for the sprite's current SpriteData palette. The
     * frame is painted unscaled over a magenta fill, read back as ARGB, then resampled into levels
     * images whose scale runs from 1/levels up to full size. The sprite is stored with put at the
     * end; for a sprite already in the map, that replaces the entry with itself.
     */
    static void prepareImages(int spriteId, int frameId, int levels, int filterModeIndex) {
        final int paletteCount = Resources.sprites[spriteId].paletteCount;
        final int currentPalette = Resources.sprites[spriteId].getCurrentPalette();
        Sprite sprite = get(key(spriteId, frameId, false, false));
        if (sprite == null) {
            sprite = new Sprite(spriteId, frameId, -1, false);
            // Four shorts per level; a sprite first prepared with some level count keeps that
            // layout when later palettes are rendered.
            sprite.frameInfo = new short[levels << 2];
            sprite.scaledImages = new Image[paletteCount][];
        }
        final short[] frameInfo = sprite.frameInfo;
        final Image[][] images = sprite.scaledImages;
        // Returns when this palette's images already exist; frameInfo was filled by the call that
        // built them.
        if (images[currentPalette] != null) {
            return;
        }
        final int[] rect = new int[4];
        Resources.sprites[spriteId].getFrameRect(rect, frameId, 0, 0, 0);
        final int left = rect[0];
        final int top = rect[1];
        final int width = rect[2] - left;
        final int height = rect[3] - top;
        final Image image = Image.createImage(width, height);
        final Graphics graphics = image.getGraphics();
        // The device may not store 0xFF00FF exactly, so the background is matched against the
        // color the Graphics really displays for it when pixels are read back.
        final int keyColor = graphics.getDisplayColor(0xFF00FF) & 0xFFFFFF;
        graphics.setColor(0xFF00FF);
        graphics.fillRect(0, 0, width, height);
        final SpriteData spriteRecord = Resources.sprites[spriteId];
        spriteRecord.paintFrame(graphics, frameId, -left, -top, 0, 0, 0);
        // Pixels land in the shared Resources.rgbTemp, which must hold width * height entries;
        // they are consumed before this method returns.
        Resources.getImageRGB(image, Resources.rgbTemp, 0, width, 0, 0, width, height);
        // One buffer serves every level, since a level never exceeds width by height: the scale
        // never goes above 1 << 12.
        final int[] pixels = new int[width * height];
        images[currentPalette] = new Image[levels];
        for (int level = 0; level < levels; ++level) {
            // Scale in units where 1 << 12 is full size: with levels = 4, the levels get 1024,
            // 2048, 3072 and 4096, from a quarter of the frame up to the whole.
            final int scale = (level + 1 << 12) / levels;
            int scaledWidth = Screen.fixedToInt(width * scale);
            int scaledHeight = Screen.fixedToInt(height * scale);
            // Very small frames still get at least one pixel per level.
            if (scaledWidth < 1) {
                scaledWidth = 1;
            }
            if (scaledHeight < 1) {
                scaledHeight = 1;
            }
            frameInfo[level << 2] = (short)scaledWidth;
            frameInfo[(level << 2) + 1] = (short)scaledHeight;
            // The frame's origin offset is scaled by the same factor, so drawSprite can place each
            // level relative to the anchor point.
            frameInfo[(level << 2) + 2] = (short)Screen.fixedToInt(rect[0] * scale);
            frameInfo[(level << 2) + 3] = (short)Screen.fixedToInt(rect[1] * scale);
            for (int y = 0; y < scaledHeight; ++y) {
                for (int x = 0; x < scaledWidth; ++x) {
                    // Inverse mapping from the centre: each output pixel's distance from the
                    // scaled centre is divided by the scale, added to the source centre and
                    // clamped into the frame. Example: for a level 10 wide taken from a 40 wide
                    // frame at scale 1024, column 0 maps to (-5 << 12) / 1024 + 20 = 0 and column
                    // 9 to (4 << 12) / 1024 + 20 = 36.
                    int srcX = ((x - (scaledWidth >> 1) << 12) / scale + (width >> 1));
                    int srcY = ((y - (scaledHeight >> 1) << 12) / scale + (height >> 1));
                    if (srcX < 0) {
                        srcX = 0;
                    }
                    if (srcX >= width) {
                        srcX = width - 1;
                    }
                    if (srcY < 0) {
                        srcY = 0;
                    }
                    if (srcY >= height) {
                        srcY = height - 1;
                    }
                    int color = Resources.rgbTemp[srcX + srcY * width];
                    // Background pixels become 0xFF00FF, whose alpha byte is 0, so createRGBImage
                    // with processAlpha true makes them transparent.
                    if ((color & 0xFFFFFF) == keyColor) {
                        color = 0xFF00FF;
                    }
                    pixels[x + y * scaledWidth] = color;
                }
            }
            images[currentPalette][level] = Image.createRGBImage(pixels, scaledWidth, scaledHeight, true);
        }
        put(key(spriteId, frameId, false, false), sprite);
    }

    /**
     * Expands frame 0 of spriteId into dest using the palette set by setPalette, writing rows
     * startRow up to endRow with rowLength entries per row. Only indexed frames are written; when
     * the frame has no indexedPixels, or its rgbPixels match the palette, dest comes back
     * untouched. Returns null when the frame is not prepared, rowLength is 0 or the frame height
     * is 0; otherwise it returns dest, even when a copy stopped partway.
     */
    public static int[] renderToArray(final int[] dest, final int spriteId, final int x, final int y, final int rowLength, final int height, final int startRow, final int endRow, final int flags, final boolean flip) {
        final Sprite sprite = get(key(spriteId, 0, false, false));
        if (sprite == null) {
            new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(0).append(" yet!");
            return null;
        }
        final int currentPalette = Sprite.palette;
        int[] colors = null;
        byte[] indices = null;
        if (sprite.indexedPixels != null && (sprite.rgbPixels == null || currentPalette != sprite.rgbPalette)) {
            // Prefers the working palette and falls back to the unmodified copy when the slot has
            // no working palettes.
            if (currentPalettes[spriteId] != null) {
                colors = currentPalettes[spriteId][currentPalette];
            }
            else {
                colors = originalPalettes[spriteId][currentPalette];
            }
            indices = sprite.indexedPixels;
        }
        final int frameWidth = (0xFFFF & sprite.frameInfo[0]);
        final int frameHeight = (0xFFFF & sprite.frameInfo[1]);
        if (rowLength == 0) {
            return null;
        }
        if (frameHeight == 0) {
            return null;
        }
        // Columns past the frame width repeat the source row from its start. Example: frame width
        // 3 and rowLength 5 fill columns 0 to 2 from source columns 0 to 2, then columns 3 and 4
        // from source columns 0 and 1.
        int firstPart = rowLength;
        if (frameWidth < rowLength) {
            firstPart = frameWidth;
        }
        try {
            if (indices != null) {
                if (firstPart > 0) {
                    copyRows(sprite, dest, null, 0, 0, firstPart, startRow, endRow, rowLength, colors, indices, 0);
                }
                if (firstPart < rowLength) {
                    copyRows(sprite, dest, null, 0, firstPart, rowLength, startRow, endRow, rowLength, colors, indices, 0);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return dest;
    }

    /**
     * Copies columns colStart up to colEnd of each row from indices, through colors, into dest,
     * using scanLength as the dest row stride and the frame width as the source stride. Source
     * reading always starts at the beginning of the source row minus srcOffset, whatever colStart
     * is. endRow must not be below startRow: the loop stops only on equality, so otherwise it runs
     * until the bounds check throws.
     */
    private static void copyRows(final Sprite sprite, final int[] dest, final int[] rgb, final int srcOffset, final int colStart, final int colEnd, final int startRow, final int endRow, final int scanLength, final int[] colors, final byte[] indices, final int flags) throws Exception {
        int row = startRow;
        int out = startRow * scanLength + colStart;
        if ((flags & rowResetFlag) != 0x0) {
            out = 0;
        }
        final int frameWidth = (0xFFFF & sprite.frameInfo[0]);
        while (row != endRow) {
            int src = row * frameWidth - srcOffset;
            int col = colStart;
            // Checked before each row, so a row that would overrun is reported and aborted before
            // any of it is written.
            if (dest.length < out + colEnd - colStart || indices.length < src + colEnd - colStart) {
                Log.error("Smth wrong in PrepareRGBArray");
                throw new Exception();
            }
            for (; col < colEnd; ++col) {
                // Indices are masked to 0 to 255 because slots above 127 are stored as negative
                // bytes.
                dest[out] = colors[0xFF & indices[src]];
                ++src;
                ++out;
            }
            ++row;
            int rowStart;
            if ((flags & rowResetFlag) != 0x0) {
                rowStart = (row - startRow) * scanLength;
            }
            else {
                rowStart = row * scanLength;
            }
            out = rowStart + colStart;
        }
    }

    /**
     * Scales, clips and draws a prepared frame, or returns the shared scratch buffer when
     * returnBuffer is set; no separate save target is used.
     */
    public static int[] renderScaled(final int spriteId, final int frameId, final int scale, final int x, final int y, final int clipWidth, final int clipHeight, final int flags, final boolean isTexture, final boolean returnBuffer) {
        return renderScaledInto(spriteId, frameId, scale, x, y, clipWidth, clipHeight, flags, isTexture, returnBuffer, null, false);
    }

    /**
     * Resamples the frame into rows packed from index 0 of the output buffer, clipped to a
     * clipWidth by clipHeight area, with x, y as the anchor. The frame's stored offsets are scaled
     * and added, so mirroring reflects the frame about the anchor. Flag bits 1 and 2 reverse the
     * column and row walk rather than the data. Returns Resources.rgbTemp only when returnBuffer
     * is set and onlySave is not; in every other case, including unprepared frames, empty scaled
     * sizes and a visible area too big for rgbTemp, it returns null.
     */
    public static int[] renderScaledInto(int spriteId, final int frameId, final int scale, int x, int y, final int clipWidth, final int clipHeight, final int flags, final boolean isTexture, final boolean returnBuffer, final int[] saveTo, final boolean onlySave) {
        final Sprite sprite = get(key(spriteId, frameId, false, isTexture));
        if (sprite == null) {
            new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(frameId).append(" yet!");
            return null;
        }
        if (isTexture) {
            spriteId += 179;
        }
        final int currentPalette = Sprite.palette;
        int[] colors = null;
        byte[] indices = null;
        int[] rgb = null;
        // Indexed pixels are used unless RGB pixels exist for exactly this palette.
        if (sprite.indexedPixels != null && (sprite.rgbPixels == null || currentPalette != sprite.rgbPalette)) {
            if (currentPalettes[spriteId] != null) {
                if (currentPalettes[spriteId] != null) {
                    colors = currentPalettes[spriteId][currentPalette];
                }
                else {
                    colors = originalPalettes[spriteId][currentPalette];
                }
            }
            indices = sprite.indexedPixels;
        }
        else {
            rgb = sprite.rgbPixels;
        }
        final int frameWidth = (0xFFFF & sprite.frameInfo[0]);
        final int frameHeight = (0xFFFF & sprite.frameInfo[1]);
        final short offsetX = sprite.frameInfo[2];
        final short offsetY = sprite.frameInfo[3];
        int clipLeft = 0;
        int clipTop = 0;
        int clipRight = 0;
        int clipBottom = 0;
        // Scaled frame bounds relative to the anchor: left and top come from the stored offsets,
        // right and bottom from offset plus size, and the scaled size is taken as the difference
        // of the scaled edges.
        final int left = Screen.fixedToInt(offsetX * scale);
        final int top = Screen.fixedToInt(offsetY * scale);
        final int right = Screen.fixedToInt((frameWidth + offsetX) * scale);
        final int bottom = Screen.fixedToInt((frameHeight + offsetY) * scale);
        final int scaledWidth = right - left;
        final int scaledHeight = bottom - top;
        if (scaledWidth == 0) {
            return null;
        }
        if (scaledHeight == 0) {
            return null;
        }
        int colStart;
        int colEnd;
        int colStep;
        int drawX;
        // Bit 1 of the flags mirrors horizontally
        if ((flags & 1) == 0x0) {
            // clipRight and clipLeft count scaled columns that fall past clipWidth and before 0.
            // Example: x = -5 with left 0, right 20 and clipWidth 240 gives clipLeft 5, x moved to
            // 0, columns 5 to 19 and drawX 0.
            if (x + right > clipWidth) {
                clipRight = x + right - clipWidth;
            }
            if (x + left < 0) {
                clipLeft = -(x + left);
                x += clipLeft;
            }
            colStart = clipLeft;
            colEnd = scaledWidth - clipRight;
            colStep = 1;
            drawX = x + left;
        }
        else {
            // Mirrored, the frame spans x - right to x - left on screen, so overhang past
            // clipWidth trims the low-numbered columns (clipLeft) and overhang before 0 trims the
            // high ones (clipRight); columns then run from scaledWidth - 1 - clipRight down to
            // clipLeft.
            if (x - left > clipWidth) {
                clipLeft = x - left - clipWidth;
            }
            if (x - right < 0) {
                clipRight = -(x - right);
                x += clipRight;
            }
            colStart = scaledWidth - 1 - clipRight;
            colEnd = clipLeft - 1;
            colStep = -1;
            drawX = x - right;
        }
        int rowStart;
        int rowEnd;
        int rowStep;
        int drawY;
        // Bit 2 of the flags mirrors vertically
        if ((flags & 2) == 0x0) {
            if (y + bottom > clipHeight) {
                clipBottom = y + bottom - clipHeight;
            }
            if (y + top < 0) {
                clipTop = -(y + top);
                y += clipTop;
            }
            rowStart = clipTop;
            rowEnd = scaledHeight - clipBottom;
            rowStep = 1;
            drawY = y + top;
        }
        else {
            // Same scheme vertically: rows run from scaledHeight - 1 - clipBottom down to clipTop.
            if (y - top > clipHeight) {
                clipTop = y - top - clipHeight;
            }
            if (y - bottom < 0) {
                clipBottom = -(y - bottom);
                y += clipBottom;
            }
            rowStart = scaledHeight - 1 - clipBottom;
            rowEnd = clipTop - 1;
            rowStep = -1;
            drawY = y - bottom;
        }
        // The packed visible block must be strictly smaller than rgbTemp.
        if ((scaledWidth - clipLeft - clipRight) * (scaledHeight - clipTop - clipBottom) >= Resources.rgbTemp.length) {
            return null;
        }
        if (scaledWidth - clipLeft - clipRight <= 0 || scaledHeight - clipTop - clipBottom <= 0) {
            return null;
        }
        final int startCol = colStart;
        final int startRow = rowStart;
        // Source step per output pixel, in the fixed-point units of srcX and srcY: fixedOne
        // squared over scale, so halving the scale doubles the step.
        final int stepX = Screen.fixedOne * Screen.fixedOne / scale;
        final int stepY = stepX;
        int srcX;
        if (colStep > 0) {
            srcX = startCol * stepX;
        }
        else {
            // Mirrored walks start from the last source column, backed off by clipRight steps, and
            // move backwards by stepX.
            srcX = (frameWidth - 1 << 12) - clipRight * stepX + Screen.fixedOne - 1;
        }
        int srcY;
        if (rowStep > 0) {
            srcY = startRow * stepY;
        }
        else {
            srcY = (frameHeight - 1 << 12) - clipBottom * stepY + Screen.fixedOne - 1;
        }
        final int deltaX = stepX * colStep;
        final int deltaY = stepY * rowStep;
        int out = 0;
        final int rowLen = scaledWidth - clipLeft - clipRight;
        int[] buffer;
        if (saveTo == null) {
            buffer = Resources.rgbTemp;
        }
        else {
            buffer = saveTo;
        }
        // Counts output rows whose source row lies at or below the frame bottom; the drawn height
        // is cut by that many rows.
        int stripped = 0;
        if (indices != null) {
            for (int row = startRow; row != rowEnd; row += rowStep) {
                final int sourceY = Screen.fixedToInt(srcY);
                int sourceX = srcX;
                final int rowOffset = sourceY * frameWidth;
                final int lineStart = out;
                // Rows mapping outside the frame are not written, but out still advances by rowLen
                // below, so each output row keeps its fixed slot.
                if (sourceY >= 0 && sourceY < frameHeight) {
                    for (int col = startCol; col != colEnd; col += colStep) {
                        // The source column is the whole part of the fixed-point sourceX, taken
                        // with >> 12.
                        buffer[out] = colors[indices[(sourceX >> 12) + rowOffset] & 0xFF];
                        ++out;
                        sourceX += deltaX;
                    }
                }
                else if (sourceY >= 0) {
                    ++stripped;
                }
                out = lineStart + rowLen;
                srcY += deltaY;
            }
        }
        else {
            for (int row = startRow; row != rowEnd; row += rowStep) {
                final int sourceY = Screen.fixedToInt(srcY);
                int sourceX = srcX;
                final int rowOffset = sourceY * frameWidth;
                final int lineStart = out;
                if (sourceY >= 0 && sourceY < frameHeight) {
                    for (int col = startCol; col != colEnd; col += colStep) {
                        buffer[out] = rgb[(sourceX >> 12) + rowOffset];
                        ++out;
                        sourceX += deltaX;
                    }
                }
                else if (sourceY >= 0) {
                    ++stripped;
                }
                out = lineStart + rowLen;
                srcY += deltaY;
            }
        }
        if (onlySave) {
            Image.createRGBImage(Resources.rgbTemp, scaledWidth - clipLeft - clipRight, scaledHeight - clipTop - clipBottom - stripped, true);
            return null;
        }
        // The returned array is the shared rgbTemp, with visible rows packed rowLen apart from
        // index 0; the next render or prepare overwrites it.
        if (returnBuffer) {
            return Resources.rgbTemp;
        }
        // Draws the packed block at drawX, drawY, which clipping has moved to the first visible
        // pixel.
        final int visibleHeight = scaledHeight - clipTop - clipBottom - stripped;
        final int visibleWidth = scaledWidth - clipLeft - clipRight;
        Screen.drawRGB(Screen.graphics, Resources.rgbTemp, 0, visibleWidth, drawX, drawY, visibleWidth, visibleHeight, true, true, 0);
        return null;
    }

    /**
     * Image-cache draw: picks the pre-scaled level for the requested scale and draws it whole at
     * the anchor plus that level's stored offset, with transform mapped through
     * SpriteData.transforms. A palette not rendered yet is built first, by switching the
     * SpriteData palette and calling prepareImages with four levels.
     */
    static void drawSprite(final int spriteId, final int frameId, int scale, final int x, final int y, final int transform) {
        final Sprite sprite = get(key(spriteId, frameId, false, false));
        if (sprite == null) {
            new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(frameId).append(" pal: ").append(Sprite.palette).append(" yet!");
            return;
        }
        if (sprite.scaledImages[Sprite.palette] == null) {
            Resources.sprites[spriteId].setPalette(Sprite.palette);
            prepareImages(spriteId, frameId, 4, -1);
        }
        final Image[] images = sprite.scaledImages[Sprite.palette];
        final int length = images.length;
        // Scales above full size are capped, so the top level is the largest ever drawn; there is
        // no upscaling.
        if (scale > Screen.fixedOne) {
            scale = Screen.fixedOne;
        }
        // The level is length * scale, less half a unit and less one, converted to whole units, so
        // full scale selects the last level.
        final int level = Screen.fixedToInt(length * scale - (Screen.fixedOne >> 1) - 1);
        final int infoIndex = level << 2;
        final short[] frameInfo = sprite.frameInfo;
        final int drawX = x + frameInfo[infoIndex + 2];
        final int drawY = y + frameInfo[infoIndex + 3];
        final Image image = images[level];
        Screen.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), SpriteData.transforms[transform], drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Passes levels -1, which the image-cache path rejects, so this call has an effect only on the
     * decode path.
     */
    public static void prepare(final int spriteId, final int frameId) {
        prepareFrame(spriteId, frameId, null, -1, false);
    }

    /**
     * levels is used only by the image-cache path; the decode path always stores a single
     * full-size level.
     */
    public static void prepareWithLevels(final int spriteId, final int frameId, final int levels) {
        prepareFrame(spriteId, frameId, null, levels, false);
    }

    /**
     * Decodes one frame of a SpriteData into a width by height buffer covering the frame
     * rectangle. Each module is decoded into rgbTemp, flipped or rotated by its flags and copied
     * at its offset with transparent pixels skipped, so later modules overwrite earlier ones. The
     * result becomes indexedPixels when module data was decoded, or rgbPixels when module images
     * were read. Frames with animated modules then get their own palette rows and remapped
     * indices. The entry replaces any earlier one under the same key.
     */
    private static void prepareFrame(int spriteId, final int frameId, final int[] paletteIds, final int levels, final boolean texture) {
        if (Sprite.useImageCache) {
            // The image path needs a positive level count; otherwise it returns without caching
            // anything.
            if (levels <= 0) {
                new StringBuffer().append(levels).append(" level to precalc!");
                return;
            }
            prepareImages(spriteId, frameId, levels, -1);
            return;
        }
        // The texture flag and the palette list are not taken from the arguments
        final boolean isTextureSprite = false;
        final int[] paletteList = null;
        Sprite sprite = get(key(spriteId, frameId, false, isTextureSprite));
        if (sprite == null) {
            sprite = new Sprite(spriteId, frameId, -1, isTextureSprite);
            // No palette has RGB pixels yet, so renderers pick indexedPixels whenever they exist.
            sprite.rgbPalette = -1;
        }
        SpriteData data;
        if (isTextureSprite) {
            data = Resources.textureSprites[spriteId];
        }
        else {
            data = Resources.sprites[spriteId];
        }
        if (isTextureSprite) {
            spriteId += 179;
        }
        sprite.transparentIndex = 0;
        // transparentIndex ends up as the result for the last palette, and stays 0 when there is
        // no module data.
        if (data.moduleData != null) {
            if (paletteList == null) {
                for (int p = 0; p < data.paletteCount; ++p) {
                    sprite.transparentIndex = preparePalette(spriteId, p, isTextureSprite);
                }
            }
            else {
                for (int p = 0; p < paletteList.length; ++p) {
                    sprite.transparentIndex = preparePalette(spriteId, paletteList[p], isTextureSprite);
                }
            }
        }
        int indexed = 0;
        final int[] rect = new int[4];
        data.getFrameRect(rect, frameId, 0, 0, 0);
        final int left = rect[0];
        final int top = rect[1];
        final int width = rect[2] - rect[0];
        final int height = rect[3] - rect[1];
        final int[] pixels = new int[width * height];
        // Starts fully transparent; in RGB mode the fill value is 0, whose alpha byte is also 0.
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = sprite.transparentIndex;
        }
        short moduleCount;
        // Flag bit 0x100000 switches both the module count and the module ids to the alternate
        // tables.
        if ((data.flags & 0x100000) != 0x0) {
            moduleCount = data.frameModuleCountsAlt[frameId];
        }
        else {
            moduleCount = data.frameModuleCounts[frameId];
        }
        int moduleIndex = data.frameModuleStart[frameId];
        for (int m = 0; m < moduleCount; ++m) {
            int module;
            if ((data.flags & 0x100000) != 0x0) {
                module = (data.frameModuleIdsAlt[moduleIndex] & 0xFF);
            }
            else {
                module = (data.frameModuleIds[moduleIndex] & 0xFF);
            }
            // Module offsets are made relative to the frame's top-left, so they index pixels
            // directly.
            final int offX = data.frameModuleX[moduleIndex] - left;
            final int offY = data.frameModuleY[moduleIndex] - top;
            final byte moduleFlags = data.frameModuleFlags[moduleIndex];
            final byte moduleWidth = data.moduleWidths[module];
            final byte moduleHeight = data.moduleHeights[module];
            if (data.getModuleType(module) == 0) {
                if (data.moduleData != null) {
                    int offset = data.moduleDataOffsets[module];
                    final int sizeX = data.getModuleWidth(module);
                    final int sizeY = data.getModuleHeight(module);
                    final byte[] moduleData = data.moduleData;
                    int pos = 0;
                    final int total = sizeX * sizeY;
                    // The decoded module is written to rgbTemp from index 0, so rgbTemp must hold
                    // sizeX * sizeY entries.
                    if (total > Resources.rgbTemp.length) {
                        new StringBuffer().append("ERROR: sizeX x sizeY > s_rgbTemp.length (").append(sizeX).append(" x ").append(sizeY).append(" = ").append(total).append(" > ").append(Resources.rgbTemp.length).append(") !!!");
                    }
                    final int[] buffer = Resources.rgbTemp;
                    // Run-length format with both fields in one byte: the bits under rleColorMask
                    // are the index, and the bits from rleLengthShift up are the run, one less
                    // than the pixel count because the loop tests run-- >= 0. Example: mask 0x0F,
                    // shift 4 and byte 0x23 write index 3 three times.
                    if (data.encoding == 25840) {
                        while (pos < total) {
                            final int value = moduleData[offset++] & 0xFF;
                            final int color = value & data.rleColorMask;
                            int run = value >> data.rleLengthShift;
                            while (run-- >= 0) {
                                buffer[pos++] = color;
                            }
                        }
                    }
                    else if (data.encoding == 10225) {
                        while (pos < total) {
                            int value = moduleData[offset++] & 0xFF;
                            if (value > 127) {
                                final int color = moduleData[offset++] & 0xFF;
                                value -= 128;
                                while (value-- > 0) {
                                    buffer[pos++] = color;
                                }
                                continue;
                            }
                            buffer[pos++] = value;
                        }
                    }
                    else if (data.encoding == 22258) {
                        while (pos < total) {
                            int value = moduleData[offset++] & 0xFF;
                            if (value > 127) {
                                value -= 128;
                                while (value-- > 0) {
                                    buffer[pos++] = moduleData[offset++] & 0xFF;
                                }
                                continue;
                            }
                            final int color = moduleData[offset++] & 0xFF;
                            while (value-- > 0) {
                                buffer[pos++] = color;
                            }
                        }
                    }
                    else if (data.encoding == 5632) {
                        while (pos < total) {
                            final byte packed = moduleData[offset++];
                            buffer[pos++] = (packed >> 4 & 0xF);
                            buffer[pos++] = (packed & 0xF);
                        }
                    }
                    else if (data.encoding == 1024) {
                        while (pos < total) {
                            final byte packed = moduleData[offset++];
                            buffer[pos++] = (packed >> 6 & 0x3);
                            buffer[pos++] = (packed >> 4 & 0x3);
                            buffer[pos++] = (packed >> 2 & 0x3);
                            buffer[pos++] = (packed & 0x3);
                        }
                    }
                    else if (data.encoding == 512) {
                        while (pos < total) {
                            final byte packed = moduleData[offset++];
                            buffer[pos++] = (packed >> 7 & 0x1);
                            buffer[pos++] = (packed >> 6 & 0x1);
                            buffer[pos++] = (packed >> 5 & 0x1);
                            buffer[pos++] = (packed >> 4 & 0x1);
                            buffer[pos++] = (packed >> 3 & 0x1);
                            buffer[pos++] = (packed >> 2 & 0x1);
                            buffer[pos++] = (packed >> 1 & 0x1);
                            buffer[pos++] = (packed & 0x1);
                        }
                    }
                    else if (data.encoding == 22018) {
                        while (pos < total) {
                            buffer[pos++] = (moduleData[offset++] & 0xFF);
                        }
                    }
                    else {
                        new StringBuffer().append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ").append(data.encoding);
                    }
                    // Set per module, so the last module decoded or read decides whether the frame
                    // is stored as indices or as RGB.
                    indexed = 1;
                }
                else if (data.moduleImages != null && data.moduleImages[data.getCurrentPalette()] != null && data.moduleImages[data.getCurrentPalette()][module] != null) {
                    Resources.getImageRGB(data.moduleImages[data.getCurrentPalette()][module], Resources.rgbTemp, 0, moduleWidth, 0, 0, moduleWidth, moduleHeight);
                    indexed = 0;
                    sprite.rgbPalette = data.getCurrentPalette();
                }
                else {
                    new StringBuffer().append("PrepareZoomedSprite: module data not avaible spriteID=").append(spriteId).append(" frameID=").append(frameId).append(" isTexture=").append(isTextureSprite);
                }
                // The low three flag bits select the module's flip/rotation
                switch (moduleFlags & 7) {
                    // Each case copies module pixel (row, col) to a frame position. Cases 4 to 7
                    // swap axes, so there the module covers moduleHeight columns and moduleWidth
                    // rows. Case 0 keeps the layout.
                    case 0: {
                        for (int row = 0; row < moduleHeight; ++row) {
                            for (int col = 0; col < moduleWidth; ++col) {
                                final int src = row * moduleWidth + col;
                                final int dst = (offY + row) * width + offX + col;
                                // Indexed pixels equal to transparentIndex and RGB pixels with
                                // alpha 0 are skipped, so earlier modules show through.
                                if (indexed != 0) {
                                    if (Resources.rgbTemp[src] != sprite.transparentIndex) {
                                        pixels[dst] = Resources.rgbTemp[src];
                                    }
                                }
                                else if ((Resources.rgbTemp[src] & 0xFF000000) != 0x0) {
                                    pixels[dst] = Resources.rgbTemp[src];
                                }
                            }
                        }
                        break;
                    }
                    // Mirrors the columns.
                    case 1: {
                        for (int row = 0; row < moduleHeight; ++row) {
                            for (int col = 0; col < moduleWidth; ++col) {
                                final int src = row * moduleWidth + col;
                                final int dst = (offY + row) * width + offX + (moduleWidth - col - 1);
                                if (indexed != 0) {
                                    if (Resources.rgbTemp[src] != sprite.transparentIndex) {
                                        pixels[dst] = Resources.rgbTemp[src];
                                    }
                                }
                                else if ((Resources.rgbTemp[src] & 0xFF000000) != 0x0) {
                                    pixels[dst] = Resources.rgbTemp[src];
                                }
                            }
                        }
                        break;
                    }
                    // Mirrors the rows.
                    case 2: {
                        for (int row = 0; row < moduleHeight; ++row) {
                            for (int col = 0; col < moduleWidth; ++col) {
                                final int src = row * moduleWidth + col;
                                final int dst = (offY + (moduleHeight - row - 1)) * width + offX + col;
                                if (indexed != 0) {
                                    if (Resources.rgbTemp[src] != sprite.transparentIndex) {
                                        pixels[dst] = Resources.rgbTemp[src];
                                    }
                                }
                                else if ((Resources.rgbTemp[src] & 0xFF000000) != 0x0) {
                                    pixels[dst] = Resources.rgbTemp[src];
                                }
                            }
                        }
                        break;
                    }
                    // Mirrors both axes, a half turn.
                    case 3: {
                        for (int row = 0; row < moduleHeight; ++row) {
                            for (int col = 0; col < moduleWidth; ++col) {
                                final int src = row * moduleWidth + col;
                                final int dst = (offY + (moduleHeight - row - 1)) * width + offX + (moduleWidth - col - 1);
                                if (indexed != 0) {
                                    if (Resources.rgbTemp[src] != sprite.transparentIndex) {
                                        pixels[dst] = Resources.rgbTemp[src];
                                    }
                                }
                                else if ((Resources.rgbTemp[src] & 0xFF000000) != 0x0) {
                                    pixels[dst] = Resources.rgbTemp[src];
                                }
                            }
                        }
                        break;
                    }
                    // Pixel (row, col) goes to frame row col and column moduleHeight - 1 - row: a
                    // quarter turn clockwise, so the module's top-left lands at the top-right.
                    case 4: {
                        for (int row = 0; row < moduleHeight; ++row) {
                            for (int col = 0; col < moduleWidth; ++col) {
                                final int src = row * moduleWidth + col;
                                final int dst = (offY + col) * width + offX + (moduleHeight - row - 1);
                                if (indexed != 0) {
                                    if (Resources.rgbTemp[src] != sprite.transparentIndex) {
                                        pixels[dst] = Resources.rgbTemp[src];
                                    }
                                }
                                else if ((Resources.rgbTemp[src] & 0xFF000000) != 0x0) {
                                    pixels[dst] = Resources.rgbTemp[src];
                                }
                            }
                        }
                        break;
                    }
                    // Transposes the module: its rows become columns.
                    case 5: {
                        for (int row = 0; row < moduleHeight; ++row) {
                            for (int col = 0; col < moduleWidth; ++col) {
                                final int src = row * moduleWidth + col;
                                final int dst = (offY + col) * width + offX + row;
                                if (indexed != 0) {
                                    if (Resources.rgbTemp[src] != sprite.transparentIndex) {
                                        pixels[dst] = Resources.rgbTemp[src];
                                    }
                                }
                                else if ((Resources.rgbTemp[src] & 0xFF000000) != 0x0) {
                                    pixels[dst] = Resources.rgbTemp[src];
                                }
                            }
                        }
                        break;
                    }
                    // Transposes across the other diagonal: (0, 0) lands at the bottom-right of
                    // the swapped footprint.
                    case 6: {
                        for (int row = 0; row < moduleHeight; ++row) {
                            for (int col = 0; col < moduleWidth; ++col) {
                                final int src = row * moduleWidth + col;
                                final int dst = (offY + (moduleWidth - col - 1)) * width + offX + (moduleHeight - row - 1);
                                if (indexed != 0) {
                                    if (Resources.rgbTemp[src] != sprite.transparentIndex) {
                                        pixels[dst] = Resources.rgbTemp[src];
                                    }
                                }
                                else if ((Resources.rgbTemp[src] & 0xFF000000) != 0x0) {
                                    pixels[dst] = Resources.rgbTemp[src];
                                }
                            }
                        }
                        break;
                    }
                    // A quarter turn counterclockwise: (0, 0) lands at the bottom-left.
                    case 7: {
                        for (int row = 0; row < moduleHeight; ++row) {
                            for (int col = 0; col < moduleWidth; ++col) {
                                final int src = row * moduleWidth + col;
                                final int dst = (offY + (moduleWidth - col - 1)) * width + offX + row;
                                if (indexed != 0) {
                                    if (Resources.rgbTemp[src] != sprite.transparentIndex) {
                                        pixels[dst] = Resources.rgbTemp[src];
                                    }
                                }
                                else if ((Resources.rgbTemp[src] & 0xFF000000) != 0x0) {
                                    pixels[dst] = Resources.rgbTemp[src];
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else if (data.getModuleType(module) == 1) {
                ++sprite.animatedModuleCount;
            }
            ++moduleIndex;
        }
        if (indexed != 0) {
            // Built only while indexedPixels is null, so a later preparation keeps the bytes
            // already stored unless the animated step below replaces them.
            if (sprite.indexedPixels == null) {
                sprite.indexedPixels = new byte[pixels.length];
                for (int i = 0; i < pixels.length; ++i) {
                    sprite.indexedPixels[i] = (byte)pixels[i];
                }
            }
            // Palettes are prepared again here; entries already cached are kept.
            if (paletteList == null) {
                for (int p = 0; p < data.paletteCount; ++p) {
                    preparePalette(spriteId, p, isTextureSprite);
                }
            }
            else {
                for (int p = 0; p < paletteList.length; ++p) {
                    preparePalette(spriteId, paletteList[p], isTextureSprite);
                }
            }
        }
        else {
            // In RGB mode, pixels holds ARGB values.
            sprite.rgbPixels = pixels;
        }
        // Remapping uses rows 1 and 2 of localPalettes and palette 1 of the data, so it needs at
        // least two palettes and indexed pixel values below 256.
        if (sprite.animatedModuleCount > 0) {
            sprite.blendPalettes = new int[1][256];
            sprite.colorGroups = new int[256];
            sprite.localPalettes = new int[data.paletteCount + 1][256];
            // Each palette is copied into its 256-entry row and the rest of the row is padded with
            // 0xFF00FF, which marks a slot as free; the extra row at index paletteCount is not
            // filled here.
            for (int p = 0; p < originalPalettes[spriteId].length; ++p) {
                System.arraycopy(originalPalettes[spriteId][p], 0, sprite.localPalettes[p], 0, originalPalettes[spriteId][p].length);
                for (int c = originalPalettes[spriteId][p].length; c < sprite.localPalettes[0].length; ++c) {
                    sprite.localPalettes[p][c] = 0xFF00FF;
                }
            }
            // The search for free slots begins one past the end of palette 1's own colors.
            int freeSlot = originalPalettes[spriteId][1].length + 1;
            int animModuleIndex = data.frameModuleStart[frameId];
            int group = 0;
            // keyIndex is the first palette 1 entry with RGB 0xFF00FF, or 0 when there is none;
            // only pixel indices below it get new slots.
            int keyIndex = 0;
            for (int c = 0; c < data.palettes[1].length; ++c) {
                if ((data.palettes[1][c] & 0xFFFFFF) == 0xFF00FF) {
                    keyIndex = c;
                    break;
                }
            }
            // Gives each animated module its own palette slots, randomly seeded from palette 0 or 1
            for (int m = 0; m < moduleCount; ++m) {
                int module;
                if ((data.flags & 0x100000) != 0x0) {
                    module = (data.frameModuleIdsAlt[animModuleIndex] & 0xFF);
                }
                else {
                    module = (data.frameModuleIds[animModuleIndex] & 0xFF);
                }
                int useSecond;
                // A coin flip for each module, drawn even for modules that are not animated, picks
                // whether new slots take their color from palette 0 or palette 1.
                if (Screen.random(0, 100) < 50) {
                    useSecond = 1;
                }
                else {
                    useSecond = 0;
                }
                if (data.getModuleType(module) == 1) {
                    final int offX = data.frameModuleX[animModuleIndex] - left;
                    final int offY = data.frameModuleY[animModuleIndex] - top;
                    final byte moduleWidth = data.moduleWidths[module];
                    final byte moduleHeight = data.moduleHeights[module];
                    final int searchStart = freeSlot;
                    // The module's area is walked column by column; each pixel index is looked up
                    // as a color and matched against palette 1 slots starting from the module's
                    // first slot.
                    for (int px = offX; px < offX + moduleWidth; ++px) {
                        for (int py = offY; py < offY + moduleHeight; ++py) {
                            final int colorIndex = pixels[py * width + px];
                            int color;
                            if (useSecond != 0) {
                                color = sprite.localPalettes[1][colorIndex];
                            }
                            else {
                                color = sprite.localPalettes[0][colorIndex];
                            }
                            int slot = searchStart;
                            while (slot < sprite.localPalettes[1].length) {
                                // A slot already holding the color is reused, so all pixels of one
                                // color in a module share a slot.
                                if (sprite.localPalettes[1][slot] == color) {
                                    pixels[py * width + px] = slot;
                                    break;
                                }
                                // A slot holding another color means the search goes on. A free
                                // slot ends the search either way: it is claimed only for indices
                                // below keyIndex, and otherwise the pixel keeps its index. A
                                // search that runs past slot 255 also leaves the pixel as it was.
                                if (sprite.localPalettes[1][slot] != 0xFF00FF) {
                                    ++slot;
                                    continue;
                                }
                                if (colorIndex < keyIndex) {
                                    sprite.localPalettes[1][slot] = color;
                                    // The claimed slot repeats the original index's color in every
                                    // other row, so only palette 1 differs per module.
                                    for (int p = 0; p < sprite.localPalettes.length; ++p) {
                                        if (p != 1) {
                                            sprite.localPalettes[p][slot] = sprite.localPalettes[p][colorIndex];
                                        }
                                    }
                                    sprite.colorGroups[slot] = group;
                                    pixels[py * width + px] = slot;
                                    freeSlot = slot;
                                }
                                break;
                            }
                        }
                    }
                    // The next module searches from two past the last claimed slot, so no two
                    // modules share a slot.
                    freeSlot += 2;
                    ++group;
                }
                ++animModuleIndex;
            }
            // Row 2 becomes row 0 darkened by Resources.shadeColor with -50, overwriting the copy
            // of palette 2.
            for (int c = 0; c < sprite.localPalettes[0].length; ++c) {
                sprite.localPalettes[2][c] = Resources.shadeColor(sprite.localPalettes[0][c], -50);
            }
            // blendPalettes starts as a copy of the remapped palette 1, and indexedPixels is
            // rebuilt from the remapped buffer, replacing the bytes stored above.
            System.arraycopy(sprite.localPalettes[1], 0, sprite.blendPalettes[0], 0, sprite.localPalettes[0].length);
            sprite.indexedPixels = new byte[pixels.length];
            for (int i = 0; i < pixels.length; ++i) {
                sprite.indexedPixels[i] = (byte)pixels[i];
            }
        }
        // The decode path always stores one level of four shorts, replacing any multi-level info
        // from prepareImages, so getScaledHeight falls back to scaling the stored height.
        sprite.frameInfo = new short[4];
        sprite.frameInfo[0] = (short)width;
        sprite.frameInfo[1] = (short)height;
        sprite.frameInfo[2] = (short)left;
        sprite.frameInfo[3] = (short)top;
        if (isTextureSprite) {
            spriteId -= 179;
        }
        put(key(spriteId, frameId, false, isTextureSprite), sprite);
    }

    /**
     * Deletes the entry for a plain, non-texture frame by shifting later entries down one slot; an
     * absent key leaves the map unchanged. Palette tables are not touched.
     */
    public static void remove(final int spriteId, final int frameId) {
        final int key = key(spriteId, frameId, false, false);
        if (count > 0) {
            final int index = binarySearch(keys, 0, count - 1, key);
            if (keys[index] == key) {
                for (int i = index; i < count; ++i) {
                    keys[i] = keys[i + 1];
                    sprites[i] = sprites[i + 1];
                }
                --count;
            }
        }
    }

    /**
     * Drops the cached palette copies for one palette slot, each palette and then the rows
     * themselves; the next preparePalette call allocates and copies them afresh. The argument is
     * used directly as a palette slot, so a texture sprite needs its 179 offset added. Frame
     * entries in the map are left in place.
     */
    public static void releaseFrames(final int spriteId) {
        if (originalPalettes[spriteId] != null) {
            for (int i = 0; i < originalPalettes[spriteId].length; ++i) {
                originalPalettes[spriteId][i] = null;
            }
        }
        if (currentPalettes[spriteId] != null) {
            for (int j = 0; j < currentPalettes[spriteId].length; ++j) {
                currentPalettes[spriteId][j] = null;
            }
        }
        originalPalettes[spriteId] = null;
        currentPalettes[spriteId] = null;
    }

    /**
     * Draws through the Image cache, or through renderScaled clipped to the screen size; in the
     * second case, transform is passed on as the mirror flags.
     */
    public static void draw(final int spriteId, final int frameId, final int scale, final int x, final int y, final int transform, final boolean isTexture) {
        if (useImageCache) {
            drawSprite(spriteId, frameId, scale, x, y, transform);
            return;
        }
        renderScaled(spriteId, frameId, scale, x, y, Screen.screenWidth, Screen.screenHeight, transform, false, false);
    }

    /**
     * Height of a prepared frame at the given scale. With multi-level info from prepareImages, it
     * returns the stored height of the level drawSprite would pick, using the same formula; with a
     * single level, it scales the stored height. Returns 0 for an unprepared frame.
     */
    public static int getScaledHeight(final int spriteId, final int frameId, final int level, int scale) {
        int objectHeight = 0;
        final Sprite sprite = get(key(spriteId, frameId, false, false));
        if (sprite == null) {
            new StringBuffer().append("Not prepare spriteID:").append(spriteId).append(" frameID:").append(frameId).append(" yet!");
            return 0;
        }
        if (sprite.frameInfo.length > 4) {
            final int levels = sprite.frameInfo.length >> 2;
            if (scale > Screen.fixedOne) {
                scale = Screen.fixedOne;
            }
            final int index = Screen.fixedToInt(levels * scale - (Screen.fixedOne >> 1) - 1);
            objectHeight = sprite.frameInfo[ (index << 2) + 1];
        }
        else {
            objectHeight = Screen.fixedToInt(sprite.frameInfo[1] * scale);
        }
        return objectHeight;
    }

    /**
     * Selects palette 0 for rendering and resets the palette bookkeeping fields; the frame map and
     * the palette tables are not cleared.
     */
    public static void resetState() {
        Sprite.palette = 0;
        Sprite.paletteDirty = false;
        Sprite.previousPalette = -1;
    }

    /**
     * The index is not validated: a value outside a sprite's palette count fails when a render
     * indexes its palette tables or scaledImages.
     */
    public static void setPalette(final int palette) {
        Sprite.palette = palette;
    }
}
