/*
 * Draws the entity through its GeckoLib model with a translucent render type, plus an added glow
 * layer. Each frame, preRender reads the stage for the entity's seal value from XuanjinRules. That
 * stage's scale sets both the shadow size and the model scale, so the entity grows or shrinks with
 * its seal stage.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.XuanjinZhengModel;
import com.example.immortal_cultivation_mod.companion.XuanjinRules;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public final class XuanjinZhengRenderer extends GeoEntityRenderer<XuanjinZhengEntity> {
    public XuanjinZhengRenderer(EntityRendererProvider.Context context) {
        super(context, new XuanjinZhengModel());
        // Adds GeckoLib's auto-glowing layer, which re-renders the model for its glow pass on top
        // of the base render.
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public RenderType getRenderType(XuanjinZhengEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // The translucent type lets alpha in the entity's texture blend with whatever is behind
        // it.
        return RenderType.entityTranslucent(texture);
    }

    @Override
    public void preRender(PoseStack poseStack, XuanjinZhengEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        float scale = XuanjinRules.stage(animatable.seal()).scale();
        // The shadow scales with the stage. For example, a stage scale of 1.5 gives a shadow
        // radius of 1.8.
        this.shadowRadius = 1.2F * scale;
        // Re-renders, such as the glow layer's pass, reuse a pose that is already scaled, so
        // scaling again there would apply the factor twice.
        if (!isReRender) {
            poseStack.scale(scale, scale, scale);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }
}
