/*
 * Subclassing RenderType gives access to its protected render-state shards and its create factory,
 * which the static type constants are built from. energy and core return those fixed types, while
 * entity and texture derive a per-kind textured type from the kind id. billboard writes one
 * full-bright quad in the vertex layout the entity type expects. The heat-haze shader is loaded in
 * the mod-bus shader registration event and kept in a static field that stays null if loading
 * fails.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;

/**
 * Render types of the flame effects: additive energy (glow lines and shells), a brighter core
 * pass, per-kind flame billboards, the vessel particle sheet, and the optional heat-haze shader.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FlameRenderTypes extends RenderType {
    /**
     * Flame particles use the vanilla translucent particle sheet.
     */
    public static final ParticleRenderType PARTICLE = ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    private static final ResourceLocation HEAT_HAZE_ID = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod", "flame_heat_haze");
    /**
     * Lightning transparency blends additively, and the colour-only write mask leaves depth
     * untouched, so overlapping glows brighten each other instead of hiding one another. The
     * buffer holds 1536 bytes, and the type sorts its quads on upload.
     */
    private static final RenderType ENERGY = create("immortal_cultivation_mod_flame_energy",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));
    /**
     * Ordinary translucent blending with the default write mask, so unlike the energy pass the
     * core also writes depth.
     */
    private static final RenderType CORE = create("immortal_cultivation_mod_flame_core",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));
    /** Null until the shader loads; FlameHeatHaze skips the effect while it is null. */
    private static ShaderInstance heatHazeShader;

    private FlameRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    public static RenderType energy() {
        return ENERGY;
    }

    public static RenderType core() {
        return CORE;
    }

    public static ResourceLocation texture(FlameKind kind) {
        // The path comes from the kind id: a kind whose id is abc maps to
        // textures/entity/flame/abc.png in the mod namespace.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                "textures/entity/flame/" + kind.id() + ".png");
    }

    public static RenderType entity(FlameKind kind) {
        // Emissive translucent entity rendering lets the flame texture glow regardless of world
        // light.
        return RenderType.entityTranslucentEmissive(texture(kind));
    }

    /** A full-bright square of the given size centred on the pose origin, facing +Z. */
    public static void billboard(VertexConsumer out, Matrix4f matrix, float size, float alpha) {
        // Corners run around the square at plus and minus half the size; a size of 2 gives corners
        // at -1 and 1. The lower corners get v = 1, so the texture draws upright.
        float half = size * 0.5F;
        corner(out, matrix, -half, -half, 0.0F, 1.0F, alpha);
        corner(out, matrix, half, -half, 1.0F, 1.0F, alpha);
        corner(out, matrix, half, half, 1.0F, 0.0F, alpha);
        corner(out, matrix, -half, half, 0.0F, 0.0F, alpha);
    }

    private static void corner(VertexConsumer out, Matrix4f matrix, float x, float y, float u, float v, float alpha) {
        // A white vertex colour leaves the texture's colours as they are, and alpha scales its
        // opacity. Full-bright light and a fixed +Z normal keep the quad's shading independent of
        // world light.
        out.addVertex(matrix, x, y, 0.0F).setColor(1.0F, 1.0F, 1.0F, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(0.0F, 0.0F, 1.0F);
    }

    public static ShaderInstance heatHazeShader() {
        return heatHazeShader;
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        // The callback stores the shader once the event has registered it. Building the
        // ShaderInstance throws IOException when its resources cannot be read.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), HEAT_HAZE_ID,
                    DefaultVertexFormat.POSITION_TEX), shader -> heatHazeShader = shader);
        } catch (IOException exception) {
            // Without the shader the haze is simply not drawn.
            heatHazeShader = null;
        }
    }
}
