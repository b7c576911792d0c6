/*
 * Measures and paints a sprite's frames from the parallel byte tables set on SpriteData. A frame's
 * modules sit at frameModuleStart[frame] onward in the per-index tables (ids, x, y, flags). The
 * field flag 0x100000 switches both the count and the id table to their Alt versions. The module
 * id then picks width, height, type and, with currentPalette, the image that paintFrame draws.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteDataImpl extends SpriteData {
    // By module: 0 for an image module, 1 for an animated area
    public byte[] moduleTypes;
    /**
     * Row of moduleImages that paintFrame draws from; setPalette changes only this.
     */
    private int currentPalette;

    public int getCurrentPalette() {
        return currentPalette;
    }

    public void setPalette(int palette) {
        currentPalette = palette;
    }

    public int getModuleType(int module) {
        return moduleTypes[module];
    }

    public int getModuleWidth(int module) {
        // & 0xFF reads the signed byte as 0..255, so a width stored as (byte)200 gives 200, not
        // -56.
        return moduleWidths[module] & 0xFF;
    }

    public int getModuleHeight(int module) {
        return moduleHeights[module] & 0xFF;
    }

    private int getFrameModuleCount(int frame) {
        if ((flags & 0x100000) != 0x0) {
            return frameModuleCountsAlt[frame];
        }
        return frameModuleCounts[frame];
    }

    private int getFrameModule(int index) {
        if ((flags & 0x100000) != 0x0) {
            return frameModuleIdsAlt[index] & 0xFF;
        }
        return frameModuleIds[index] & 0xFF;
    }

    // Sprite asks only for the frame as it stands (flags 0)
    public void getFrameRect(int[] rect, int frame, int x, int y, int flags) {
        // With a count of 0 the loop never runs and rect becomes x, y, x, y.
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        final int count = getFrameModuleCount(frame);
        for (int m = 0; m < count; ++m) {
            final int index = frameModuleStart[frame] + m;
            final int module = getFrameModule(index);
            int width = getModuleWidth(module);
            int height = getModuleHeight(module);
            // A rotated module lies its height across
            if ((frameModuleFlags[index] & 4) != 0x0) {
                width = getModuleHeight(module);
                height = getModuleWidth(module);
            }
            final int moduleLeft = frameModuleX[index];
            final int moduleTop = frameModuleY[index];
            // m == 0 seeds each bound from the first module; e.g. 4x4 at (0,0), 4x4 at (0,4) and
            // 2x8 at (4,0) give 0, 0, 6, 8.
            if (m == 0 || moduleLeft < left) {
                left = moduleLeft;
            }
            if (m == 0 || moduleTop < top) {
                top = moduleTop;
            }
            if (m == 0 || moduleLeft + width > right) {
                right = moduleLeft + width;
            }
            if (m == 0 || moduleTop + height > bottom) {
                bottom = moduleTop + height;
            }
        }
        rect[0] = left + x;
        rect[1] = top + y;
        rect[2] = right + x;
        rect[3] = bottom + y;
    }

    // Sprite paints only the frame as it stands (flags 0) and gives no hx, hy
    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        final int count = getFrameModuleCount(frame);
        for (int m = 0; m < count; ++m) {
            final int index = frameModuleStart[frame] + m;
            final int module = getFrameModule(index);
            // Type 1 modules (animated areas) are skipped here.
            if (getModuleType(module) == 0) {
                g.drawRegion(moduleImages[currentPalette][module], 0, 0, getModuleWidth(module), getModuleHeight(module), transforms[frameModuleFlags[index] & 7], x + frameModuleX[index], y + frameModuleY[index], Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
