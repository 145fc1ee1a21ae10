/*
 * Renders the blood ape demon general through GeckoLib, taking geometry and animation from
 * BloodApeDemonGeneralModel, and gives it a ground shadow of radius 0.95 blocks.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.BloodApeDemonGeneralModel;
import com.example.immortal_cultivation_mod.entity.BloodApeDemonGeneralEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class BloodApeDemonGeneralRenderer extends GeoEntityRenderer<BloodApeDemonGeneralEntity> {
    public BloodApeDemonGeneralRenderer(EntityRendererProvider.Context manager) {
        super(manager, new BloodApeDemonGeneralModel());
        this.shadowRadius = 0.95F;
    }
}
