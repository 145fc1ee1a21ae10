/*
 * Draws the fox with its GeckoLib model at a chosen scale using a translucent render type; the
 * one-argument constructor uses scale 1.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.PhantomVeilFoxModel;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class PhantomVeilFoxRenderer extends GeoEntityRenderer<PhantomVeilFoxEntity> {
    public PhantomVeilFoxRenderer(EntityRendererProvider.Context context) {
        this(context, 1.0F);
    }

    public PhantomVeilFoxRenderer(EntityRendererProvider.Context context, float scale) {
        super(context, new PhantomVeilFoxModel());
        withScale(scale);
        // The shadow grows with the scale: scale 2 gives a radius of 1.4.
        shadowRadius = 0.7F * scale;
    }

    @Override
    public RenderType getRenderType(PhantomVeilFoxEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // Translucent, so partially transparent texels blend instead of being drawn opaque.
        return RenderType.entityTranslucent(texture);
    }
}
