/*
 * GeckoLib armor renderer for the straw hat, reusing the item's model.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class StrawHatArmorRenderer extends GeoArmorRenderer<StrawHatItem> {

    public StrawHatArmorRenderer() {
        super(new StrawHatItemModel());
    }
}
