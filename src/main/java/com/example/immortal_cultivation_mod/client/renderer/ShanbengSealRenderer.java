/*
 * Animates a GeckoLib seal model that hovers high above its spot, drops to the ground and squashes
 * briefly on impact. Timing comes from the parent area entity's age when the parent is an
 * ElementalTechniqueAreaEntity, which keeps the drop in step with that area, and from the seal's
 * own age otherwise. A fully charged area delays every phase.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.ShanbengSealModel;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.ShanbengSealEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class ShanbengSealRenderer extends GeoEntityRenderer<ShanbengSealEntity> {

    public ShanbengSealRenderer(EntityRendererProvider.Context context) {
        super(context, new ShanbengSealModel());
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(ShanbengSealEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        Entity parent = entity.parentEntity();
        boolean fullyCharged = parent instanceof ElementalTechniqueAreaEntity area && area.fullyCharged();
        float landingStart = fullyCharged ? 30.0F : 22.0F;
        // Despite its name, this is the tick at which the drop ends, not its length. The drop
        // takes 8 ticks normally and 10 when charged.
        float landingDuration = fullyCharged ? 40.0F : 30.0F;
        float age = (parent instanceof ElementalTechniqueAreaEntity ? parent.tickCount : entity.tickCount) + partialTick;
        float floatHeight = 9.7F;
        float verticalOffset;
        if (age < landingStart) {
            verticalOffset = floatHeight + Mth.sin(age * 0.18F) * 0.16F;
        } else {
            float t = Mth.clamp((age - landingStart) / (landingDuration - landingStart), 0.0F, 1.0F);
            // Smoothstep easing: with the landing running from tick 22 to 30, age 26 gives t =
            // 0.5, which stays 0.5 after easing, so the seal sits at a height of 4.85.
            t = t * t * (3.0F - 2.0F * t);
            verticalOffset = Mth.lerp(t, floatHeight, 0.0F);
        }
        // Impact weight peaks at 1 one tick after landing and falls to 0 two ticks either side. At
        // the peak the model is scaled 1.07 wide and 0.87 tall.
        float impact = Mth.clamp(1.0F - Math.abs(age - (landingDuration + 1.0F)) / 2.0F, 0.0F, 1.0F);
        float horizontalScale = 1.0F + impact * 0.07F;
        float verticalScale = 1.0F - impact * 0.13F;

        poseStack.pushPose();
        poseStack.translate(0.0D, verticalOffset, 0.0D);
        // Spin stops once the seal has landed, for example at 105 degrees when uncharged and 140
        // when charged.
        poseStack.mulPose(Axis.YP.rotationDegrees(Math.min(age, landingDuration) * 3.5F));
        poseStack.scale(horizontalScale, verticalScale, horizontalScale);
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
    }
}
