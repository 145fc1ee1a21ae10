/*
 * Renders the golden core as a vanilla gold nugget that spins at 0.6 scale, using the shared
 * spinning-item base.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.JindanEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The golden core, a spinning gold item floating in place.
 */
public class JindanEntityRenderer extends SpinningItemRenderer<JindanEntity> {
    /**
     * Built once and shared by every instance of this renderer.
     */
    private static final ItemStack CORE = new ItemStack(Items.GOLD_NUGGET);

    public JindanEntityRenderer(EntityRendererProvider.Context context) {
        super(context, CORE, 0.6F);
    }
}
