/*
 * Draws the eight flame seed items with a custom item renderer registered on the mod event bus.
 * `renderByItem` checks that the stack is a FlameSeedItem and passes its kind to `renderSeed` with
 * a fixed placement and scale. The package-level `renderSeed` and `renderContainedSeed` helpers
 * share one private routine that sets up the pose and hands drawing to FlameVfxRenderer, so other
 * classes can draw seeds the same way.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameSeedItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FlameSeedItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Passes the client's block entity render dispatcher and entity models to the base renderer.
     */
    public FlameSeedItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
                    private FlameSeedItemRenderer renderer;

                    @Override
                    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        // The renderer is created lazily on the first request, and that one
                        // instance is then shared by all eight items.
                        if (renderer == null) {
                            renderer = new FlameSeedItemRenderer();
                        }
                        return renderer;
                    }
                },
                (Item) ModItems.CRIMSON_FLAME_SEED.get(),
                (Item) ModItems.EARTH_FLAME_SEED.get(),
                (Item) ModItems.WOOD_FLAME_HEART.get(),
                (Item) ModItems.SOLAR_FLAME_SEED.get(),
                (Item) ModItems.NETHER_FLAME_SEED.get(),
                (Item) ModItems.THUNDER_FLAME_SEED.get(),
                (Item) ModItems.DRAGON_FLAME_SEED.get(),
                (Item) ModItems.HEAVENLY_FLAME_SEED.get());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poses,
                             MultiBufferSource buffers, int light, int overlay) {
        // Any other item draws nothing.
        if (!(stack.getItem() instanceof FlameSeedItem seed)) {
            return;
        }
        // Centers the seed at (0.5, 0.43, 0.5) in the item's unit space at scale 0.54.
        renderSeed(seed.kind(), animationTime(), poses, buffers, 0.5, 0.43, 0.5, 0.54F);
    }

    /** Animation time in ticks, wrapping at 240; uses wall-clock time when no
     * level is loaded. */
    static float animationTime() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level, nanoTime / 50,000,000 counts 20 steps per second, like game ticks,
        // without a fraction. In a level, the game time modulo 240 plus the partial tick gives
        // smooth values in the range 0 to 240.
        return minecraft.level == null
                ? (System.nanoTime() / 50_000_000L) % 240L
                : (minecraft.level.getGameTime() % 240L) + minecraft.getTimer().getGameTimeDeltaPartialTick(true);
    }

    /** Renders one flame seed at (x, y, z) with the given scale. */
    static void renderSeed(FlameKind kind, float time, PoseStack poses, MultiBufferSource buffers,
                           double x, double y, double z, float scale) {
        renderSeed(kind, time, poses, buffers, x, y, z, scale, false);
    }

    /** Like {@code renderSeed}, but draws the contained item variant. */
    static void renderContainedSeed(FlameKind kind, float time, PoseStack poses, MultiBufferSource buffers,
                                    double x, double y, double z, float scale) {
        renderSeed(kind, time, poses, buffers, x, y, z, scale, true);
    }

    private static void renderSeed(FlameKind kind, float time, PoseStack poses, MultiBufferSource buffers,
                                   double x, double y, double z, float scale, boolean contained) {
        // The order is translate, scale, turn 25 degrees about Y, then bob. The bob offset is
        // applied in the scaled frame, so it shrinks with the scale; the pop restores the caller's
        // pose.
        poses.pushPose();
        poses.translate(x, y, z);
        poses.scale(scale, scale, scale);
        poses.mulPose(Axis.YP.rotationDegrees(25.0F));
        poses.translate(0.0F, FlameVfxRenderer.bob(kind, time) * 0.35F, 0.0F);
        if (contained) {
            FlameVfxRenderer.renderContainedItem(kind, time, poses, buffers);
        } else {
            FlameVfxRenderer.renderItem(kind, time, poses, buffers);
        }
        poses.popPose();
    }
}
