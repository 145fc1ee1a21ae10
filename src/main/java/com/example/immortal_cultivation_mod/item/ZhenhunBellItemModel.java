/*
 * Gives GeckoLib the zhenhun bell's geometry, texture and animation locations in the mod
 * namespace. The animatable argument is ignored, so every bell shares these files.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model of the zhenhun bell, shared by its item and armour renderers.
 */
public class ZhenhunBellItemModel extends GeoModel<ZhenhunBellItem> {
    @Override
    public ResourceLocation getModelResource(ZhenhunBellItem animatable) {
        // Resolved under assets/immortal_cultivation_mod, like the other two resource paths.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/zhenhun_bell.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ZhenhunBellItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/zhenhun_bell.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ZhenhunBellItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/zhenhun_bell.animation.json");
    }
}
