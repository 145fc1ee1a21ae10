/*
 * GeckoLib item renderer that draws the shihunfan through ShihunfanItemModel.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class ShihunfanItemRenderer extends GeoItemRenderer<ShihunfanItem> {

    public ShihunfanItemRenderer() {
        super(new ShihunfanItemModel());
    }
}
