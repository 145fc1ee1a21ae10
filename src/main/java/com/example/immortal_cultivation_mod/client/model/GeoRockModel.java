/*
 * Maps each rock block entity to its three GeckoLib asset locations with one naming scheme. Every
 * getter passes the entity's modelName to a single helper, which joins a folder, the name and a
 * suffix under the mod's namespace. Each name therefore needs geometry, texture and animation
 * files that share that name.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.block.GeoRockBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * One model class serves every rock, ding and scroll block; the block entity's modelName picks
 * the geometry, texture and animation.
 */
public final class GeoRockModel extends GeoModel<GeoRockBlockEntity> {
    /**
     * For example, folder "geo/block", name "n" and suffix ".geo.json" give
     * immortal_cultivation_mod:geo/block/n.geo.json.
     */
    private static ResourceLocation resource(String folder, String name, String suffix) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", folder + "/" + name + suffix);
    }

    @Override
    public ResourceLocation getModelResource(GeoRockBlockEntity animatable) {
        return resource("geo/block", animatable.modelName(), ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(GeoRockBlockEntity animatable) {
        return resource("textures/block", animatable.modelName(), ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(GeoRockBlockEntity animatable) {
        return resource("animations/block", animatable.modelName(), ".animation.json");
    }
}
