/*
 * Draws the hotel NPC with the stock player model, passing true to pick its slim-arm variant, and
 * keeps the vanilla posing unchanged.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.HotelNpcEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public class HotelNpcModel extends PlayerModel<HotelNpcEntity> {
    public HotelNpcModel(ModelPart root) {
        super(root, true);
    }
}
