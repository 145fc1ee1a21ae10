/*
 * Renders the silkworm through GeckoLib with its own model, scaled to 65% of the model's size and
 * casting a small shadow of radius 0.28.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.AzureSpiritSilkwormModel;
import com.example.immortal_cultivation_mod.entity.AzureSpiritSilkwormEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class AzureSpiritSilkwormRenderer extends GeoEntityRenderer<AzureSpiritSilkwormEntity> {

    public AzureSpiritSilkwormRenderer(EntityRendererProvider.Context context) {
        super(context, new AzureSpiritSilkwormModel());
        this.withScale(0.65F);
        this.shadowRadius = 0.28F;
    }
}
