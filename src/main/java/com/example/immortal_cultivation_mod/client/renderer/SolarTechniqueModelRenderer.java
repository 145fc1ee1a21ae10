/*
 * Builds the solar technique's look from item models rather than a texture of its own. Mode 0
 * draws a tumbling orb with a small halo spinning flat around it, and any other mode draws one
 * larger halo turned to the entity's facing. In mode 1 the halo is hidden from its owner in first
 * person. Each piece gets its own push and pop, so transforms never stack between pieces.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.SolarTechniqueModelEntity;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class SolarTechniqueModelRenderer extends EntityRenderer<SolarTechniqueModelEntity> {

    public SolarTechniqueModelRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(
            SolarTechniqueModelEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        // The owner check compares the entity's owner UUID with the local player's. An absent
        // owner never matches, so other players still see the halo.
        if (entity.mode() == 1 && minecraft.player != null) {
            if (minecraft.options.getCameraType().isFirstPerson()
                    && entity.ownerUuid().filter(minecraft.player.getUUID()::equals).isPresent()) {
                return;
            }
        }

        float age = entity.tickCount + partialTick;
        if (entity.mode() != 0) {
            // rotLerp interpolates across the 360-degree wrap, so a yaw going from 350 to 10 turns
            // 20 degrees instead of sweeping back the long way.
            float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
            // Scale breathes between 0.6804 and 0.7308, that is 0.72 times 0.945 to 1.015.
            float pulse = 0.72F * (0.98F + 0.035F * Mth.sin(age * 0.28F));
            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
            poseStack.mulPose(Axis.ZP.rotationDegrees(age * 1.35F));
            poseStack.scale(pulse, pulse, pulse);
            renderModel(ModItems.SPELL_MODEL_SOLAR_HALO.toStack(), entity, poseStack, buffer);
            poseStack.popPose();
        } else {
            // Orb scale stays between 0.558 and 0.6324.
            float pulse = 0.62F * (0.96F + 0.06F * Mth.sin(age * 0.55F));
            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees(age * 6.5F));
            poseStack.mulPose(Axis.XP.rotationDegrees(20.0F + age * 1.8F));
            poseStack.scale(pulse, pulse, pulse);
            renderModel(ModItems.SPELL_MODEL_SOLAR_ORB.toStack(), entity, poseStack, buffer);
            poseStack.popPose();

            poseStack.pushPose();
            // Tipped 90 degrees about X so the halo lies flat, then spun the opposite way at 8
            // degrees a tick.
            poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
            poseStack.mulPose(Axis.ZP.rotationDegrees(-age * 8.0F));
            poseStack.scale(0.50F, 0.50F, 0.50F);
            renderModel(ModItems.SPELL_MODEL_SOLAR_HALO.toStack(), entity, poseStack, buffer);
            poseStack.popPose();
        }
        // The base render handles only the name tag, if one is shown.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private static void renderModel(
            ItemStack stack,
            SolarTechniqueModelEntity entity,
            PoseStack poseStack,
            MultiBufferSource buffer
    ) {
        // Full brightness and no overlay keep the models lit the same in any light, and the entity
        // id seeds any randomness in the model.
        Minecraft.getInstance().getItemRenderer().renderStatic(
                stack,
                ItemDisplayContext.FIXED,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                poseStack,
                buffer,
                entity.level(),
                entity.getId()
        );
    }

    @Override
    public ResourceLocation getTextureLocation(SolarTechniqueModelEntity entity) {
        // Item models draw from the block atlas, which is what this names.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
