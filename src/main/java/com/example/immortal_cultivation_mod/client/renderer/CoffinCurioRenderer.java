package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.CoffinArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the coffin worn as a curio with its GeckoLib armour renderer, posed as a chest piece.
 */
public class CoffinCurioRenderer extends GeoArmorCurioRenderer {
    public CoffinCurioRenderer() {
        // CHEST makes the armour renderer pose and show it as a chest piece.
        super(new CoffinArmorRenderer(), EquipmentSlot.CHEST);
    }
}
