/*
 * Makes the Flame Vessel item render as a baked bottle with its stored flame inside. registerModel
 * adds the standalone bottle model so that getModel(BOTTLE) can find it at draw time. register
 * attaches a client extension to the vessel item, which builds one renderer on first request and
 * reuses it afterwards. renderByItem draws and flushes the glass first, then draws the seed for
 * the stored flame kind through FlameSeedItemRenderer.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Draws the Flame Vessel from a baked bottle model.
 *
 * When the vessel holds a flame, the preserved kernel is drawn through
 * FlameSeedItemRenderer inside the bottle, so the bottle shows what it
 * preserves.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FlameVesselItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * A standalone model is loaded only because registerModel adds it during model registration;
     * no item or block model refers to it.
     */
    private static final ModelResourceLocation BOTTLE = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "item/flame_vessel_bottle"));

    /** Scale of the preserved flame drawn inside the bottle. */
    private static final float CONTAINED_SEED_SCALE = 0.5F;

    /**
     * The constructor reads the block entity dispatcher and entity models from the running client,
     * so it can only run once the client exists.
     */
    public FlameVesselItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @SubscribeEvent
    public static void registerModel(ModelEvent.RegisterAdditional event) {
        event.register(BOTTLE);
    }

    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            private FlameVesselItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Building the renderer on first request keeps construction out of the
                // registration event, and every later call reuses the same instance.
                if (renderer == null) {
                    renderer = new FlameVesselItemRenderer();
                }
                return renderer;
            }
        }, new Item[]{ModItems.FLAME_VESSEL.get()});
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                             MultiBufferSource buffer, int light, int overlay) {
        // Stacks of any other item draw nothing.
        if (!(stack.getItem() instanceof FlameVesselItem)) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        BakedModel model = minecraft.getModelManager().getModel(BOTTLE);
        // Glass is drawn cutout without culling and flushed before the flame on top.
        RenderType glass = RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);
        minecraft.getItemRenderer().renderModelLists(model, stack, light, overlay, poseStack,
                buffer.getBuffer(glass));
        // Only an immediate BufferSource can be flushed here; with any other buffer source the
        // glass stays queued, and draw order is left to that source.
        if (buffer instanceof MultiBufferSource.BufferSource immediate) {
            immediate.endBatch(glass);
        }

        // A null kind means an empty vessel, so only the glass is drawn.
        FlameKind kind = FlameVesselItem.flame(stack);
        if (kind != null) {
            // The seed is drawn in the same pose as the bottle, so its offsets and the 0.5 scale
            // are measured in the bottle model's space.
            FlameSeedItemRenderer.renderContainedSeed(kind, FlameSeedItemRenderer.animationTime(),
                    poseStack, buffer, 0.5D, 0.58125D, 0.5D, CONTAINED_SEED_SCALE);
        }
    }
}
