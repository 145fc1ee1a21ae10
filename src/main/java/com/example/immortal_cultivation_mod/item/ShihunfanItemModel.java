/*
 * Tells GeckoLib where the shihunfan item's geometry, texture and animation files live in the mod
 * namespace. It returns the same fixed locations for every instance. The texture is read from the
 * entity textures folder rather than an item folder.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ShihunfanItemModel extends GeoModel<ShihunfanItem> {

    @Override
    public ResourceLocation getModelResource(ShihunfanItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/shihunfan.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ShihunfanItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/entity/shihunfan.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ShihunfanItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/shihunfan.animation.json");
    }
}
