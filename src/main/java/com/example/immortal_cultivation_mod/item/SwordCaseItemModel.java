/*
 * Tells GeckoLib where the sword case's geometry, texture and animation files live in the mod
 * namespace. It returns the same fixed locations for every instance, with the texture under the
 * armor textures folder. SwordCaseArmorRenderer draws with this model.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SwordCaseItemModel extends GeoModel<SwordCaseItem> {
    @Override
    public ResourceLocation getModelResource(SwordCaseItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/sword_case.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SwordCaseItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/armor/sword_case.png");
    }

    @Override
    public ResourceLocation getAnimationResource(SwordCaseItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/sword_case.animation.json");
    }
}
