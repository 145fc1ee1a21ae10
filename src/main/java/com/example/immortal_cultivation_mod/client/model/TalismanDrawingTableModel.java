/*
 * Supplies fixed GeckoLib geometry, texture and animation locations for the talisman drawing table
 * block entity, under the block folders of the immortal_cultivation_mod namespace. The locations
 * do not depend on the block entity's state, and no custom bone changes are made, so all animation
 * comes from the library's defaults.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.block.TalismanDrawingTableBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class TalismanDrawingTableModel extends GeoModel<TalismanDrawingTableBlockEntity> {
    /**
     * Built once when the class loads, so each getter hands back the same shared location instead
     * of building one every frame.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/block/talisman_drawing_table.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/block/talisman_drawing_table.png");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "animations/block/talisman_drawing_table.animation.json");

    @Override
    public ResourceLocation getModelResource(TalismanDrawingTableBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(TalismanDrawingTableBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(TalismanDrawingTableBlockEntity animatable) {
        return ANIMATION;
    }
}
