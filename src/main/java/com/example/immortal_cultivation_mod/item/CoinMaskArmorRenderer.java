package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * 铜钱面具 (Coin Mask) — GeckoLib armor renderer (client-side).
 */
public class CoinMaskArmorRenderer extends GeoArmorRenderer<CoinMaskItem> {
    public CoinMaskArmorRenderer() {
        super(new CoinMaskItemModel());
    }
}
