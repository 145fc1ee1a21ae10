/*
 * Draws a sword item at a humanoid model's hand by transforming the caller's pose stack and then
 * handing off to the item's renderer. It does not push or pop the pose stack itself, so the caller
 * must wrap the call to keep these transforms from affecting later drawing. The left arm is used
 * for any side other than RIGHT.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.XiujianItemRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * 修剑手持对齐工具。
 *
 * <p>先回到手臂自身的姿态矩阵，再补偏移、横持角和缩放，把剑放到手掌处。</p>
 */
public final class XiujianArmRenderHelper {
    private static final float ARM_SCALE = 0.48F;

    private XiujianArmRenderHelper() {
    }

    public static void render(XiujianItemRenderer renderer, ItemStack stack, HumanoidModel<?> model, HumanoidArm armSide, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        ModelPart arm = armSide == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        // Moves the pose into the arm part's own space, so the offsets below follow the arm as it
        // swings.
        arm.translateAndRotate(poseStack);
        // The translation comes before the rotation and scale, so the offset is in unscaled arm
        // units.
        poseStack.translate(0.20D, 0.0D, -0.05D);
        poseStack.mulPose(Axis.ZP.rotationDegrees(90.0F));
        poseStack.scale(ARM_SCALE, ARM_SCALE, ARM_SCALE);
        // Draws the sword in the FIXED display context with no damage overlay.
        renderer.renderByItem(stack, ItemDisplayContext.FIXED, poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY);
    }
}
