/*
 * Draws the coffin when it is worn as armor, using GeckoLib with the coffin's item model.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * Coffin (棺材) — GeckoLib armor renderer.
 */
public class CoffinArmorRenderer extends GeoArmorRenderer<CoffinItem> {
    public CoffinArmorRenderer() {
        super(new CoffinItemModel());
    }
}
