package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * Coffin (棺材) — GeckoLib item renderer (client-side).
 */
public class CoffinItemRenderer extends GeoItemRenderer<CoffinItem> {
    public CoffinItemRenderer() {
        super(new CoffinItemModel());
    }
}
