/*
 * Gives GeckoLib the straw hat's geometry, texture and animation locations in the mod namespace.
 * Every getter ignores its argument, so all straw hats share the same three files.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model of the straw hat, shared by its item and armour renderers.
 */
public class StrawHatItemModel extends GeoModel<StrawHatItem> {
    @Override
    public ResourceLocation getModelResource(StrawHatItem animatable) {
        // Resolved under the namespace's assets folder, i.e.
        // assets/immortal_cultivation_mod/geo/item/straw_hat.geo.json.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/straw_hat.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(StrawHatItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/straw_hat.png");
    }

    @Override
    public ResourceLocation getAnimationResource(StrawHatItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/straw_hat.animation.json");
    }
}
