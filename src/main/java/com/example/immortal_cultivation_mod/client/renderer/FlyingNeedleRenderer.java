package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.FlyingNeedleEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Draws the flying needle's item point first along its flight.
 */
public class FlyingNeedleRenderer extends ThrownItemPointRenderer<FlyingNeedleEntity> {
    public FlyingNeedleRenderer(EntityRendererProvider.Context context) {
        // All drawing is inherited; only the entity type is fixed here.
        super(context);
    }
}
