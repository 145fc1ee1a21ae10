/*
 * Gives sheer cloth layers their own immediate buffer and translucent render type, and draws that
 * buffer after each living entity has rendered. Callers take a type from type() and a buffer from
 * buffers(). Asking for the buffer marks work as pending. The post-render event then flushes the
 * entity's buffers first and the cloth last, so the cloth blends over the body already drawn.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class SheerClothRenderPass {
    /**
     * One shared 256 KiB buffer holds all sheer cloth, and everything written to it between
     * flushes is drawn together.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(1 << 18));
    /**
     * Render types are built once per texture and reused from this cache.
     */
    private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();
    private static boolean pending;

    private SheerClothRenderPass() {
    }

    public static RenderType type(ResourceLocation texture) {
        return TYPES.computeIfAbsent(texture, SheerClothRenderPass::createType);
    }

    public static MultiBufferSource buffers() {
        pending = true;
        return BUFFERS;
    }

    @SubscribeEvent
    public static void afterLiving(RenderLivingEvent.Post<?, ?> event) {
        // Entities that queued no cloth skip all flushing.
        if (!pending) {
            return;
        }
        pending = false;
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource source) {
            source.endBatch();
        }
        // The main buffer source is flushed too when the event used a different one, so the body
        // is drawn before the cloth.
        MultiBufferSource.BufferSource main = Minecraft.getInstance().renderBuffers().bufferSource();
        if (main != event.getMultiBufferSource()) {
            main.endBatch();
        }
        BUFFERS.endBatch();
    }

    private static RenderType createType(ResourceLocation texture) {
        // Colour-only writes mean the cloth never writes depth, so it cannot hide geometry behind
        // it. No culling shows both faces, and the true flag sorts quads on upload.
        return RenderType.create("cultivation_sheer_cloth", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1 << 18, false, true, RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }
}
