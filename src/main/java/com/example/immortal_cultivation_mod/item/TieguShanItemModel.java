/*
 * Points GeckoLib at the fan's geometry, texture and animation files under the
 * immortal_cultivation_mod namespace, using the same paths whatever animatable is passed.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TieguShanItemModel extends GeoModel<TieguShanItem> {
    @Override
    public ResourceLocation getModelResource(TieguShanItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                "geo/item/tiegu_shan.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(TieguShanItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                "textures/item/tiegu_shan.png");
    }

    /**
     * This animation file must define animation.tiegu_shan.open and animation.tiegu_shan.close,
     * the names the fan's animations play.
     */
    @Override
    public ResourceLocation getAnimationResource(TieguShanItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                "animations/item/tiegu_shan.animation.json");
    }
}
