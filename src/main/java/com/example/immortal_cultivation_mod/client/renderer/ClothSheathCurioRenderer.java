/*
 * Draws a cloth sheath as a Curios accessory on humanoid wearers, but only while the sheath holds
 * a weapon. The instance keeps one wide and one thin GeckoLib armour renderer and picks between
 * them by the stored weapon. The chosen renderer is set up as a chest piece that follows the
 * wearer's model and body pose, then drawn inside its own pose push and pop.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.ClothSheathItem;
import com.example.immortal_cultivation_mod.item.ClothSheathThinArmorRenderer;
import com.example.immortal_cultivation_mod.item.ClothSheathWideArmorRenderer;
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

import software.bernie.geckolib.renderer.GeoArmorRenderer;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public class ClothSheathCurioRenderer implements ICurioRenderer {
    private final ClothSheathThinArmorRenderer thinRenderer = new ClothSheathThinArmorRenderer();
    private final ClothSheathWideArmorRenderer wideRenderer = new ClothSheathWideArmorRenderer();

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack stack,
            SlotContext slotContext,
            PoseStack matrix,
            RenderLayerParent<T, M> renderLayerParent,
            MultiBufferSource renderTypeBuffer,
            int light,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        LivingEntity livingEntity = slotContext.entity();
        // An empty stored weapon means nothing is drawn. The item data is read through the
        // wearer's registry access.
        ItemStack storedWeapon = ClothSheathItem.getStoredWeapon(stack, livingEntity.registryAccess());
        if (storedWeapon.isEmpty()) {
            return;
        }

        EntityModel<T> parentModel = renderLayerParent.getModel();
        // Non-humanoid parent models are skipped, because the armour renderer is given a
        // HumanoidModel as its base model.
        if (!(parentModel instanceof HumanoidModel<?> humanoidModel)) {
            return;
        }

        GeoArmorRenderer<ClothSheathItem> renderer = ClothSheathItem.isWideWeapon(storedWeapon) ? wideRenderer : thinRenderer;
        // The push and pop keep the sneak translation from leaking into later rendering.
        matrix.pushPose();
        ICurioRenderer.translateIfSneaking(matrix, livingEntity);
        ICurioRenderer.followBodyRotations(livingEntity, new HumanoidModel[]{renderer});
        renderer.prepForRender(livingEntity, stack, EquipmentSlot.CHEST, humanoidModel, renderTypeBuffer, partialTicks, limbSwing, limbSwingAmount, netHeadYaw, headPitch);
        // prepForRender has to come before this call, because it hands the renderer the entity,
        // stack, slot, base model and buffer source. The colour -1 is opaque white in ARGB.
        renderer.renderToBuffer(matrix, (VertexConsumer) null, light, OverlayTexture.NO_OVERLAY, -1);
        matrix.popPose();
    }
}
