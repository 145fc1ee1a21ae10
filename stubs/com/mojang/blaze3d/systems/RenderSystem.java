// Stand-in for Mojang's RenderSystem: only what this project calls, with plain behaviour.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4fStack;

public class RenderSystem {
    private static ShaderInstance shader;
    private static final int[] shaderTextures = new int[12];
    private static final float[] shaderColor = { 1F, 1F, 1F, 1F };
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    /**
     * Each GL-state call below has an empty body here, whereas Mojang's RenderSystem changes
     * OpenGL state.
     */
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}
    public static void blendFunc(int src, int dst) {}
    public static void blendFuncSeparate(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst, GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {}
    public static void blendFuncSeparate(int src, int dst, int srcAlpha, int dstAlpha) {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthMask(boolean flag) {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {}
    public static void lineWidth(float width) {}
    public static void bindTexture(int texture) {}
    public static void texParameter(int target, int name, int value) {}
    public static void applyModelViewMatrix() {}
    public static Matrix4fStack getModelViewStack() { return modelViewStack; }
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier == null ? null : supplier.get(); }
    public static ShaderInstance getShader() { return shader; }
    public static void setShaderTexture(int unit, int texture) { if (unit >= 0 && unit < shaderTextures.length) shaderTextures[unit] = texture; }
    /**
     * Ignores the texture here; Mojang's version resolves the location to a GL texture id.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) {}
    public static int getShaderTexture(int unit) { return unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : 0; }
    public static void setShaderColor(float r, float g, float b, float a) { shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a; }
    public static float[] getShaderColor() { return shaderColor; }
}
