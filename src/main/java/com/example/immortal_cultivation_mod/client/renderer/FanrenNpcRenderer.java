/*
 * Renders mortal NPCs with their own model, built on the slim player layer, and a 0.5 shadow
 * radius. NpcProfile resolves each entity's skin within the "fanren" group.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.FanrenNpcModel;
import com.example.immortal_cultivation_mod.entity.FanrenNpcEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Mortal villagers drawn with the slim player model and a profile-chosen skin.
 */
public class FanrenNpcRenderer extends HumanoidMobRenderer<FanrenNpcEntity, FanrenNpcModel> {
    public FanrenNpcRenderer(EntityRendererProvider.Context context) {
        super(context, new FanrenNpcModel(context.bakeLayer(ModelLayers.PLAYER_SLIM)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(FanrenNpcEntity entity) {
        // The group key picks the skin set that the profile draws from. The golden-core cultivator
        // renderer passes "jindan" to the same method.
        return NpcProfile.skinTexture(entity, "fanren");
    }
}
