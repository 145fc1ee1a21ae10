package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.ZhongyiArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the zhongyi worn as a curio with its GeckoLib armour renderer, posed as a chest piece.
 */
public class ZhongyiCurioRenderer extends GeoArmorCurioRenderer {
    public ZhongyiCurioRenderer() {
        // The CHEST slot makes the zhongyi follow the wearer's torso the way a chestplate does.
        super(new ZhongyiArmorRenderer(), EquipmentSlot.CHEST);
    }
}
