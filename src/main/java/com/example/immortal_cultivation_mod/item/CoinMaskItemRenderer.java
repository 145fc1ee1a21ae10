package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * 铜钱面具 (Coin Mask) — GeckoLib item renderer (client-side).
 */
public class CoinMaskItemRenderer extends GeoItemRenderer<CoinMaskItem> {
    public CoinMaskItemRenderer() {
        super(new CoinMaskItemModel());
    }
}
