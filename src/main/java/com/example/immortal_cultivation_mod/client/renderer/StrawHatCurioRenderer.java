package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.StrawHatArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the straw hat worn as a curio with its GeckoLib armour renderer, posed as a head piece.
 */
public class StrawHatCurioRenderer extends GeoArmorCurioRenderer {
    public StrawHatCurioRenderer() {
        // The HEAD slot makes the shared curio renderer pose the hat as a helmet.
        super(new StrawHatArmorRenderer(), EquipmentSlot.HEAD);
    }
}
