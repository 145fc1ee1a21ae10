/*
 * Adds extra render passes over GeckoLib entities that SpiritualSenseClient has a reconstruction
 * for. onGeoEntityPost looks up the reconstruction by entity id and re-renders the model once with
 * a shared white emissive render type and a remapped colour. If registerShader has delivered the
 * custom shader, it renders the model again with a per-texture render type whose light and overlay
 * integers carry packed control values instead of lighting. The shader lives in a static field set
 * by the registration callback, and render types read it lazily through a supplier.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpiritualSenseClient;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Draws a spiritual-sense reconstruction over GeckoLib entities: an emissive fallback layer
 * always, plus a custom shader layer once that shader has loaded.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class SpiritualReconstructionRenderer {
    private static final ResourceLocation SHADER_ID = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod", "spiritual_reconstruction");
    /**
     * Builds one RenderType per entity texture on first request and returns the cached instance
     * afterwards, so repeated frames reuse the same render type.
     */
    private static final Function<ResourceLocation, RenderType> RENDER_TYPES =
            Util.memoize(SpiritualReconstructionRenderer::createRenderType);
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    // Emissive layer drawn for every reconstruction, even when the custom shader is unavailable.
    private static final RenderType FALLBACK_RENDER_TYPE = createFallbackRenderType();

    /**
     * Stays null until the registration callback runs; isReady checks it before the shader pass
     * uses it.
     */
    private static ShaderInstance shader;

    private SpiritualReconstructionRenderer() {}

    @SubscribeEvent
    public static void registerShader(RegisterShadersEvent event) throws IOException {
        // The callback replaces the field with each newly loaded instance.
        event.registerShader(new ShaderInstance(event.getResourceProvider(), SHADER_ID,
                DefaultVertexFormat.NEW_ENTITY), loaded -> shader = loaded);
    }

    public static boolean isReady() {
        return shader != null;
    }

    public static RenderType renderType(ResourceLocation texture) {
        return RENDER_TYPES.apply(texture);
    }

    public static RenderType fallbackRenderType() {
        return FALLBACK_RENDER_TYPE;
    }

    /** Keeps the reconstruction's colour and remaps its alpha into a fixed translucent range. */
    public static int fallbackArgb(SpiritualSenseClient.Reconstruction reconstruction) {
        int original = reconstruction.argb();
        int originalAlpha = original >>> 24 & 0xff;
        // Maps alpha 0..255 linearly onto 42..149 and clamps it to 48..132. For example, alpha 255
        // gives 149.1, which is capped to 132; alpha 100 gives 84; alpha 0 gives 42, which is
        // raised to 48. Inputs above about 214 or below about 14 hit the caps.
        int alpha = Mth.clamp(Math.round(42.0F + originalAlpha * 0.42F), 48, 132);
        // Shift and mask bind tighter than the OR, so this swaps in the new top byte and keeps the
        // original RGB bits.
        return alpha << 24 | original & 0xffffff;
    }

    /**
     * In the shader pass this value replaces the lightmap coordinate: interference goes in the low
     * half and pressure in the high half.
     */
    public static int encodedLight(SpiritualSenseClient.Reconstruction reconstruction) {
        return packControls(reconstruction.interference(), reconstruction.pressure());
    }

    /**
     * Fills the overlay slot the same way, with concealment in the low half and signatureClass in
     * the high half.
     */
    public static int encodedOverlay(SpiritualSenseClient.Reconstruction reconstruction) {
        return packControls(reconstruction.concealment(), reconstruction.signatureClass());
    }

    // Packs two 0..1 values into the low and high 16-bit halves, as the shader reads them from light/overlay.
    private static int packControls(float low, float high) {
        // Scales to a byte and clamps out-of-range input. For example, packControls(0.5F, 1.0F)
        // gives 128 | 255 << 16 = 0x00FF0080, and a negative input becomes 0.
        int lowValue = Mth.clamp(Math.round(low * 255.0F), 0, 255);
        int highValue = Mth.clamp(Math.round(high * 255.0F), 0, 255);
        return lowValue | highValue << 16;
    }

    private static RenderType createRenderType(ResourceLocation texture) {
        // Translucent with no depth test and colour-only writes, so the overlay shows through
        // other geometry without writing depth. No lightmap or overlay state is set, because those
        // vertex channels carry control data here.
        RenderType.CompositeState state = RenderType.CompositeState.builder()
                .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                .setCullState(RenderStateShard.NO_CULL)
                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                .createCompositeState(false);
        // Buffer size 1536, no crumbling, sorted on upload so translucent quads blend in order.
        return RenderType.create("immortal_cultivation_mod:spiritual_reconstruction",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true, state);
    }

    /** White quads still receive every per-vertex fallback color and emissive light. */
    private static RenderType createFallbackRenderType() {
        // Uses the vanilla translucent emissive entity shader on a white texture, so the look
        // comes from the vertex colour. Lightmap and overlay are enabled, and the caller passes
        // full brightness.
        RenderType.CompositeState state = RenderType.CompositeState.builder()
                .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getRendertypeEntityTranslucentEmissiveShader))
                .setTextureState(new RenderStateShard.TextureStateShard(WHITE_TEXTURE, false, false))
                .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                .setCullState(RenderStateShard.NO_CULL)
                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                .setLightmapState(RenderStateShard.LIGHTMAP)
                .setOverlayState(RenderStateShard.OVERLAY)
                .createCompositeState(false);
        return RenderType.create("immortal_cultivation_mod:spiritual_reconstruction_fallback",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true, state);
    }

    public static void onGeoEntityPost(GeoRenderEvent.Entity.Post event) {
        Entity entity = event.getEntity();
        SpiritualSenseClient.Reconstruction reconstruction = SpiritualSenseClient.reconstructionFor(entity.getId());
        // Returns early for entities without a reconstruction or that are not GeoAnimatable, which
        // reRender requires.
        if (reconstruction == null || !(entity instanceof GeoAnimatable animatable)) {
            return;
        }
        GeoEntityRenderer renderer = event.getRenderer();
        ResourceLocation texture = renderer.getTextureLocation(entity);
        RenderType fallback = fallbackRenderType();
        VertexConsumer fallbackVertices = event.getBufferSource().getBuffer(fallback);
        // Always drawn, even when the custom shader has not loaded.
        renderer.reRender(event.getModel(), event.getPoseStack(), event.getBufferSource(), animatable,
                fallback, fallbackVertices, event.getPartialTick(), LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, fallbackArgb(reconstruction));
        // Stops here while the shader is missing, since the custom render type's supplier would
        // yield null.
        if (!isReady()) {
            return;
        }
        RenderType renderType = renderType(texture);
        VertexConsumer vertices = event.getBufferSource().getBuffer(renderType);
        // Passes the packed controls as light and overlay, plus the reconstruction's unmodified
        // colour.
        renderer.reRender(event.getModel(), event.getPoseStack(), event.getBufferSource(), animatable,
                renderType, vertices, event.getPartialTick(), encodedLight(reconstruction),
                encodedOverlay(reconstruction), reconstruction.argb());
    }
}
