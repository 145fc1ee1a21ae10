/*
 * GeckoLib model for the cloth sheath that points at the thin sheath geometry and the sheath
 * animation file. Its fixed white wool texture holds wherever a renderer keeps the default, but
 * both armor renderers replace it with the stack's dyed wool.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ClothSheathItemModel extends GeoModel<ClothSheathItem> {
    @Override
    public ResourceLocation getModelResource(ClothSheathItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/cloth_sheath_thin.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ClothSheathItem animatable) {
        return ResourceLocation.withDefaultNamespace("textures/block/white_wool.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ClothSheathItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/cloth_sheath.animation.json");
    }
}
