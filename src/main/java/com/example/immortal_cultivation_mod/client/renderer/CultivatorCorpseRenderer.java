/*
 * Renders a corpse as a slim-armed player model lying flat. The rotation step first runs the
 * normal living-entity setup, then tips the body back and shifts it to rest on the ground. The
 * texture comes from the entity's stored skin id when the skin catalog has that id.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.CultivatorCorpseEntity;
import com.example.immortal_cultivation_mod.entity.NpcSkinCatalog;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * The corpse lies flat on its back in the dead cultivator's skin.
 */
public class CultivatorCorpseRenderer extends HumanoidMobRenderer<CultivatorCorpseEntity, PlayerModel<CultivatorCorpseEntity>> {
    public CultivatorCorpseRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true), 0.5F);
    }

    @Override
    protected void setupRotations(CultivatorCorpseEntity entity, PoseStack poseStack, float bob, float yBodyRot,
            float partialTick, float scale) {
        super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
        // Runs after the parent rotations, so the tilt happens within the body's yaw. The
        // translate that follows works in the tilted frame, so its -1 on Y moves along the body's
        // length instead of straight down.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.translate(0.0F, -1.0F, 0.1F);
    }

    @Override
    public ResourceLocation getTextureLocation(CultivatorCorpseEntity entity) {
        String skin = entity.getSkinId();
        // Any skin id the catalog does not contain falls back to the default player skin.
        return NpcSkinCatalog.contains(skin) ? NpcSkinCatalog.texture(skin) : DefaultPlayerSkin.getDefaultTexture();
    }
}
