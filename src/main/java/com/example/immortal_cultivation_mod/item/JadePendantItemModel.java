/*
 * Maps every pendant, whatever instance is passed, to the same three resources in the mod's
 * namespace: geometry under geo/item, texture under textures/item and animation under
 * animations/item.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model of the jade pendant, shared by its item and armour renderers.
 */
public class JadePendantItemModel extends GeoModel<JadePendantItem> {
    @Override
    public ResourceLocation getModelResource(JadePendantItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/jade_pendant.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(JadePendantItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/jade_pendant.png");
    }

    @Override
    public ResourceLocation getAnimationResource(JadePendantItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/jade_pendant.animation.json");
    }
}
