/*
 * Base renderer for clone entities. Each clone uses the wide-armed player model, a 0.5 shadow
 * radius and always the default player skin, so a subclass only needs a constructor.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.FadingCloneEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a summoned clone as a player in the default skin. Each clone has a named subclass.
 */
public abstract class DefaultSkinCloneRenderer<E extends FadingCloneEntity> extends HumanoidMobRenderer<E, PlayerModel<E>> {
    protected DefaultSkinCloneRenderer(EntityRendererProvider.Context context) {
        // The false slim flag selects wide arms, which matches the PLAYER layer baked here rather
        // than PLAYER_SLIM.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(E entity) {
        return DefaultPlayerSkin.getDefaultTexture();
    }
}
