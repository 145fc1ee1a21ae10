/*
 * GeckoLib armor renderer that draws JadePendantItem with the JadePendantItemModel geometry.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class JadePendantArmorRenderer extends GeoArmorRenderer<JadePendantItem> {
    public JadePendantArmorRenderer() {
        super(new JadePendantItemModel());
    }
}
