/*
 * Hands GeckoLib fixed geometry, texture and animation locations for the vault guardian. All three
 * are built once as static constants in the immortal_cultivation_mod namespace, so every guardian
 * gets the same assets whatever its state.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class VaultGuardianModel extends GeoModel<VaultGuardianEntity> {

    private static final ResourceLocation MODEL = id("geo/entity/vault_guardian.geo.json");
    private static final ResourceLocation ANIMATION = id("animations/entity/vault_guardian.animation.json");
    private static final ResourceLocation TEXTURE = id("textures/entity/vault_guardian.png");

    @Override
    public ResourceLocation getModelResource(VaultGuardianEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(VaultGuardianEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(VaultGuardianEntity animatable) {
        return ANIMATION;
    }

    /**
     * Runs during static initialisation, when the three constants above are created, so it has to
     * stay static.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path);
    }
}
