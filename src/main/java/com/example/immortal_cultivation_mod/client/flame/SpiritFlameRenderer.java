/*
 * Renders a spirit flame entity. It skips shadow passes and gives each entity an animation age
 * whose phase comes from its UUID hash. It culls the flame beyond 48 blocks from the camera, draws
 * it 0.65 above the entity origin plus the full bob, and reports that same point to FlameHeatHaze.
 * Only then does it let the base renderer run.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.ShaderPackCompatibility;
import com.example.immortal_cultivation_mod.flame.SpiritFlameEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class SpiritFlameRenderer extends EntityRenderer<SpiritFlameEntity> {
    public SpiritFlameRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero shadow radius means no ground shadow is drawn under the flame.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(SpiritFlameEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        if (ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        // floorMod keeps the UUID-hash offset in 0..239 even for negative hashes, so age stays
        // between 0 and just under 480.
        float age = (entity.level().getGameTime() % 240L) + partialTicks + Math.floorMod(entity.getUUID().hashCode(), 240);
        float bob = FlameVfxRenderer.bob(entity.kind(), age);
        double distanceSquared = entity.distanceToSqr(this.entityRenderDispatcher.camera.getPosition());
        // 48 × 48 = 2304 squared blocks, the same cutoff the block renderer uses.
        if (distanceSquared > 48.0D * 48.0D) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.65F + bob, 0.0F);
        FlameVfxRenderer.render(entity.kind(), age, poseStack, bufferSource, distanceSquared, false);
        FlameHeatHaze.observe(entity.kind(), entity.position().add(0.0D, 0.65D + bob, 0.0D));
        poseStack.popPose();
        // The base render is called after popPose, so it sees the untranslated pose.
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(SpiritFlameEntity entity) {
        // The texture is chosen by flame kind through FlameRenderTypes.
        return FlameRenderTypes.texture(entity.kind());
    }
}
