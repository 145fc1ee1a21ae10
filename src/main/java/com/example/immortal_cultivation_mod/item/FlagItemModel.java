/*
 * Points GeckoLib at the flag's geometry, texture and animation files in the mod's namespace;
 * every FlagItem gets the same three resources, because none of these methods reads the animatable
 * argument.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model of the flag, shared by its item and armour renderers.
 */
public class FlagItemModel extends GeoModel<FlagItem> {
    @Override
    public ResourceLocation getModelResource(FlagItem animatable) {
        // The namespace selects the asset folder, so this path resolves under
        // assets/immortal_cultivation_mod/ in the client resources.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/flag.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(FlagItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/flag.png");
    }

    @Override
    public ResourceLocation getAnimationResource(FlagItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/flag.animation.json");
    }
}
