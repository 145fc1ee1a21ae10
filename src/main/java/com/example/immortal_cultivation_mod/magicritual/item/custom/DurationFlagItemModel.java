/*
 * Gives GeckoLib the resources for a DurationFlagItem. The geometry and texture paths are built
 * from the item's textureName. The animation file is the same for every variant.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class DurationFlagItemModel extends GeoModel<DurationFlagItem> {
    @Override
    public ResourceLocation getModelResource(DurationFlagItem animatable) {
        // The same textureName names both the geometry file and the texture, so each variant needs
        // matching files under both folders.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/" + animatable.textureName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(DurationFlagItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/" + animatable.textureName() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(DurationFlagItem animatable) {
        // This animation path is fixed and does not follow textureName.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/duration_flag.animation.json");
    }
}
