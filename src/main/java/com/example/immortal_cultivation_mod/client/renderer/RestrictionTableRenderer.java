/*
 * Renders the restriction table block entity through GeckoLib with its model class and no extra
 * transforms.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;
import com.example.immortal_cultivation_mod.client.model.RestrictionTableModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Draws the GeckoLib restriction table model.
 */
public final class RestrictionTableRenderer extends GeoBlockRenderer<RestrictionTableBlockEntity> {
    public RestrictionTableRenderer(BlockEntityRendererProvider.Context context) {
        // The provider context goes unused, because the GeckoLib base renderer takes only the
        // model.
        super(new RestrictionTableModel());
    }
}
