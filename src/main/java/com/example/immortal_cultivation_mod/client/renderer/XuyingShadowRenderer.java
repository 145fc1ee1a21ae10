package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.XuyingShadowEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * The xuying shadow, drawn as a player in the default skin.
 */
public class XuyingShadowRenderer extends HumanoidMobRenderer<XuyingShadowEntity, PlayerModel<XuyingShadowEntity>> {
    public XuyingShadowRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(XuyingShadowEntity entity) {
        return DefaultPlayerSkin.getDefaultTexture();
    }
}
