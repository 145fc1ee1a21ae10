/*
 * Renders the entity purely through its GeckoLib model, adding only a 0.45-block shadow and no
 * transforms of its own.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.ShihunfanModel;
import com.example.immortal_cultivation_mod.entity.ShihunfanEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ShihunfanRenderer extends GeoEntityRenderer<ShihunfanEntity> {

    public ShihunfanRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ShihunfanModel());
        this.shadowRadius = 0.45F;
    }
}
