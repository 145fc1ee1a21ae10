/*
 * Draws the cosmic void portal as three stacked, textured, full-bright squares that turn with the
 * entity's yaw and fade in and out over its life. render works out opening and closing fades and a
 * size pulse from the entity's age, then lifts and turns the pose. It then calls renderLayer three
 * times: a large faint outer layer, a middle layer and a full-alpha white front layer. Each layer
 * is emitted with both windings so it can be seen from either side.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.CosmicVoidPortalEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class CosmicVoidPortalRenderer extends EntityRenderer<CosmicVoidPortalEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/entity/break_void_portal.png");

    public CosmicVoidPortalRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(CosmicVoidPortalEntity entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        float age     = entity.tickCount + partialTicks;
        // The fade timing assumes a 200-tick life. opening reaches 1 after 7 ticks, and closing
        // falls from 1 at age 186 to 0 at age 200, so at age 193 closing is 0.5. Past age 200
        // remaining is negative and alpha is 0.
        float remaining = 200.0F - age;
        float opening = Mth.clamp(age / 7.0F, 0.0F, 1.0F);
        float closing = Mth.clamp(remaining / 14.0F, 0.0F, 1.0F);
        // pulse changes the layer size by up to ±4.5%.
        float pulse   = 1.0F + Mth.sin(age * 0.13F) * 0.045F;
        float alpha   = opening * closing;

        poseStack.pushPose();
        poseStack.translate(0.0D, 2.25D, 0.0D); // Lift the portal centre above the entity origin
        // The quad is turned by the negated entity yaw, and the Z rotation adds a slow sway of
        // ±1.25 degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.sin(age * 0.045F) * 1.25F));
        // The layers are offset along z by 0.030, 0.010 and -0.010 so they do not share a plane.
        // Their sizes are 4.85, 4.45 and 4.10 times pulse, with 22%, 52% and 100% of alpha.
        renderLayer(poseStack, buffers, 4.85F * pulse, 0.030F, 0.48F, 0.16F, 1.0F, alpha * 0.22F);
        renderLayer(poseStack, buffers, 4.45F * pulse, 0.010F, 0.72F, 0.42F, 1.0F, alpha * 0.52F);
        renderLayer(poseStack, buffers, 4.10F * pulse, -0.010F, 1.0F, 1.0F, 1.0F, alpha);
        poseStack.popPose();
        super.render(entity, yaw, partialTicks, poseStack, buffers, 15728880);
    }

    /**
     * The z offset is applied before the scale, so the offset is not multiplied by size; the unit
     * square then spans -0.5 to 0.5.
     */
    private static void renderLayer(PoseStack poseStack, MultiBufferSource buffers, float size, float offset, float r, float g, float b, float alpha) {
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.0F, offset);
        poseStack.scale(size, size, size);
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));
        // The first four vertices face +z. The last four repeat the corners in reverse order with
        // a -z normal, forming the back face. v is 1 at the bottom edge so the texture appears
        // upright.
        vertex(consumer, matrix, -0.5F, -0.5F, 0.0F, 1.0F, r, g, b, alpha, 1.0F);
        vertex(consumer,  matrix,  0.5F, -0.5F, 1.0F, 1.0F, r, g, b, alpha, 1.0F);
        vertex(consumer,  matrix,  0.5F,  0.5F, 1.0F, 0.0F, r, g, b, alpha, 1.0F);
        vertex(consumer,  matrix, -0.5F,  0.5F, 0.0F, 0.0F, r, g, b, alpha, 1.0F);
        vertex(consumer,  matrix, -0.5F,  0.5F, 0.0F, 0.0F, r, g, b, alpha, -1.0F);
        vertex(consumer,  matrix,  0.5F,  0.5F, 1.0F, 0.0F, r, g, b, alpha, -1.0F);
        vertex(consumer,  matrix,  0.5F, -0.5F, 1.0F, 1.0F, r, g, b, alpha, -1.0F);
        vertex(consumer,  matrix, -0.5F, -0.5F, 0.0F, 1.0F, r, g, b, alpha, -1.0F);
        poseStack.popPose();
    }

    /**
     * Every vertex gets full-bright light 15728880, the same value as 0xF000F0.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float u, float v, float r, float g, float b, float alpha, float normal) {
        consumer.addVertex(matrix, x, y, 0.0F).setColor(r, g, b, alpha).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0.0F, 0.0F, normal);
    }

    @Override
    public ResourceLocation getTextureLocation(CosmicVoidPortalEntity entity) {
        return TEXTURE;
    }
}
