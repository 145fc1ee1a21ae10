/*
 * Renders the crimson sky flame flood dragon through GeckoLib at three times model size with a
 * shadow radius of 7.2, tilting bones by the dragon's look pitch while drawing. For each bone,
 * renderRecursively asks DragonLookPose for an angle in degrees based on the bone name and the
 * interpolated look pitch. That angle is added to the bone's X rotation for this draw only and
 * taken off again afterwards.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.CrimsonSkyFlameFloodDragonModel;
import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.physics.DragonLookPose;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class CrimsonSkyFlameFloodDragonRenderer
        extends GeoEntityRenderer<CrimsonSkyFlameFloodDragonEntity> {

    public CrimsonSkyFlameFloodDragonRenderer(EntityRendererProvider.Context context) {
        super(context, new CrimsonSkyFlameFloodDragonModel());
        this.withScale(3.0F);
        this.shadowRadius = 7.2000003F;
    }

    @Override
    public void renderRecursively(
            PoseStack poseStack,
            CrimsonSkyFlameFloodDragonEntity entity,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource buffer,
            VertexConsumer vertexConsumer,
            boolean isReRender,
            float partialTick,
            int packedLight,
            int packedOverlay,
            int color
    ) {
        // DEG_TO_RAD turns the angle into radians, the unit used by the bone rotation it is added
        // to.
        float pitch = DragonLookPose.rotation(
                bone.getName(),
                entity.getLookPitch(partialTick)
        ) * Mth.DEG_TO_RAD;
        // A zero angle skips the save and restore and draws the bone as it is.
        if (pitch == 0.0F) {
            super.renderRecursively(
                    poseStack,
                    entity,
                    bone,
                    renderType,
                    buffer,
                    vertexConsumer,
                    isReRender,
                    partialTick,
                    packedLight,
                    packedOverlay,
                    color
            );
            return;
        }

        float originalX = bone.getRotX();
        // The offset is set before super draws this bone and, through the recursion, its children,
        // so the children inherit the tilt.
        bone.setRotX(originalX + pitch);
        try {
            super.renderRecursively(
                    poseStack,
                    entity,
                    bone,
                    renderType,
                    buffer,
                    vertexConsumer,
                    isReRender,
                    partialTick,
                    packedLight,
                    packedOverlay,
                    color
            );
        } finally {
            // Restoring in finally stops the bone's stored rotation from building up each frame,
            // even if drawing throws.
            bone.setRotX(originalX);
        }
    }
}
