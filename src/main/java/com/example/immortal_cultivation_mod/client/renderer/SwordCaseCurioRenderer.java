package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.SwordCaseArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the sword case worn as a curio with its GeckoLib armour renderer, posed as a chest piece.
 */
public class SwordCaseCurioRenderer extends GeoArmorCurioRenderer {
    public SwordCaseCurioRenderer() {
        // The CHEST slot makes the case follow the wearer's torso the way a chestplate does.
        super(new SwordCaseArmorRenderer(), EquipmentSlot.CHEST);
    }
}
