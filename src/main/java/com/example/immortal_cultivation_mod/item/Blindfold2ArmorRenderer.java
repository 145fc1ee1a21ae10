/*
 * A GeckoLib armor renderer for Blindfold2Item, built on a Blindfold2ItemModel instance.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class Blindfold2ArmorRenderer extends GeoArmorRenderer<Blindfold2Item> {
    public Blindfold2ArmorRenderer() {
        super(new Blindfold2ItemModel());
    }
}
