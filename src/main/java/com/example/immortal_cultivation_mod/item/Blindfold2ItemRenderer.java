/*
 * A GeckoLib item renderer for Blindfold2Item, built on a Blindfold2ItemModel instance.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class Blindfold2ItemRenderer extends GeoItemRenderer<Blindfold2Item> {
    public Blindfold2ItemRenderer() {
        super(new Blindfold2ItemModel());
    }
}
