/*
 * Gives GeckoLib the geometry, texture and animation resources for the amplifier flag, all under
 * the mod's namespace. AmplifierFlagItemRenderer reads them.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class AmplifierFlagItemModel extends GeoModel<AmplifierFlagItem> {
    @Override
    public ResourceLocation getModelResource(AmplifierFlagItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/amplifier_flag.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AmplifierFlagItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/amplifier_flag.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AmplifierFlagItem animatable) {
        // The amplifier flag uses the duration flag's animation file and has none of its own.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/duration_flag.animation.json");
    }
}
