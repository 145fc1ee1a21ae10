/*
 * Defines an item that GeckoLib draws through a lazily created ZhenhunBellItemRenderer and that
 * Curios accepts only in the slot whose identifier is waist_accessory. No animation controllers
 * are registered, so the cache holds instance state with nothing to animate.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class ZhenhunBellItem extends Item implements GeoItem, ICurioItem {

    /**
     * GeckoLib reads this per-object instance cache through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ZhenhunBellItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // The renderer is built on the first request rather than when the provider is made, and
        // that one renderer is reused on every later call.
        consumer.accept(new GeoRenderProvider() {
            private ZhenhunBellItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (this.renderer == null) {
                    this.renderer = new ZhenhunBellItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 不注册动画控制器
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * Equipping is allowed only when the slot identifier is exactly waist_accessory; any other
     * identifier, null included, is refused.
     */
    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return "waist_accessory".equals(slotContext.identifier());
    }
}
