package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.CoinMaskArmorRenderer;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the coin mask worn as a curio with its GeckoLib armour renderer, posed as a head piece.
 */
public class CoinMaskCurioRenderer extends GeoArmorCurioRenderer {
    public CoinMaskCurioRenderer() {
        // HEAD makes the armour renderer pose and show it as a helmet piece.
        super(new CoinMaskArmorRenderer(), EquipmentSlot.HEAD);
    }
}
