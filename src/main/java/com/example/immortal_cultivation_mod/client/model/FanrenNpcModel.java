/*
 * Gives the NPC entity the vanilla player model, built from whatever baked part tree the caller
 * passes in.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.FanrenNpcEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public class FanrenNpcModel extends PlayerModel<FanrenNpcEntity> {
	public FanrenNpcModel(ModelPart root) {
		super(root, true); // 使用slim=true，瘦手臂版本
	}
}
