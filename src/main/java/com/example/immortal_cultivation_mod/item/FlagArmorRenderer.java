/*
 * GeckoLib armor renderer that draws FlagItem with the shared FlagItemModel.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class FlagArmorRenderer extends GeoArmorRenderer<FlagItem> {
    public FlagArmorRenderer() {
        super(new FlagItemModel());
    }
}
