package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * Client-side GeckoLib renderer for {@link XiujianItem}, wiring
 * {@link XiujianItemModel} into {@link GeoItemRenderer}.
 */
public class XiujianItemRenderer extends GeoItemRenderer<XiujianItem> {
    /**
     * Creates the item renderer with the standard Xiujian model bindings.
     */
    public XiujianItemRenderer() {
        super(new XiujianItemModel());
    }
}
