/*
 * Gives GeckoLib the assets for the xuanjin zheng entity. Only the geometry depends on the entity
 * and is chosen from its seal() value on each call, while the texture and animation are one shared
 * file each.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class XuanjinZhengModel extends GeoModel<XuanjinZhengEntity> {

    @Override
    public ResourceLocation getModelResource(XuanjinZhengEntity zheng) {
        // Seal values below 6 pick a per-seal geometry, for example seal 2 gives
        // xuanjin_zheng_seal_2.geo.json, while 6 or more uses the plain xuanjin_zheng.geo.json.
        final String suffix = zheng.seal() < 6 ? "_seal_" + zheng.seal() : "";
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/entity/xuanjin_zheng" + suffix + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(XuanjinZhengEntity zheng) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/entity/xuanjin_zheng.png");
    }

    @Override
    public ResourceLocation getAnimationResource(XuanjinZhengEntity zheng) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/entity/xuanjin_zheng.animation.json");
    }
}
