package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.Blindfold2ArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the second blindfold worn as a curio with its GeckoLib armour renderer, posed as a head piece.
 */
public class Blindfold2CurioRenderer extends GeoArmorCurioRenderer {
    public Blindfold2CurioRenderer() {
        // HEAD makes the armour renderer pose and show it as a helmet piece.
        super(new Blindfold2ArmorRenderer(), EquipmentSlot.HEAD);
    }
}
