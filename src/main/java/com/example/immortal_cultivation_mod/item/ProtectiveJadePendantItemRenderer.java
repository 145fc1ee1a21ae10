/*
 * Draws the protective pendant as an item with GeckoLib, using a new
 * ProtectiveJadePendantItemModel per renderer.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class ProtectiveJadePendantItemRenderer extends GeoItemRenderer<IdentityItems.ProtectivePendantItem> {
    public ProtectiveJadePendantItemRenderer() {
        super(new ProtectiveJadePendantItemModel());
    }
}
