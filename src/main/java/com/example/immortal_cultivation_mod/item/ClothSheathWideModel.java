/*
 * Reuses the cloth sheath model's texture and animation but swaps in the wide sheath geometry.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

public class ClothSheathWideModel extends ClothSheathItemModel {
    @Override
    public ResourceLocation getModelResource(ClothSheathItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "geo/item/cloth_sheath_wide.geo.json");
    }
}
