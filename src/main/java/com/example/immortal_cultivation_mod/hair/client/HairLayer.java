/*
 * Draws equipped hair and hair accessories on each player as a render layer. It skips invisible
 * players and the camera player in first person. It then reads style, colour, accessory and helmet
 * settings from the two hair stacks, builds a HairChestPose and the pressure at the player's
 * position, and hands them to HairGeometry.render in the head's space.
 */
package com.example.immortal_cultivation_mod.hair.client;

import com.example.immortal_cultivation_mod.client.RealmPressureClient;
import com.example.immortal_cultivation_mod.hair.HairData;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class HairLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public HairLayer(PlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer player, float limbSwing, float swingAmount, float partialTick, float age, float yaw, float pitch) {
        Minecraft client = Minecraft.getInstance();
        if (player.isInvisible() || player == client.getCameraEntity() && client.options.getCameraType().isFirstPerson()) return;
        ItemStack hair = HairData.equipped(player, "hair");
        ItemStack accessory = HairData.equipped(player, "hair_accessory");
        // Drawing stops only when both slots are empty; a slot that is not visible still passes
        // here and becomes -1 below.
        if (hair.isEmpty() && accessory.isEmpty()) return;
        // Built before the head transform because it reads the model parts directly, not the pose
        // stack.
        HairChestPose motion = HairChestPose.of(player, getParentModel());
        float pressure = RealmPressureClient.strengthAt(player.position());
        pose.pushPose();
        // Moving into head space makes hair follow head turns; the matching popPose restores the
        // pose for later layers.
        getParentModel().head.translateAndRotate(pose);
        // Age drives the pressure wobble, and any item in the head slot turns on the helmet modes.
        HairGeometry.render(pose, buffer, light,
                HairData.visible(player, "hair") ? HairData.style(hair) : -1, HairData.color(hair),
                HairData.visible(player, "hair_accessory") ? HairData.accessory(accessory) : -1, HairData.helmet(hair), !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty(),
                age, swingAmount, pitch, motion, pressure);
        pose.popPose();
    }
}
