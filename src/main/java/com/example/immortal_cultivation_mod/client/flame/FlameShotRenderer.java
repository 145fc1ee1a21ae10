/*
 * Draws each flying FlameShotEntity in two steps: the render call lifts the pose to the middle of
 * the entity's height and either hands a charged shot to ChargedFlameRenderer or draws a flat quad
 * turned toward the camera, then adds the charged trail after restoring the pose. shouldRender
 * decides beforehand whether the render call happens at all.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.ShaderPackCompatibility;
import com.example.immortal_cultivation_mod.flame.FlameShotEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders a flying flame bolt: an uncharged bolt is a gently pulsing
 * camera-facing billboard in the entity's flame kind, while a charged bolt is
 * drawn by ChargedFlameRenderer together with its trail. Nothing is drawn
 * during a shader pack's shadow pass.
 */
public final class FlameShotRenderer extends EntityRenderer<FlameShotEntity> {
    /**
     * Base size handed to the billboard before the pulse factor is applied.
     */
    private static final float SIZE = 0.42F;

    public FlameShotRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means no ground shadow is drawn under the bolt.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(FlameShotEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) {
        if (ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }

        // The sine swings by 0.06 around 1, so the size runs from 0.42 × 0.94 = 0.3948 to 0.42 ×
        // 1.06 = 0.4452, with one cycle about every 2π / 0.55 ≈ 11.4 ticks; adding partialTick
        // keeps the motion smooth between ticks.
        float pulse = 1.0F + Mth.sin((entity.tickCount + partialTick) * 0.55F) * 0.06F;
        float size = SIZE * pulse;
        poseStack.pushPose();
        poseStack.translate(0.0F, entity.getBbHeight() * 0.5F, 0.0F);

        if (entity.charge() > 0.0F) {
            ChargedFlameRenderer.projectile(entity, partialTick, poseStack, buffers);
        } else {
            // Applying the camera rotation after the lift turns the quad to face the viewer.
            poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
            FlameRenderTypes.billboard(
                    buffers.getBuffer(FlameRenderTypes.entity(entity.kind())), poseStack.last().pose(), size, 1.0F);
        }
        poseStack.popPose();
        // The trail is drawn after popPose, so it uses the entity-origin pose rather than the
        // lifted one.
        if (entity.charge() > 0.0F) {
            ChargedFlameRenderer.trail(entity, partialTick, poseStack, buffers);
        }

        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public boolean shouldRender(FlameShotEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // A charged shot stays visible while its box is within 6 blocks of the view, which leaves
        // room for drawing outside the box; an uncharged bolt gets only a 0.5 margin.
        return entity.shouldRender(camX, camY, camZ)
                && frustum.isVisible(entity.getBoundingBox().inflate(entity.charge() > 0.0F ? 6.0D : 0.5D));
    }

    @Override
    public ResourceLocation getTextureLocation(FlameShotEntity entity) {
        return FlameRenderTypes.texture(entity.kind());
    }
}
