/*
 * Points GeckoLib at the crimson sky flame flood dragon's geometry, texture and animation files.
 * Every call returns the same namespace and path no matter which dragon is passed, so per-entity
 * visual variation has to come from somewhere other than this model.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class CrimsonSkyFlameFloodDragonModel extends GeoModel<CrimsonSkyFlameFloodDragonEntity> {
    @Override
    public ResourceLocation getModelResource(CrimsonSkyFlameFloodDragonEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/entity/crimson_sky_flame_flood_dragon.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CrimsonSkyFlameFloodDragonEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/entity/crimson_sky_flame_flood_dragon.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CrimsonSkyFlameFloodDragonEntity animatable) {
        // The three file names share one base name, so renaming the asset set means changing all
        // three strings together.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/entity/crimson_sky_flame_flood_dragon.animation.json");
    }
}
