/*
 * Supplies GeckoLib with fixed geometry, texture and animation locations for the crimson scale
 * flame lizard entity. Each method builds a fresh location in the immortal_cultivation_mod
 * namespace and ignores the entity passed in, so every lizard gets identical assets.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class CrimsonScaleFlameLizardModel extends GeoModel<CrimsonScaleFlameLizardEntity> {
    @Override
    public ResourceLocation getModelResource(CrimsonScaleFlameLizardEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/entity/crimson_scale_flame_lizard.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CrimsonScaleFlameLizardEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/entity/crimson_scale_flame_lizard.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CrimsonScaleFlameLizardEntity animatable) {
        // The animation file must target the bone names defined in the geometry file above,
        // because both are loaded for the same model.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/entity/crimson_scale_flame_lizard.animation.json");
    }
}
