/*
 * GeckoLib armor renderer that draws the worn sword case with SwordCaseItemModel.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class SwordCaseArmorRenderer extends GeoArmorRenderer<SwordCaseItem> {
    public SwordCaseArmorRenderer() {
        super(new SwordCaseItemModel());
    }
}
