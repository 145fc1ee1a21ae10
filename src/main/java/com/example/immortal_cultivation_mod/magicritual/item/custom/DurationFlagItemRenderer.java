/*
 * GeckoLib item renderer for duration flags, drawing them through a new DurationFlagItemModel.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class DurationFlagItemRenderer extends GeoItemRenderer<DurationFlagItem> {
    public DurationFlagItemRenderer() {
        super(new DurationFlagItemModel());
    }
}
