/*
 * Renders the jade pendant item through GeckoLib, drawing it with its own geo model.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class JadePendantItemRenderer extends GeoItemRenderer<JadePendantItem> {
    public JadePendantItemRenderer() {
        super(new JadePendantItemModel());
    }
}
