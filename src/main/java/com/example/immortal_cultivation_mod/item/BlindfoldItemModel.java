/*
 * Points GeckoLib at the blindfold's geometry, texture and animation files in the mod's namespace.
 * Each getter ignores the animatable it is given and always returns the same fixed location, so
 * every stack looks the same.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model of the blindfold, shared by its item and armour renderers.
 */
public class BlindfoldItemModel extends GeoModel<BlindfoldItem> {
    @Override
    public ResourceLocation getModelResource(BlindfoldItem animatable) {
        // Path under the mod's assets; renaming the file breaks the model.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/blindfold.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(BlindfoldItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/blindfold.png");
    }

    @Override
    public ResourceLocation getAnimationResource(BlindfoldItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/blindfold.animation.json");
    }
}
