/*
 * Tells GeckoLib where the bracer's geometry, texture and animation files live in the mod's
 * namespace. Each method ignores its argument, so every bracer instance gets the same three paths
 * unless the renderer substitutes another model.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class HeavyIronBracerItemModel extends GeoModel<HeavyIronBracerItem> {
    @Override
    public ResourceLocation getModelResource(HeavyIronBracerItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                "geo/item/heavy_iron_bracer.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(HeavyIronBracerItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                "textures/item/heavy_iron_bracer.png");
    }

    @Override
    public ResourceLocation getAnimationResource(HeavyIronBracerItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                "animations/item/heavy_iron_bracer.animation.json");
    }
}
