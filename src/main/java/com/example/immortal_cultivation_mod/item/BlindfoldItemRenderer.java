/*
 * Renders the blindfold item on the client by handing GeckoLib a renderer built on
 * BlindfoldItemModel.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * 蒙眼布 (Blindfold) — GeckoLib item renderer (client-side).
 */
public class BlindfoldItemRenderer extends GeoItemRenderer<BlindfoldItem> {
    public BlindfoldItemRenderer() {
        super(new BlindfoldItemModel());
    }
}
