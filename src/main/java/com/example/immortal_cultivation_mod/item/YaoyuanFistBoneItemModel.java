/*
 * Supplies the geometry, texture and animation locations that GeckoLib uses to draw
 * HeavyIronBracerItem, all under the yaoyuan_fist_bone names in the immortal_cultivation_mod
 * namespace.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model resources for the Yaoyuan fist bone item.
 */
public class YaoyuanFistBoneItemModel extends GeoModel<HeavyIronBracerItem> {
    /**
     * The animatable argument is ignored, so every HeavyIronBracerItem instance gets the same
     * model file.
     */
    @Override
    public ResourceLocation getModelResource(HeavyIronBracerItem animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod", "geo/item/yaoyuan_fist_bone.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(HeavyIronBracerItem animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod", "textures/item/yaoyuan_fist_bone.png");
    }

    /**
     * Animation data comes from the matching yaoyuan_fist_bone animation file, alongside the
     * geometry and texture above.
     */
    @Override
    public ResourceLocation getAnimationResource(HeavyIronBracerItem animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod", "animations/item/yaoyuan_fist_bone.animation.json");
    }
}
