/*
 * Gives GeckoLib fixed resource locations in the mod's namespace for the protective pendant,
 * whatever instance is passed in. Both the item renderer and the armor renderer build one.
 * Animations come from jade_pendant.animation.json, while geometry and texture use the
 * protective_jade_pendant name.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ProtectiveJadePendantItemModel extends GeoModel<IdentityItems.ProtectivePendantItem> {
    @Override
    public ResourceLocation getModelResource(IdentityItems.ProtectivePendantItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/protective_jade_pendant.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(IdentityItems.ProtectivePendantItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/item/protective_jade_pendant.png");
    }

    @Override
    public ResourceLocation getAnimationResource(IdentityItems.ProtectivePendantItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/item/jade_pendant.animation.json");
    }
}
