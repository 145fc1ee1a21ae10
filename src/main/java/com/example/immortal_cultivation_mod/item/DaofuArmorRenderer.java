package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * GeckoLib armour renderer for the daofu robe, using the default item model paths for "daofu".
 */
public class DaofuArmorRenderer extends GeoArmorRenderer<DaofuChestplateItem> {
    public DaofuArmorRenderer() {
        // The defaulted model builds its geo, texture and animation paths from "daofu", so those
        // asset files must use that name.
        super(new DefaultedItemGeoModel<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "daofu")));
    }
}
