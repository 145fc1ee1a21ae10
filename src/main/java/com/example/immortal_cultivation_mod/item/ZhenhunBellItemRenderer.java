/*
 * GeckoLib item renderer for ZhenhunBellItem, built on a ZhenhunBellItemModel.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class ZhenhunBellItemRenderer extends GeoItemRenderer<ZhenhunBellItem> {
    public ZhenhunBellItemRenderer() {
        super(new ZhenhunBellItemModel());
    }
}
