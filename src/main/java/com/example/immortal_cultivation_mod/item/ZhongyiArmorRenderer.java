/*
 * GeckoLib armor renderer for ZhongyiItem that uses a default model at armor/zhongyi and picks a
 * texture from the worn stack's stage.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class ZhongyiArmorRenderer extends GeoArmorRenderer<ZhongyiItem> {
    /**
     * One texture per stage; ClothingWear.stage must return an index inside this array.
     */
    private static final ResourceLocation[] TEXTURES = ClothingWear.textures("zhongyi");

    public ZhongyiArmorRenderer() {
        super(new DefaultedItemGeoModel<>(
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "armor/zhongyi")));
    }

    /**
     * The texture is chosen per render from the stack being drawn, so two stacks of this item can
     * look different.
     */
    @Override
    public ResourceLocation getTextureLocation(ZhongyiItem animatable) {
        return TEXTURES[ClothingWear.stage(getCurrentStack())];
    }
}
