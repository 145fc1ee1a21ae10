/*
 * Draws a dark, full-bright tint over a dying entity's body using the colour
 * BlackFlameClient.deathAppearance returns. GeckoLib entities are handled by the post-render event
 * handler, which re-renders their model. Other living entities are handled by the Layer, which
 * skips GeckoLib ones so no body is tinted twice. Both paths do nothing when there is no
 * appearance or its colour is 0, and both use a white texture so the colour comes entirely from
 * the ARGB value.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.BlackFlameClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class BlackFlameDeathRenderer {

    private BlackFlameDeathRenderer() {
    }

    public static void onGeoEntityPost(GeoRenderEvent.Entity.Post event) {
        Entity entity = event.getEntity();
        // Only living entities with a GeckoLib model take this path.
        if (!(entity instanceof LivingEntity living) || !(entity instanceof GeoAnimatable)) {
            return;
        }
        BlackFlameClient.DeathAppearance appearance =
                BlackFlameClient.deathAppearance(entity, event.getPartialTick());
        // A colour of 0 is fully transparent, so there is nothing worth drawing.
        if (appearance == null || appearance.argb() == 0) {
            return;
        }
        GeoEntityRenderer geckoRenderer = event.getRenderer();
        VertexConsumer vertices = event.getBufferSource().getBuffer(DARK_BODY);
        // This redraws the same model with the current pose over the body already drawn, this time
        // with the white texture tinted by the appearance colour at full brightness.
        geckoRenderer.reRender(
                event.getModel(),
                event.getPoseStack(),
                event.getBufferSource(),
                (GeoAnimatable) living,
                DARK_BODY,
                vertices,
                event.getPartialTick(),
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                appearance.argb());
    }

    /**
     * A plain white texture lets the ARGB colour alone decide the tint.
     */
    private static final ResourceLocation WHITE_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    /**
     * The emissive translucent type ignores scene lighting and blends by alpha, so the overlay can
     * darken the body partially.
     */
    private static final RenderType DARK_BODY = RenderType.entityTranslucentEmissive(WHITE_TEXTURE);

    public static final class Layer<T extends LivingEntity, M extends EntityModel<T>>
            extends RenderLayer<T, M> {

        public Layer(RenderLayerParent<T, M> parent) {
            super(parent);
        }

        @Override
        public void render(
                PoseStack poseStack,
                MultiBufferSource bufferSource,
                int packedLight,
                T entity,
                float limbSwing,
                float limbSwingAmount,
                float partialTick,
                float ageInTicks,
                float netHeadYaw,
                float headPitch
        ) {
            // GeckoLib entities are tinted by onGeoEntityPost instead, so returning here avoids a
            // second overlay.
            if (entity instanceof GeoAnimatable) {
                return;
            }
            BlackFlameClient.DeathAppearance appearance =
                    BlackFlameClient.deathAppearance(entity, partialTick);
            if (appearance == null || appearance.argb() == 0) {
                return;
            }
            VertexConsumer vertices = bufferSource.getBuffer(DARK_BODY);
            // The parent model is drawn again at full brightness with the appearance colour,
            // reusing the pose the main model was just drawn with.
            this.getParentModel().renderToBuffer(
                    poseStack, vertices, LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, appearance.argb());
        }
    }
}
