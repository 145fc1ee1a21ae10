/*
 * Makes a ritual flag item that GeckoLib draws with its own model and that adds one red translated
 * line to its tooltip. GeckoLib calls createGeoRenderer to get a provider, and that provider
 * builds an AmplifierFlagItemRenderer on first use. The renderer uses AmplifierFlagItemModel to
 * find its resources. Animation state is kept in the cache field.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Amplifier Flag - a GeckoLib-rendered ritual flag item.
 */
public final class AmplifierFlagItem extends Item implements GeoItem {
    /**
     * Created once per item instance so that getAnimatableInstanceCache returns the same cache
     * object on every call.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AmplifierFlagItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipLines, TooltipFlag flag) {
        // This line is added before the superclass adds its lines, so it is listed first among
        // them.
        tooltipLines.add(Component.translatable("tooltip.immortal_cultivation_mod.amplifier_flag").withStyle(ChatFormatting.RED));
        super.appendHoverText(stack, context, tooltipLines, flag);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private AmplifierFlagItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is built on the first request and reused by later calls to this
                // provider.
                if (this.renderer == null) {
                    this.renderer = new AmplifierFlagItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    /**
     * No animation controllers are registered, so this item starts no animation of its own.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
