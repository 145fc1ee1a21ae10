/*
 * GeckoLib item renderer for FuchenItem built on FuchenItemModel. In display contexts where
 * WeaponInventorySprite.usesSprite is true it draws the flat "fuchen" sprite instead.
 */
package com.example.immortal_cultivation_mod.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class FuchenItemRenderer extends GeoItemRenderer<FuchenItem> {
    @Override
    public void renderByItem(ItemStack itemStack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay) {
        if (WeaponInventorySprite.usesSprite(context)) {
            WeaponInventorySprite.render("fuchen", poseStack, bufferSource, light, overlay);
            // Returning here skips the GeckoLib model render for those contexts, so only the
            // sprite is drawn.
            return;
        }
        super.renderByItem(itemStack, context, poseStack, bufferSource, light, overlay);
    }

    public FuchenItemRenderer() {
        super(new FuchenItemModel());
    }
}
