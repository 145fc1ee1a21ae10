/*
 * GeckoLib item renderer for the zhenpan, drawing it through a new ZhenpanItemModel.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class ZhenpanItemRenderer extends GeoItemRenderer<ZhenpanItem> {
    public ZhenpanItemRenderer() {
        super(new ZhenpanItemModel());
    }
}
