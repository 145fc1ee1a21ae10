package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.XiujianArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the xiujian worn as a curio with its GeckoLib armour renderer, posed as a chest piece.
 */
public class XiujianCurioRenderer extends GeoArmorCurioRenderer {
    public XiujianCurioRenderer() {
        // The CHEST slot makes the xiujian follow the wearer's torso the way a chestplate does.
        super(new XiujianArmorRenderer(), EquipmentSlot.CHEST);
    }
}
