package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.NoobHatArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the noob hat worn as a curio with its GeckoLib armour renderer, posed as a head piece.
 */
public class NoobHatCurioRenderer extends GeoArmorCurioRenderer {
    public NoobHatCurioRenderer() {
        // The HEAD slot makes the shared curio renderer pose the hat as a helmet.
        super(new NoobHatArmorRenderer(), EquipmentSlot.HEAD);
    }
}
