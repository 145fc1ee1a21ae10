/*
 * A GeckoLib armor renderer for BlindfoldItem, built on a BlindfoldItemModel instance.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class BlindfoldArmorRenderer extends GeoArmorRenderer<BlindfoldItem> {
    public BlindfoldArmorRenderer() {
        super(new BlindfoldItemModel());
    }
}
