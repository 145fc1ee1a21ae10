/*
 * Holds a 64x32 or 64x64 ARGB skin, copied and size-checked on construction, and reads head pixels
 * from it.
 */
package com.example.immortal_cultivation_mod.hair;

public record SkinPixels(int width, int height, int[] argb) {
    public SkinPixels {
        if (width != 64 || (height != 32 && height != 64) || argb.length != width * height) {
            throw new IllegalArgumentException("Unsupported skin dimensions");
        }
        argb = argb.clone();
    }

    /**
     * Faces 0-4 start at (8,8), (24,8), (16,8), (0,8) and (8,0), and overlay adds 32 to u. Face 0
     * overlay pixel (2,3) reads index (8+3)*64+8+32+2 = 746.
     */
    public int head(int face, boolean overlay, int x, int y) {
        if (face < 0 || face > 4 || x < 0 || x > 7 || y < 0 || y > 7) {
            throw new IllegalArgumentException("Invalid head pixel");
        }
        int[] faceU = {8, 24, 16, 0, 8};
        int[] faceV = {8, 8, 8, 8, 0};
        return argb[(faceV[face] + y) * width
                + faceU[face] + (overlay ? 32 : 0) + x];
    }

    /**
     * Swaps the red and blue bytes and keeps alpha and green, so 0xFF112233 becomes 0xFF332211.
     */
    public static int fromAbgr(int value) {
        return (value & 0xFF00FF00) | (value & 0xFF) << 16 | (value >>> 16 & 0xFF);
    }
}
