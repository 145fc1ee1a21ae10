/*
 * GeckoLib item renderer for the straw hat, built on the same model as its armor renderer.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class StrawHatItemRenderer extends GeoItemRenderer<StrawHatItem> {
    public StrawHatItemRenderer() {
        super(new StrawHatItemModel());
    }
}
