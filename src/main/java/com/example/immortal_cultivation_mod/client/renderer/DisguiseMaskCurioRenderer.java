package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.DisguiseMaskArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the disguise mask worn as a curio with its GeckoLib armour renderer, posed as a head piece.
 */
public class DisguiseMaskCurioRenderer extends GeoArmorCurioRenderer {
    public DisguiseMaskCurioRenderer() {
        // HEAD makes the armour renderer pose and show it as a helmet piece.
        super(new DisguiseMaskArmorRenderer(), EquipmentSlot.HEAD);
    }
}
