// Stand-in for Minecraft's AbstractTexture: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;
    public int getId() { return id; }
    public void setFilter(boolean blur, boolean mipmap) { this.blur = blur; this.mipmap = mipmap; }
    /**
     * Only resets the id; no GL texture is deleted here.
     */
    public void releaseId() { id = -1; }
    @Override public void close() {}
}
