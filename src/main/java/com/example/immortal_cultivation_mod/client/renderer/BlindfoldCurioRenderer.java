package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.BlindfoldArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the blindfold worn as a curio with its GeckoLib armour renderer, posed as a head piece.
 */
public class BlindfoldCurioRenderer extends GeoArmorCurioRenderer {
    public BlindfoldCurioRenderer() {
        // HEAD makes the armour renderer pose and show it as a helmet piece.
        super(new BlindfoldArmorRenderer(), EquipmentSlot.HEAD);
    }
}
