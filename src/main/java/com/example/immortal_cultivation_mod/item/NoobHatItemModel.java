/*
 * Points GeckoLib at the hat's geometry, texture and animation files in the mod's own namespace,
 * the same for every instance passed in; NoobHatItemRenderer draws with it.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class NoobHatItemModel extends GeoModel<NoobHatItem> {
    @Override
    public ResourceLocation getModelResource(NoobHatItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/noob_hat.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(NoobHatItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/noob_hat.png");
    }

    @Override
    public ResourceLocation getAnimationResource(NoobHatItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/noob_hat.animation.json");
    }
}
