/*
 * Renders each manifested system entity through the shared spinning-item renderer, handing it a
 * fixed ender eye stack and the value 0.8.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.SystemManifestEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The manifested system, a slowly spinning eye floating beside its host.
 */
public class SystemManifestRenderer extends SpinningItemRenderer<SystemManifestEntity> {
    /**
     * Built once and shared by every renderer instance, since the drawn item never depends on the
     * entity.
     */
    private static final ItemStack MANIFEST = new ItemStack(Items.ENDER_EYE);

    public SystemManifestRenderer(EntityRendererProvider.Context context) {
        super(context, MANIFEST, 0.8F);
    }
}
