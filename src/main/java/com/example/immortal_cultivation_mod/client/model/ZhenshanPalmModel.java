/*
 * Points GeckoLib at fixed assets for the stone palm entity. Geometry and animation come from the
 * mod's own entity folders, and the texture is vanilla's stone block texture. None of the three
 * getters reads the entity, so every palm uses the same assets.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.ZhenshanPalmEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model of the stone palm; the texture is vanilla's stone.
 */
public final class ZhenshanPalmModel extends GeoModel<ZhenshanPalmEntity> {
    @Override
    public ResourceLocation getModelResource(ZhenshanPalmEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/entity/zhenshan_palm.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ZhenshanPalmEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/stone.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ZhenshanPalmEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/entity/zhenshan_palm.animation.json");
    }
}
