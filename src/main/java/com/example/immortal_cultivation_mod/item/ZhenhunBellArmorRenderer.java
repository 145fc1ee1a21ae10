/*
 * GeckoLib armor renderer for ZhenhunBellItem, drawn with a ZhenhunBellItemModel.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class ZhenhunBellArmorRenderer extends GeoArmorRenderer<ZhenhunBellItem> {
    public ZhenhunBellArmorRenderer() {
        super(new ZhenhunBellItemModel());
    }
}
