/*
 * Cancels the vanilla draw of a framed item after drawing it through a private immediate buffer
 * with inventory-style lighting, and then puts the level lighting back.
 */
package com.example.immortal_cultivation_mod.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderItemInFrameEvent;

/**
 * Renders item-frame contents with the GUI display transform used by
 * inventory slots, in place of the vanilla frame rendering.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class InventoryStyleItemFrames {
    private InventoryStyleItemFrames() {}

    /**
     * Holder class, so the 64 KiB buffer is allocated on first use instead of when the outer class
     * loads.
     */
    private static final class Buffers {
        private static final MultiBufferSource.BufferSource ITEMS =
                MultiBufferSource.immediate(new ByteBufferBuilder(64 * 1024));
    }

    /**
     * Lowest priority lets every other handler see the event first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderItemInFrameEvent event) {
        ItemStack stack = event.getItemStack();
        ItemFrame frame = event.getItemFrameEntity();
        // Empty frames fall through to the normal handling.
        if (stack.isEmpty()) return;

        Minecraft minecraft = Minecraft.getInstance();
        ItemRenderer renderer = minecraft.getItemRenderer();
        BakedModel model = renderer.getModel(stack, frame.level(), minecraft.player, frame.getId());
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = Buffers.ITEMS;
        // Glow item frames use 0xf000f0, full block and sky light, so the item stays lit in the
        // dark.
        int light = frame.getType() == EntityType.GLOW_ITEM_FRAME ? 0xf000f0 : event.getPackedLight();

        pose.pushPose();
        try {
            // Turn the item to face out of the frame and halve its size.
            pose.mulPose(Axis.YP.rotationDegrees(180.0F));
            pose.scale(0.5F, 0.5F, 0.5F);
            // The model chooses the GUI lighting: 3D for block-lit models and flat otherwise, the
            // same split inventory slots use.
            if (model.usesBlockLight()) Lighting.setupFor3DItems();
            else Lighting.setupForFlatItems();
            renderer.render(stack, ItemDisplayContext.GUI, false, pose, buffers, light,
                    OverlayTexture.NO_OVERLAY, model);
            // Flushed now, while the GUI lighting is still in effect.
            buffers.endBatch();
            // Cancelling stops the vanilla renderer from drawing the same item a second time.
            event.setCanceled(true);
        } finally {
            pose.popPose();
            // Level lighting is always restored, using the Nether setup in dimensions with
            // constant ambient light.
            if (minecraft.level != null && minecraft.level.effects().constantAmbientLight())
                Lighting.setupNetherLevel();
            else Lighting.setupLevel();
        }
    }
}
