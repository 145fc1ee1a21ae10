/*
 * GeckoLib item renderer for the fan, drawn from TieguShanItemModel's resources.
 */
package com.example.immortal_cultivation_mod.item;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class TieguShanItemRenderer extends GeoItemRenderer<TieguShanItem> {
    public TieguShanItemRenderer() {
        super(new TieguShanItemModel());
    }
}
