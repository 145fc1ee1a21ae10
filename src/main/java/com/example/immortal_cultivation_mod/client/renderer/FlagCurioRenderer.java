package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.FlagArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the flag worn as a curio with its GeckoLib armour renderer, posed as a chest piece.
 */
public class FlagCurioRenderer extends GeoArmorCurioRenderer {
    public FlagCurioRenderer() {
        // CHEST makes the armour renderer pose and show it as a chest piece.
        super(new FlagArmorRenderer(), EquipmentSlot.CHEST);
    }
}
