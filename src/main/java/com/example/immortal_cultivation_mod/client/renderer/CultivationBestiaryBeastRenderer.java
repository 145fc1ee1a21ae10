/*
 * Renders cultivation bestiary beasts through GeckoLib, taking geometry and animation from
 * CultivationBestiaryBeastModel, and gives them a ground shadow of radius 1.1 blocks.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.CultivationBestiaryBeastModel;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class CultivationBestiaryBeastRenderer extends GeoEntityRenderer<CultivationBestiaryBeastEntity> {
    public CultivationBestiaryBeastRenderer(EntityRendererProvider.Context manager) {
        super(manager, new CultivationBestiaryBeastModel());
        this.shadowRadius = 1.1F;
    }
}
