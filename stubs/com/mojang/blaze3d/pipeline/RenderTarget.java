// Stand-in for Mojang's RenderTarget: only what this project calls, with plain behaviour.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    public final boolean useDepth;
    public RenderTarget(boolean useDepth) { this.useDepth = useDepth; }
    /**
     * Only stores sizes; Mojang's version also recreates the framebuffer and its textures.
     */
    public void resize(int width, int height, boolean clearError) { this.width = this.viewWidth = width; this.height = this.viewHeight = height; }
    public void destroyBuffers() {}
    public void setFilterMode(int mode) {}
    public void bindWrite(boolean setViewport) {}
    public void unbindWrite() {}
    public void bindRead() {}
    public void unbindRead() {}
    public void clear(boolean clearError) {}
    public int getColorTextureId() { return colorTextureId; }
}
