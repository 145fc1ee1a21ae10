/*
 * GeckoLib item renderer drawing FlagItem with the same FlagItemModel.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class FlagItemRenderer extends GeoItemRenderer<FlagItem> {
    public FlagItemRenderer() {
        super(new FlagItemModel());
    }
}
