/*
 * GeckoLib model that gives HeavyIronBracerItem fixed geometry, texture and animation locations in
 * the immortal_cultivation_mod namespace. Each getter ignores the animatable passed in, so all
 * instances share these assets. Only the geometry path carries the _debug suffix; the texture and
 * animation paths use the plain heavy_iron_bracer names.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class HeavyIronBracerDebugItemModel
        extends GeoModel<HeavyIronBracerItem> {

    @Override
    public ResourceLocation getModelResource(
            HeavyIronBracerItem animatable
    ) {
        return ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod",
                "geo/item/heavy_iron_bracer_debug.geo.json"
        );
    }

    @Override
    public ResourceLocation getTextureResource(
            HeavyIronBracerItem animatable
    ) {
        return ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod",
                "textures/item/heavy_iron_bracer.png"
        );
    }

    @Override
    public ResourceLocation getAnimationResource(
            HeavyIronBracerItem animatable
    ) {
        return ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod",
                "animations/item/heavy_iron_bracer.animation.json"
        );
    }
}
