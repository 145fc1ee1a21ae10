/*
 * Draws the neijia chestplate with a GeckoLib armor model and swaps its texture by wear stage. The
 * texture array is built once from ClothingWear, and every render indexes it with the stage of the
 * stack currently being drawn.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class NeijiaArmorRenderer extends GeoArmorRenderer<NeijiaChestplateItem> {
    private static final ResourceLocation[] TEXTURES = ClothingWear.textures("neijia");

    public NeijiaArmorRenderer() {
        super(new DefaultedItemGeoModel(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "armor/neijia")));
    }

    @Override
    public ResourceLocation getTextureLocation(NeijiaChestplateItem animatable) {
        // The stage must be a valid index into TEXTURES, or this lookup throws.
        return TEXTURES[ClothingWear.stage(getCurrentStack())];
    }
}
