package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.JadePendantArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the jade pendant worn as a curio with its GeckoLib armour renderer, posed as a chest piece.
 */
public class JadePendantCurioRenderer extends GeoArmorCurioRenderer {
    public JadePendantCurioRenderer() {
        // CHEST makes the armour renderer pose and show it as a chest piece.
        super(new JadePendantArmorRenderer(), EquipmentSlot.CHEST);
    }
}
