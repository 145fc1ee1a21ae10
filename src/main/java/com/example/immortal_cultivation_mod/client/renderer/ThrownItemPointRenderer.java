/*
 * Renders a throwable projectile as its own item stack, turned to follow the projectile's yaw and
 * pitch so the item's tip leads along its flight. The item renderer is fetched once from the
 * renderer context. Each frame pushes a pose, applies the two rotations, draws the stack and pops
 * the pose before handing over to the base renderer.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Draws a thrown projectile's item point first along its flight. Each projectile has a named
 * subclass.
 */
public abstract class ThrownItemPointRenderer<E extends ThrowableItemProjectile> extends EntityRenderer<E> {
    private final ItemRenderer itemRenderer;

    protected ThrownItemPointRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(E entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // Yaw and pitch are lerped by partialTick between the previous and current tick, so the
        // item turns smoothly between ticks. The -90 and -45 offsets line the flat item model up
        // with the direction of travel.
        poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) - 90.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, entity.xRotO, entity.getXRot()) - 45.0F));
        itemRenderer.renderStatic(entity.getItem(), ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY,
                poseStack, buffer, entity.level(), entity.getId());
        // The pose is popped before super.render, so the base renderer's own drawing, such as a
        // name tag, is not rotated with the item.
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(E entity) {
        // Item models draw from the block atlas, so that atlas is the texture reported for the
        // entity.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
