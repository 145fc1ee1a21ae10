/*
 * Points the GeckoLib model for WhipItem at fixed geometry, texture and animation files in the mod
 * namespace, returning the same three paths for every whip regardless of its state.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class WhipItemModel extends GeoModel<WhipItem> {
    @Override
    public ResourceLocation getModelResource(WhipItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/whip.geo.json");
    }
    @Override
    public ResourceLocation getTextureResource(WhipItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/whip.png");
    }
    @Override
    public ResourceLocation getAnimationResource(WhipItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/whip.animation.json");
    }
}
