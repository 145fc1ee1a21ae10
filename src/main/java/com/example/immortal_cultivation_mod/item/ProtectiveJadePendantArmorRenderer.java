/*
 * Draws the worn protective pendant with GeckoLib's armor renderer, sharing the item renderer's
 * model class.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class ProtectiveJadePendantArmorRenderer extends GeoArmorRenderer<IdentityItems.ProtectivePendantItem> {
    public ProtectiveJadePendantArmorRenderer() {
        super(new ProtectiveJadePendantItemModel());
    }
}
