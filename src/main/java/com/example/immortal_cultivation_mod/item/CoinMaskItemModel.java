/*
 * GeckoLib model for the coin mask that maps every mask to the same geometry, texture and
 * animation files under the mod's namespace. The animatable argument is ignored, so all masks
 * render alike.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * 铜钱面具 (Coin Mask) — GeckoLib model provider (client-side).
 */
public class CoinMaskItemModel extends GeoModel<CoinMaskItem> {

    @Override
    public ResourceLocation getModelResource(CoinMaskItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                "geo/item/coin_mask.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CoinMaskItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                "textures/item/coin_mask.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CoinMaskItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                "animations/item/coin_mask.animation.json");
    }
}
