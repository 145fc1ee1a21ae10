/*
 * Draws a worn rigid sheath through the Curios renderer hook by reusing armour renderers. render
 * checks that the stack is a RigidSheathItem and that the wearer's model is humanoid. It then
 * picks one of four prebuilt renderers by sheath kind and by whether a weapon is stored, applies
 * the wearer's sneak offset and body pose, prepares the renderer as if worn in the chest slot, and
 * draws it inside a pushed pose.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.RigidSheathArmorRenderer;
import com.example.immortal_cultivation_mod.item.RigidSheathItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public final class RigidSheathCurioRenderer implements ICurioRenderer {
    /**
     * One renderer per kind and loaded state, built once and shared by every wearer this instance
     * draws; per-call state comes from prepForRender.
     */
    private final RigidSheathArmorRenderer swordEmpty = new RigidSheathArmorRenderer(RigidSheathItem.Kind.SWORD, false);
    private final RigidSheathArmorRenderer swordLoaded = new RigidSheathArmorRenderer(RigidSheathItem.Kind.SWORD, true);
    private final RigidSheathArmorRenderer daoEmpty = new RigidSheathArmorRenderer(RigidSheathItem.Kind.DAO, false);
    private final RigidSheathArmorRenderer daoLoaded = new RigidSheathArmorRenderer(RigidSheathItem.Kind.DAO, true);

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
                                                                          PoseStack poseStack,
                                                                          RenderLayerParent<T, M> renderLayerParent,
                                                                          MultiBufferSource buffer, int packedLight,
                                                                          float limbSwing, float limbSwingAmount,
                                                                          float partialTicks, float ageInTicks,
                                                                          float netHeadYaw, float headPitch) {
        if (!(stack.getItem() instanceof RigidSheathItem sheathItem)) {
            return;
        }
        // Wearers without a humanoid model are skipped, because prepForRender needs one.
        if (!(renderLayerParent.getModel() instanceof HumanoidModel<?> humanoidModel)) {
            return;
        }
        // A sheath counts as loaded when its stored weapon stack is not empty; any kind other than
        // DAO uses the sword renderers.
        boolean loaded = !RigidSheathItem.getStoredWeapon(stack, slotContext.entity().registryAccess()).isEmpty();
        RigidSheathArmorRenderer renderer;
        if (sheathItem.kind() == RigidSheathItem.Kind.DAO) {
            renderer = loaded ? daoLoaded : daoEmpty;
        } else {
            renderer = loaded ? swordLoaded : swordEmpty;
        }

        poseStack.pushPose();
        ICurioRenderer.translateIfSneaking(poseStack, slotContext.entity());
        // The array's element type shows the armour renderer is a HumanoidModel, which lets Curios
        // copy the wearer's body rotations onto it.
        ICurioRenderer.followBodyRotations(slotContext.entity(), new HumanoidModel[]{renderer});
        // prepForRender must come before renderToBuffer, since it is the only call here that
        // receives the entity, stack, parent model and buffer source.
        renderer.prepForRender(slotContext.entity(), stack, EquipmentSlot.CHEST, humanoidModel, buffer,
                partialTicks, limbSwing, limbSwingAmount, netHeadYaw, headPitch);
        // The colour 0xFFFFFFFF is opaque white, which leaves the texture untinted.
        renderer.renderToBuffer(poseStack, (VertexConsumer) null, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        poseStack.popPose();
    }
}
