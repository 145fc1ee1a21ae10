/*
 * Tells GeckoLib where to find the geometry, texture and animation files for the azure spirit
 * silkworm entity. All three are fixed paths in the immortal_cultivation_mod namespace, and the
 * entity argument is never read, so every silkworm looks the same.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.AzureSpiritSilkwormEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class AzureSpiritSilkwormModel extends GeoModel<AzureSpiritSilkwormEntity> {
    @Override
    public ResourceLocation getModelResource(AzureSpiritSilkwormEntity animatable) {
        // The resource manager resolves this under assets/immortal_cultivation_mod/, so renaming
        // the file means changing this string.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/entity/azure_spirit_silkworm.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AzureSpiritSilkwormEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/entity/azure_spirit_silkworm.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AzureSpiritSilkwormEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/entity/azure_spirit_silkworm.animation.json");
    }
}
