/*
 * Maps every blood ape demon general entity to one fixed set of GeckoLib files, all named
 * xueyuan_yaojiang under the immortal_cultivation_mod namespace. The animatable parameter is
 * ignored, so all instances share one geometry, texture and animation.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.BloodApeDemonGeneralEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class BloodApeDemonGeneralModel extends GeoModel<BloodApeDemonGeneralEntity> {
    @Override
    public ResourceLocation getModelResource(BloodApeDemonGeneralEntity animatable) {
        // The asset base name differs from the class name, so search for xueyuan_yaojiang when
        // looking for these files.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/entity/xueyuan_yaojiang.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(BloodApeDemonGeneralEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/entity/xueyuan_yaojiang.png");
    }

    @Override
    public ResourceLocation getAnimationResource(BloodApeDemonGeneralEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/entity/xueyuan_yaojiang.animation.json");
    }
}
