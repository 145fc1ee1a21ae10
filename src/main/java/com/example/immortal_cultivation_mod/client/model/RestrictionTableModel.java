/*
 * Supplies fixed GeckoLib geometry, texture and animation locations for the restriction table
 * block entity, all under the block folders of the immortal_cultivation_mod namespace. The
 * locations do not depend on the block entity's state, and no custom bone changes are made.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class RestrictionTableModel extends GeoModel<RestrictionTableBlockEntity> {
    /**
     * All three locations are built once when the class loads, so every instance shares them and
     * no new objects are made per frame.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/block/restriction_table.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/block/restriction_table.png");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/block/restriction_table.animation.json");

    @Override
    public ResourceLocation getModelResource(RestrictionTableBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(RestrictionTableBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(RestrictionTableBlockEntity animatable) {
        return ANIMATION;
    }
}
