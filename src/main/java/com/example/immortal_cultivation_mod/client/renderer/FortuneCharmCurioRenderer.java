/*
 * Draws a worn curio item on the wearer's torso. It attaches to the humanoid body part's
 * transform, offsets the item to one of three horizontal spots by slot index, flips it and shrinks
 * it, then hands it to the item renderer. Tribulation dolls and fortune guard coins sit closer to
 * the body and smaller than other charms. Nothing is drawn if the slot is hidden, the wearer is
 * invisible, or the model isn't humanoid.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.TribulationDollItem;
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

public final class FortuneCharmCurioRenderer implements ICurioRenderer {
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
        if (!slotContext.visible() || slotContext.entity().isInvisible()
                || !(renderLayerParent.getModel() instanceof HumanoidModel<?> humanoid)) {
            return;
        }

        LivingEntity entity = slotContext.entity();
        // Slot indices cycle through three spots: 0 is left (-0.20), 1 is centre and 2 is right
        // (0.20). Index 4 therefore lands in the centre, and index 3 shares index 0's spot.
        // floorMod keeps any negative index in range.
        int horizontalSlot = Math.floorMod(slotContext.index(), 3);
        double horizontal = horizontalSlot == 0 ? -0.20D : horizontalSlot == 2 ? 0.20D : 0.0D;
        double vertical = 0.72D;
        boolean doll = stack.getItem() instanceof TribulationDollItem;
        boolean guardCoin = stack.is(ModItems.FORTUNE_GUARD_COIN.get());
        // The dolls and coins sit at depth -0.20 instead of -0.26. Dolls scale to 0.24, coins to
        // 0.20 and other charms to 0.30.
        double depth = doll || guardCoin ? -0.20D : -0.26D;
        float scale = doll ? 0.24F : guardCoin ? 0.20F : 0.30F;

        poseStack.pushPose();
        // The body's transform is applied first, so the later offsets are in torso space and the
        // charm moves with the torso.
        humanoid.body.translateAndRotate(poseStack);
        poseStack.translate(horizontal, vertical, depth);
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
        poseStack.scale(scale, scale, scale);
        Minecraft.getInstance().getItemRenderer().renderStatic(
                stack,
                ItemDisplayContext.NONE,
                light,
                OverlayTexture.NO_OVERLAY,
                poseStack,
                renderTypeBuffer,
                entity.level(),
                entity.getId() + slotContext.index());
        poseStack.popPose();
    }
}
