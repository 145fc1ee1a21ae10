/*
 * Renders a flying sword entity by drawing the item stack it carries. Its direction comes from the
 * interpolated yaw and, when the sword is shot, its interpolated pitch. The pose is pushed and
 * popped around the item draw, so the base renderer, called last, gets the untouched stack for its
 * default extras such as the name tag.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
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
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Draws the sword's own item pointing where it flies; a ridden or hovering sword lies flat.
 */
public class FlyingSwordRenderer extends EntityRenderer<FlyingSwordEntity> {
    private final ItemRenderer itemRenderer;

    public FlyingSwordRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(FlyingSwordEntity sword, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // Yaw is interpolated by partialTick so the turn stays smooth between ticks. For example,
        // yRotO 10, yRot 20 and partialTick 0.5 rotate the stack by -15 degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTick, sword.yRotO, sword.getYRot())));
        // Shot swords tip along their pitch; others lie flat, blade forward, like a mount.
        float pitch = sword.isShot() ? Mth.lerp(partialTick, sword.xRotO, sword.getXRot()) : 0.0F;
        // The 90-degree base lays the item flat, and a shot sword adds its pitch; a pitch of 30
        // gives 120 degrees.
        poseStack.mulPose(Axis.XP.rotationDegrees(90.0F + pitch));
        // Turns the item's diagonal sprite so the blade runs along the flight axis.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-45.0F));
        poseStack.scale(1.4F, 1.4F, 1.4F);
        itemRenderer.renderStatic(sword.getItem(), ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY,
                poseStack, buffer, sword.level(), sword.getId());
        poseStack.popPose();
        super.render(sword, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(FlyingSwordEntity sword) {
        // Item sprites are drawn from the block atlas, so the atlas is returned as the texture.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
