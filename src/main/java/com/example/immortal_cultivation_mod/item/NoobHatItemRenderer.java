/*
 * Draws NoobHatItem through GeckoLib with a new NoobHatItemModel per renderer.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class NoobHatItemRenderer extends GeoItemRenderer<NoobHatItem> {
    public NoobHatItemRenderer() {
        super(new NoobHatItemModel());
    }
}
