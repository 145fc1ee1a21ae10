/*
 * Makes a GeckoLib-drawn ritual flag item whose resource name, tooltip key and tooltip colour are
 * set when it is built. DurationFlagItemModel reads textureName to choose both the geometry file
 * and the texture file. Every variant shares one animation file. Rendering follows the same path
 * as the amplifier flag: a provider builds a DurationFlagItemRenderer on first use and then reuses
 * it.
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
 * Duration Flag - a GeckoLib-rendered ritual flag item with configurable texture and tooltip.
 */
public final class DurationFlagItem extends Item implements GeoItem {
    /**
     * Public bonus in game ticks. At 20 ticks per second, 60 ticks is three seconds.
     */
    public static final int TEMPORARY_DURATION_BONUS_TICKS = 60;

    /**
     * This is the base file name used for both resources. For example, "duration_flag" gives
     * geo/item/duration_flag.geo.json and textures/item/duration_flag.png.
     */
    private final String textureName;
    /**
     * Added after the "tooltip.immortal_cultivation_mod." prefix to form the translation key.
     */
    private final String tooltipName;
    private final ChatFormatting tooltipColor;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DurationFlagItem(Properties properties) {
        // With the defaults you get the plain duration flag: "duration_flag" for both names and a
        // gold tooltip.
        this(properties, "duration_flag", "duration_flag", ChatFormatting.GOLD);
    }

    public DurationFlagItem(Properties properties, String textureName, String tooltipName, ChatFormatting tooltipColor) {
        super(properties);
        this.textureName = textureName;
        this.tooltipName = tooltipName;
        this.tooltipColor = tooltipColor;
    }

    public String textureName() {
        return textureName;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipLines, TooltipFlag flag) {
        // With the default arguments the key is tooltip.immortal_cultivation_mod.duration_flag,
        // shown in gold.
        tooltipLines.add(Component.translatable("tooltip.immortal_cultivation_mod." + tooltipName).withStyle(tooltipColor));
        super.appendHoverText(stack, context, tooltipLines, flag);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private DurationFlagItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is built on the first request and kept for later calls to this
                // provider.
                if (this.renderer == null) {
                    this.renderer = new DurationFlagItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    /**
     * No controllers are registered, so the item itself starts no animation.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
