/*
 * Maps the kongming beetle entity to its GeckoLib geometry, texture and animation files in the
 * immortal_cultivation_mod namespace. It adds no per-frame bone changes of its own.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.KongmingBeetleEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class KongmingBeetleModel extends GeoModel<KongmingBeetleEntity> {
    @Override
    public ResourceLocation getModelResource(KongmingBeetleEntity animatable) {
        // A new location is built on each call, and the path does not depend on which beetle is
        // passed in.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/entity/kongming_beetle.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(KongmingBeetleEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/entity/kongming_beetle.png");
    }

    @Override
    public ResourceLocation getAnimationResource(KongmingBeetleEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/entity/kongming_beetle.animation.json");
    }
}
