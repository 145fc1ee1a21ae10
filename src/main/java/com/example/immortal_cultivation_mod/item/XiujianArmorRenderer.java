package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * Client-side GeckoLib armour renderer for the {@link XiujianItem}, using
 * the shared {@link XiujianItemModel}.
 */
public class XiujianArmorRenderer extends GeoArmorRenderer<XiujianItem> {

    public XiujianArmorRenderer() {
        super(new XiujianItemModel());
    }
}
