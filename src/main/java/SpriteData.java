import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteData {
    // For each module flag value (flags & 7), the MIDP transform that turns the module the way Sprite.prepareFrame places it
    public static final int[] transforms = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT270
    };

    public int paletteCount;
    // ARGB colors, [palette][index]
    public int[][] palettes;
    // 0x100000 chooses the ...Alt module counts and ids
    public int flags;
    public int encoding;
    public int rleColorMask;
    public int rleLengthShift;

    public byte[] moduleData;
    public int[] moduleDataOffsets;
    public byte[] moduleWidths;
    public byte[] moduleHeights;
    // [palette][module]
    public Image[][] moduleImages;

    public short[] frameModuleCounts;
    public short[] frameModuleCountsAlt;
    public short[] frameModuleStart;
    public byte[] frameModuleIds;
    public byte[] frameModuleIdsAlt;
    public short[] frameModuleX;
    public short[] frameModuleY;
    public byte[] frameModuleFlags;

    public abstract int getCurrentPalette();

    public abstract void setPalette(int palette);

    // 0 for an image module, 1 for an animated area
    public abstract int getModuleType(int module);

    public abstract int getModuleWidth(int module);

    public abstract int getModuleHeight(int module);

    // Left, top, right and bottom of the frame's modules, offset by x, y
    public abstract void getFrameRect(int[] rect, int frame, int x, int y, int flags);

    public abstract void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy);
}
