/*
 * Renders a fireball projectile as the item it carries, turned to face the camera and sized by the
 * entity's charge scale. The pose is moved to half the bounding-box height, rotated to the camera
 * orientation and then scaled. All of this happens inside a pushed pose, so the base renderer
 * called afterwards is unaffected.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.FireballProjectileEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The fireball's item, always facing the camera and grown by the cast's charge scale.
 */
public class ScaledFireballRenderer extends EntityRenderer<FireballProjectileEntity> {
    private final ItemRenderer itemRenderer;

    public ScaledFireballRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(FireballProjectileEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        // The charge scale multiplies all three axes, so 2.0 doubles the drawn size. It does not
        // move the centre: a box 0.25 tall is still centred at 0.125 whatever the scale.
        float scale = entity.getChargeScale();
        poseStack.pushPose();
        poseStack.translate(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
        // Rotating by the camera's orientation makes the flat item sprite face the viewer from any
        // angle.
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        poseStack.scale(scale, scale, scale);
        itemRenderer.renderStatic(entity.getItem(), ItemDisplayContext.GROUND, packedLight, OverlayTexture.NO_OVERLAY,
                poseStack, buffer, entity.level(), entity.getId());
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(FireballProjectileEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
