package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Supplies the phantom veil fox's GeckoLib geometry, texture and animation locations as constants
 * built once in the mod namespace. After the base animation pass, it shows the spirit_mask bone
 * only while the entity says the mask is visible. The clone model shares these asset paths but
 * does not do the mask step.
 */
public final class PhantomVeilFoxModel extends GeoModel<PhantomVeilFoxEntity> {
    private static final ResourceLocation MODEL = id("geo/entity/phantom_veil_fox.geo.json");
    private static final ResourceLocation TEXTURE = id("textures/entity/phantom_veil_fox.png");
    private static final ResourceLocation ANIMATION = id("animations/entity/phantom_veil_fox.animation.json");

    @Override
    public ResourceLocation getModelResource(PhantomVeilFoxEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(PhantomVeilFoxEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(PhantomVeilFoxEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(PhantomVeilFoxEntity animatable, long instanceId,
                                    AnimationState<PhantomVeilFoxEntity> state) {
        super.setCustomAnimations(animatable, instanceId, state);
        // Set after the base pass so that this visibility holds for the frame; a geometry without
        // spirit_mask is simply skipped.
        getBone("spirit_mask").ifPresent(bone -> bone.setHidden(!animatable.isSpiritMaskVisible()));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path);
    }
}
