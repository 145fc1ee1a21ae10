/*
 * Gives blocks drawn by a GeoRockBlockEntity an item form drawn the same way. On the client, the
 * nested Renderer subscribes to the mod bus. When client extensions are registered, it gives every
 * registered GeoRockBlockItem one shared extension, which builds a single Renderer on first
 * request. At render time that Renderer finds or creates a carrier block entity for the stack's
 * block, points it at the current client level and hands it to the block entity render dispatcher.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.block.GeoRockBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Item of a block drawn only by its GeckoLib block entity (dings, the Dunwu stele); the item is
 * drawn the same way, through the block entity renderer.
 */
public class GeoRockBlockItem extends BlockItem {
    /**
     * Adds nothing over BlockItem; the custom drawing is attached from outside by type, since
     * register below selects items with instanceof GeoRockBlockItem.
     */
    public GeoRockBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * Dist.CLIENT keeps this subscriber off a dedicated server, where the client classes it uses
     * are absent; bus = MOD is needed because RegisterClientExtensionsEvent fires on the mod bus.
     */
    @EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Renderer extends BlockEntityWithoutLevelRenderer {
        /** One display-only block entity per block, in its default state. */
        private final Map<Block, GeoRockBlockEntity> carriers = new HashMap<>();

        /**
         * Reads the client's block entity dispatcher and entity models at construction, so it may
         * only be built on a running client.
         */
        public Renderer() {
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
        }

        @SubscribeEvent
        public static void register(RegisterClientExtensionsEvent event) {
            // The item array is read from the registry when the event fires; all matching items
            // share this one extension, so they share one Renderer and one carrier map.
            event.registerItem(new IClientItemExtensions() {
                private Renderer renderer;

                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    // Built on the first request rather than during the event, and reused after
                    // that.
                    if (renderer == null) {
                        renderer = new Renderer();
                    }
                    return renderer;
                }
            }, BuiltInRegistries.ITEM.stream().filter(item -> item instanceof GeoRockBlockItem).toArray(Item[]::new));
        }

        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poses,
                                 MultiBufferSource buffers, int light, int overlay) {
            // Besides rejecting other items, the pattern binds the BlockItem whose block keys the
            // carrier map.
            if (!(stack.getItem() instanceof BlockItem item)) {
                return;
            }
            // Keyed by block, so every stack of one block reuses a single carrier at BlockPos.ZERO
            // in its default state; the map grows by one entry per distinct block drawn.
            GeoRockBlockEntity carrier = carriers.computeIfAbsent(item.getBlock(),
                    block -> new GeoRockBlockEntity(BlockPos.ZERO, block.defaultBlockState()));
            // Set on every call because a carrier may come from an earlier world; with no world
            // loaded this level is null and is set as is.
            carrier.setLevel(Minecraft.getInstance().level);
            // The display context is unused, so the item looks the same in hand, in the GUI and on
            // the ground.
            Minecraft.getInstance().getBlockEntityRenderDispatcher().renderItem(carrier, poses, buffers, light, overlay);
        }
    }
}
