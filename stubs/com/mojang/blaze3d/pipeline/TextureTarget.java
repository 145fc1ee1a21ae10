// Stand-in for Mojang's TextureTarget: only what this project calls, with plain behaviour.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) { super(useDepth); resize(width, height, clearError); }
}
