package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.VaultGuardianModel;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer shared by both guardian tiers; any tier look comes from the entity and model.
 */
public final class VaultGuardianRenderer extends GeoEntityRenderer<VaultGuardianEntity> {
    public VaultGuardianRenderer(EntityRendererProvider.Context context) {
        // Both guardian tiers use the same model instance type.
        super(context, new VaultGuardianModel());
        // The shadow radius is in blocks. A radius of 1.2 gives a shadow 2.4 blocks across for
        // every tier.
        this.shadowRadius = 1.2F;
    }
}
