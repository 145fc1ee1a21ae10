/*
 * Supplies GeckoLib with fixed geometry, texture and animation locations for the frostspine cave
 * bear, all in the immortal_cultivation_mod namespace. After the library's own animation pass, it
 * shows or hides four ridge bones, one for each ridge the entity reports.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.FrostspineCaveBearEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class FrostspineCaveBearModel extends GeoModel<FrostspineCaveBearEntity> {
    /**
     * Built once when the class loads, so every getter call on every frame returns the same
     * instance.
     */
    private static final ResourceLocation MODEL = id("geo/entity/frostspine_cave_bear.geo.json");
    private static final ResourceLocation TEXTURE = id("textures/entity/frostspine_cave_bear.png");
    private static final ResourceLocation ANIMATION = id("animations/entity/frostspine_cave_bear.animation.json");

    @Override
    public ResourceLocation getModelResource(FrostspineCaveBearEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(FrostspineCaveBearEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(FrostspineCaveBearEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(FrostspineCaveBearEntity animatable, long instanceId,
                                    AnimationState<FrostspineCaveBearEntity> state) {
        super.setCustomAnimations(animatable, instanceId, state);
        // Indexes 0 to 3 map to bones ridge_0 to ridge_3, and hasRidge(i) decides each one; for
        // example, hasRidge(2) false hides ridge_2.
        for (int i = 0; i < 4; i++) {
            final int ridgeIndex = i;
            // A bone that is missing from the geometry is skipped by ifPresent rather than causing
            // an error.
            getBone("ridge_" + ridgeIndex).ifPresent(bone -> bone.setHidden(!animatable.hasRidge(ridgeIndex)));
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path);
    }
}
