/*
 * Renders a worn curio as a plain item model attached to the wearer's body part. A subclass fixes
 * an offset and a uniform scale through the constructor. Each render call starts from the body
 * part's transform, applies that offset, turns the item upright, scales it and draws it inside a
 * pushed pose, so later layers are unaffected.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Draws a worn curio as its item on the body of a humanoid model, moved by the given offset from
 * the body part and scaled evenly. Each worn item has a named subclass that passes its placement.
 */
public abstract class BodyItemCurioRenderer implements ICurioRenderer {
    /**
     * Offset in model units, applied after the body part transform, so it is measured from the
     * body's pivot and follows the body as it rotates.
     */
    private final double x;
    private final double y;
    private final double z;
    private final float scale;

    protected BodyItemCurioRenderer(double x, double y, double z, float scale) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.scale = scale;
    }

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack stack,
            SlotContext slotContext,
            PoseStack poseStack,
            RenderLayerParent<T, M> renderLayerParent,
            MultiBufferSource renderTypeBuffer,
            int light,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        // Skips drawing when the slot is hidden or the wearer is invisible. It also skips when the
        // parent model is not humanoid, because only a humanoid model has the body part used
        // below.
        if (!slotContext.visible() || slotContext.entity().isInvisible()
                || !(renderLayerParent.getModel() instanceof HumanoidModel<?> humanoid)) {
            return;
        }
        LivingEntity entity = slotContext.entity();
        poseStack.pushPose();
        humanoid.body.translateAndRotate(poseStack);
        poseStack.translate(x, y, z);
        // Undoes the upside-down orientation the body part transform gives.
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
        poseStack.scale(scale, scale, scale);
        // The seed is the entity id plus the slot index, so the same item in two slots of one
        // wearer gets two different seeds.
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.NONE, light,
                OverlayTexture.NO_OVERLAY, poseStack, renderTypeBuffer, entity.level(), entity.getId() + slotContext.index());
        poseStack.popPose();
    }
}
