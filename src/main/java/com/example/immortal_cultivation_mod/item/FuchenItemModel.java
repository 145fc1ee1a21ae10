/*
 * GeckoLib model that points FuchenItem at fixed geometry, texture and animation files in the
 * immortal_cultivation_mod namespace. Each getter ignores the animatable it receives, so every
 * instance shares the same three assets.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FuchenItemModel extends GeoModel<FuchenItem> {

    @Override
    public ResourceLocation getModelResource(FuchenItem animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod",
                "geo/item/fuchen.geo.json"
        );
    }

    @Override
    public ResourceLocation getTextureResource(FuchenItem animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod",
                "textures/item/fuchen.png"
        );
    }

    @Override
    public ResourceLocation getAnimationResource(FuchenItem animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod",
                "animations/item/fuchen.animation.json"
        );
    }
}
