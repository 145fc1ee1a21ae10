package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.DaofuArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the daofu robe worn as a curio with its GeckoLib armour renderer, posed as a chest piece.
 */
public class DaofuCurioRenderer extends GeoArmorCurioRenderer {
    public DaofuCurioRenderer() {
        // CHEST makes the armour renderer pose and show it as a chest piece.
        super(new DaofuArmorRenderer(), EquipmentSlot.CHEST);
    }
}
