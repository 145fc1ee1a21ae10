// Stand-in for Mojang's NativeImage: only what this project calls, with plain behaviour.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;
    public NativeImage(int width, int height, boolean calloc) { this.width = width; this.height = height; this.pixels = new int[width * height]; }
    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage img = javax.imageio.ImageIO.read(stream);
        if (img == null) throw new IOException("Could not read image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++) for (int x = 0; x < out.width; x++) {
            int argb = img.getRGB(x, y);
            out.pixels[y * out.width + x] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
        }
        return out;
    }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixelRGBA(int x, int y) { return pixels[y * width + x]; }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }
    /**
     * Empty here; Mojang's reads the bound GL texture into the image.
     */
    public void downloadTexture(int level, boolean opaque) {}
    /**
     * Frees nothing here; Mojang's version releases native pixel memory.
     */
    @Override public void close() {}
}
