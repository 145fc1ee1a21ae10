/*
 * Maps the shanbeng seal entity to mod geometry and animation files but draws it with the vanilla
 * tuff block texture. No per-frame bone changes are made.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.ShanbengSealEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class ShanbengSealModel extends GeoModel<ShanbengSealEntity> {
    @Override
    public ResourceLocation getModelResource(ShanbengSealEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/entity/shanbeng_seal.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ShanbengSealEntity animatable) {
        // Uses the minecraft namespace rather than the mod's, so the seal's geometry must have UVs
        // laid out for the tuff block texture.
        return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/tuff.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ShanbengSealEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/entity/shanbeng_seal.animation.json");
    }
}
