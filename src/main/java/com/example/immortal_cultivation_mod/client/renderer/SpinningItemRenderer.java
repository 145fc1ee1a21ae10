/*
 * Shared base for entities drawn as a single item turning in place. Each subclass fixes the stack
 * and a uniform scale. Every frame moves the pose to half the bounding-box height, rotates it
 * about Y by a tick-driven angle, scales it and draws the item. It then pops back before the base
 * renderer adds its defaults.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws an entity as a fixed item spinning at half its height, scaled evenly. Each entity has a
 * named subclass that passes its item and scale.
 */
public abstract class SpinningItemRenderer<E extends Entity> extends EntityRenderer<E> {
    private final ItemStack stack;
    private final float scale;
    private final ItemRenderer itemRenderer;

    protected SpinningItemRenderer(EntityRendererProvider.Context context, ItemStack stack, float scale) {
        super(context);
        this.stack = stack;
        this.scale = scale;
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(E entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        poseStack.translate(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
        // The angle grows by 4 degrees per tick, with the partial tick added for smoothness, so
        // one turn takes 90 ticks. For example, tickCount 45 with partialTick 0 gives 180 degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees((entity.tickCount + partialTick) * 4.0F));
        poseStack.scale(scale, scale, scale);
        // The entity id seeds the item draw, so each entity keeps a steady seed from frame to
        // frame.
        itemRenderer.renderStatic(stack, ItemDisplayContext.GROUND, packedLight, OverlayTexture.NO_OVERLAY,
                poseStack, buffer, entity.level(), entity.getId());
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(E entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
