/*
 * Returns the vine's GeckoLib geometry, texture and animation locations, building a new location
 * on each call and never reading the entity passed in.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.WantengVineEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class WantengVineModel extends GeoModel<WantengVineEntity> {

    @Override
    public ResourceLocation getModelResource(WantengVineEntity vine) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/entity/wanteng_vine.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(WantengVineEntity vine) {
        // The path lies under textures/block, not textures/entity, so the vine is drawn with the
        // lingmu log block's texture image.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/block/lingmu_log.png");
    }

    @Override
    public ResourceLocation getAnimationResource(WantengVineEntity vine) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/entity/wanteng_vine.animation.json");
    }
}
