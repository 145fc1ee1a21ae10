package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.ZhenhunBellArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the zhenhun bell worn as a curio with its GeckoLib armour renderer, posed as a chest piece.
 */
public class ZhenhunBellCurioRenderer extends GeoArmorCurioRenderer {
    public ZhenhunBellCurioRenderer() {
        // The CHEST slot makes the bell follow the wearer's torso the way a chestplate does.
        super(new ZhenhunBellArmorRenderer(), EquipmentSlot.CHEST);
    }
}
