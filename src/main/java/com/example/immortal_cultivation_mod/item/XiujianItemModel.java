/*
 * Points GeckoLib at the Xiujian geometry, texture and animation files in the
 * immortal_cultivation_mod namespace; the same model is used by both the Xiujian item renderer and
 * the armour renderer.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model resources for the Xiujian.
 */
public class XiujianItemModel extends GeoModel<XiujianItem> {
    @Override
    public ResourceLocation getModelResource(XiujianItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/xiujian.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(XiujianItem animatable) {
        // The texture is stored under the armour texture folder although the item renderer uses it
        // as well.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/armor/xiujian.png");
    }

    @Override
    public ResourceLocation getAnimationResource(XiujianItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/xiujian.animation.json");
    }
}
