/*
 * GeckoLib item renderer for the amplifier flag, drawing it through a new AmplifierFlagItemModel.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class AmplifierFlagItemRenderer extends GeoItemRenderer<AmplifierFlagItem> {
    public AmplifierFlagItemRenderer() {
        super(new AmplifierFlagItemModel());
    }
}
