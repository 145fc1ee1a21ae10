/*
 * Supplies the thunderhorn rock badger's GeckoLib geometry, texture and animation locations, built
 * once as constants in the mod namespace. After the library's animation pass, it shows or hides
 * three plate bones based on which plates the entity reports. Plate index 0 is the front plate, 1
 * the middle and 2 the rear.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.ThunderhornRockBadgerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class ThunderhornRockBadgerModel extends GeoModel<ThunderhornRockBadgerEntity> {
    /**
     * Resolved once when the class loads, so every render returns these shared instances.
     */
    private static final ResourceLocation MODEL = id("geo/entity/thunderhorn_rock_badger.geo.json");
    private static final ResourceLocation TEXTURE = id("textures/entity/thunderhorn_rock_badger.png");
    private static final ResourceLocation ANIMATION = id("animations/entity/thunderhorn_rock_badger.animation.json");

    @Override
    public ResourceLocation getModelResource(ThunderhornRockBadgerEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ThunderhornRockBadgerEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ThunderhornRockBadgerEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(ThunderhornRockBadgerEntity animatable, long instanceId,
                                    AnimationState<ThunderhornRockBadgerEntity> animationState) {
        // The base pass runs first so that the plate visibility set below holds for this frame.
        super.setCustomAnimations(animatable, instanceId, animationState);
        // Each bone shows only when hasPlate returns true for its index; for example, hasPlate(1)
        // false hides plate_middle while the other two plates stay as reported.
        getBone("plate_front").ifPresent(bone -> bone.setHidden(!animatable.hasPlate(0)));
        getBone("plate_middle").ifPresent(bone -> bone.setHidden(!animatable.hasPlate(1)));
        // A plate bone that is missing from the geometry is skipped by ifPresent instead of
        // causing an error.
        getBone("plate_rear").ifPresent(bone -> bone.setHidden(!animatable.hasPlate(2)));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path);
    }
}
