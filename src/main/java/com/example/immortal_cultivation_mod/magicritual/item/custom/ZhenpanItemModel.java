/*
 * Gives GeckoLib the geometry, texture and animation resources for the zhenpan item. The three
 * paths are fixed under the mod's namespace and do not depend on the item instance.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class ZhenpanItemModel extends GeoModel<ZhenpanItem> {
    @Override
    public ResourceLocation getModelResource(ZhenpanItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/zhenpan.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ZhenpanItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/zhenpan.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ZhenpanItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/zhenpan.animation.json");
    }
}
