/*
 * Registers the shader used for spell emitter drawing and defines the render type its quads are
 * batched into. The type draws position, texture and color quads with a soft circle texture and
 * glow blending, tests depth without writing it, skips culling, and outputs to
 * FilamentVfx.WORLD_TARGET. The shader field is filled when RegisterShadersEvent fires. The shader
 * state reads it through a supplier, so TYPE can be built before any shader is loaded.
 */
package com.example.immortal_cultivation_mod.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class OriginalSpellVfxRender {
    private static ShaderInstance shader;
    /**
     * 262144 is the buffer size in bytes for this type's quads.
     */
    static final RenderType TYPE = RenderType.create("original_spell_emitters", DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS, 262_144, false, false, RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                    .setTextureState(new RenderStateShard.TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/particle/legacy_soft_circle.png"), true, false))
                    .setTransparencyState(new RenderStateShard.TransparencyStateShard("spell_additive_glow", () -> {
                        RenderSystem.enableBlend();
                        // Color is source times alpha added to the destination, so overlapping
                        // glows brighten. Alpha uses ZERO and ONE, which leaves the destination
                        // alpha unchanged.
                        RenderSystem.blendFuncSeparate(
                                GlStateManager.SourceFactor.SRC_ALPHA,
                                GlStateManager.DestFactor.ONE,
                                GlStateManager.SourceFactor.ZERO,
                                GlStateManager.DestFactor.ONE);
                    }, () -> {
                        // Restores vanilla blending so later render types are unaffected.
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    }))
                    .setLightmapState(RenderStateShard.LIGHTMAP)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(FilamentVfx.WORLD_TARGET)
                    .createCompositeState(false));

    private OriginalSpellVfxRender() {}

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // The callback stores the loaded shader for the supplier above. NativeSpellVfx.reload runs
        // each time this event fires.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "original_spell_emitter"),
                DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
        NativeSpellVfx.reload();
    }
}
