package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.ThrowingKnifeEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Draws the thrown knife's item point first along its flight.
 */
public class ThrowingKnifeRenderer extends ThrownItemPointRenderer<ThrowingKnifeEntity> {
    public ThrowingKnifeRenderer(EntityRendererProvider.Context context) {
        // The knife's item comes from the entity itself, so no stack is passed to the base.
        super(context);
    }
}
