/*
 * Points GeckoLib at the coffin's geometry, texture and animation files in the mod's namespace.
 * Each getter ignores the animatable it is given and always returns the same fixed location, so
 * every coffin looks the same.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model of the coffin, shared by its item and armour renderers.
 */
public class CoffinItemModel extends GeoModel<CoffinItem> {
    @Override
    public ResourceLocation getModelResource(CoffinItem animatable) {
        // Path under the mod's assets; renaming the file breaks the model.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/coffin.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CoffinItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/coffin.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CoffinItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/coffin.animation.json");
    }
}
