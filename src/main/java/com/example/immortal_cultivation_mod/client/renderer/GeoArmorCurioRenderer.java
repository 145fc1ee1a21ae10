/*
 * Lets a GeckoLib armour renderer draw a curio as if it were armour in a given slot. Each render
 * call checks visibility, applies the wearer's sneak offset, and copies the body pose into the
 * armour renderer. It then prepares the renderer with the stack, slot and parent humanoid model
 * and renders. One armour renderer instance is reused for every wearer, so prepForRender must run
 * before each renderToBuffer.
 */
package com.example.immortal_cultivation_mod.client.renderer;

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

/**
 * Draws a curio with its GeckoLib armour renderer, posed as the armour piece of the given slot.
 * Each worn item has a named subclass that passes its own armour renderer and slot.
 */
public abstract class GeoArmorCurioRenderer implements ICurioRenderer {
    /**
     * One instance serves every wearer, so its prepared state belongs to whichever call last ran
     * prepForRender.
     */
    private final GeoArmorRenderer<?> renderer;
    private final EquipmentSlot slot;

    protected GeoArmorCurioRenderer(GeoArmorRenderer<?> renderer, EquipmentSlot slot) {
        this.renderer = renderer;
        this.slot = slot;
    }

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
        // Only humanoid parent models can supply the pose the armour renderer copies.
        if (!slotContext.visible() || livingEntity.isInvisible()
                || !(renderLayerParent.getModel() instanceof HumanoidModel<?> humanoidModel)) {
            return;
        }
        matrix.pushPose();
        // Applied to the pushed pose before drawing, so the piece drops with a crouching wearer.
        ICurioRenderer.translateIfSneaking(matrix, livingEntity);
        ICurioRenderer.followBodyRotations(livingEntity, new HumanoidModel[]{renderer});
        renderer.prepForRender(livingEntity, stack, slot, humanoidModel, renderTypeBuffer, partialTicks, limbSwing, limbSwingAmount, netHeadYaw, headPitch);
        // A null consumer is passed, and the renderer relies on the buffer source given to
        // prepForRender. A colour of -1 is opaque white, which leaves the texture colours
        // unchanged.
        renderer.renderToBuffer(matrix, (VertexConsumer) null, light, OverlayTexture.NO_OVERLAY, -1);
        matrix.popPose();
    }
}
