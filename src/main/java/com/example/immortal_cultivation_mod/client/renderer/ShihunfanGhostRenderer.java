/*
 * Draws the ghost as a slim player model with a fixed texture, tinted a faint teal through the
 * global shader colour. The tint only affects geometry drawn while it is set, so render flushes
 * the ghost's translucent batch before restoring white.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.ShihunfanGhostModel;
import com.example.immortal_cultivation_mod.entity.ShihunfanGhostEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class ShihunfanGhostRenderer extends HumanoidMobRenderer<ShihunfanGhostEntity, PlayerModel<ShihunfanGhostEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod", "textures/entity/zhuji3.png");

    public ShihunfanGhostRenderer(EntityRendererProvider.Context context) {
        super(context, new ShihunfanGhostModel(context.bakeLayer(ModelLayers.PLAYER_SLIM)), 0.0F);
    }

    @Override
    public void render(ShihunfanGhostEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Alpha 0.22 makes the ghost mostly see-through.
        RenderSystem.setShaderColor(0.28F, 0.52F, 0.48F, 0.22F);
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        if (buffer instanceof MultiBufferSource.BufferSource source) {
            // Flushes now, while the tint is still set. getRenderType ignores its arguments, so
            // this names the same type the body was queued under.
            source.endBatch(getRenderType(entity, true, true, false));
        }
        // Resets the colour so the tint does not leak into later draws.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    @Override
    protected RenderType getRenderType(ShihunfanGhostEntity entity, boolean bodyVisible,
                                       boolean translucent, boolean glowing) {
        // Always returns translucent with the fixed texture, whatever the visibility flags say.
        return RenderType.entityTranslucent(TEXTURE);
    }

    @Override
    public ResourceLocation getTextureLocation(ShihunfanGhostEntity entity) {
        return TEXTURE;
    }
}
