/*
 * Draws each vine entity through its GeckoLib model with a per-vine size, and squeezes its height
 * so the vine appears to grow up out of the ground over its first eight ticks.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.WantengVineModel;
import com.example.immortal_cultivation_mod.entity.WantengVineEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class WantengVineRenderer extends GeoEntityRenderer<WantengVineEntity> {
    /**
     * vineIndex() indexes straight into this array, so it must be in the range 0–5.
     */
    private static final float[] SIZE_VARIATION = {1.05F, 0.94F, 1.1F, 0.98F, 1.03F, 0.91F};

    public WantengVineRenderer(EntityRendererProvider.Context context) {
        super(context, new WantengVineModel());
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(WantengVineEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        float age = entity.tickCount + partialTick;
        // The height scale starts at 0.03 and reaches 1 at age 8. For example, at age 4 it is 0.5.
        float growth = Mth.clamp(age / 8.0F, 0.03F, 1.0F);
        float size = SIZE_VARIATION[entity.vineIndex()];
        // The push and pop keep the scale from leaking into anything drawn after the vine.
        poseStack.pushPose();
        poseStack.scale(size, growth * size, size);
        super.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
