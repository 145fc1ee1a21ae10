/*
 * Points GeckoLib at the geometry, texture and animation files of the second blindfold in the
 * mod's namespace. Each getter ignores the animatable it is given and always returns the same
 * fixed location, so every stack looks the same.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model of the second blindfold, shared by its item and armour renderers.
 */
public class Blindfold2ItemModel extends GeoModel<Blindfold2Item> {
    @Override
    public ResourceLocation getModelResource(Blindfold2Item animatable) {
        // Path under the mod's assets; renaming the file breaks the model.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/blindfold2.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(Blindfold2Item animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/blindfold2.png");
    }

    @Override
    public ResourceLocation getAnimationResource(Blindfold2Item animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/blindfold2.animation.json");
    }
}
