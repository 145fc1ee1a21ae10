package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.ProtectiveJadePendantArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the protective jade pendant worn as a curio with its GeckoLib armour renderer, posed as a chest piece.
 */
public class ProtectiveJadePendantCurioRenderer extends GeoArmorCurioRenderer {
    public ProtectiveJadePendantCurioRenderer() {
        // The CHEST slot makes the pendant follow the wearer's torso the way a chestplate does.
        super(new ProtectiveJadePendantArmorRenderer(), EquipmentSlot.CHEST);
    }
}
