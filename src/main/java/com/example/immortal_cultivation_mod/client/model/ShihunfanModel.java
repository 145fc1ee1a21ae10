/*
 * Maps the shihunfan entity to its GeckoLib geometry, texture and animation files in the
 * immortal_cultivation_mod namespace. No per-frame bone changes are made.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.ShihunfanEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ShihunfanModel extends GeoModel<ShihunfanEntity> {
    @Override
    public ResourceLocation getModelResource(ShihunfanEntity animatable) {
        // A new location is built on each call, and the path is the same for every entity
        // instance.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/entity/shihunfan.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ShihunfanEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/entity/shihunfan.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ShihunfanEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/entity/shihunfan.animation.json");
    }
}
