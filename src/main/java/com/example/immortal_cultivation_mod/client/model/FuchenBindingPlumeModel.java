/*
 * Maps the fuchen binding plume entity to its GeckoLib geometry, texture and animation files under
 * the immortal_cultivation_mod namespace. It adds no custom bone changes, so only the library's
 * default animation handling drives the entity.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.FuchenBindingPlumeEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FuchenBindingPlumeModel extends GeoModel<FuchenBindingPlumeEntity> {
    @Override
    public ResourceLocation getModelResource(FuchenBindingPlumeEntity animatable) {
        // Builds a new location on each call, but the path is the same for every entity instance.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/entity/fuchen_binding_plume.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(FuchenBindingPlumeEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/entity/fuchen_binding_plume.png");
    }

    @Override
    public ResourceLocation getAnimationResource(FuchenBindingPlumeEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/entity/fuchen_binding_plume.animation.json");
    }
}
