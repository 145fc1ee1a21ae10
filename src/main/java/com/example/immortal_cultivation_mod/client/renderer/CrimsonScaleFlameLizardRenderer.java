/*
 * Renders the lizard through GeckoLib with its own model class and no extra transforms.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.CrimsonScaleFlameLizardModel;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for the lizard at model scale.
 */
public final class CrimsonScaleFlameLizardRenderer extends GeoEntityRenderer<CrimsonScaleFlameLizardEntity> {
    public CrimsonScaleFlameLizardRenderer(EntityRendererProvider.Context context) {
        super(context, new CrimsonScaleFlameLizardModel());
        // A shadow radius of 0.9 blocks gives the lizard a ground shadow about 1.8 blocks across.
        this.shadowRadius = 0.9F;
    }
}
