/*
 * Coin mask accessory that GeckoLib renders and that Curios lets the player wear only in the
 * head_accessory slot. It registers no animation controllers. Its item renderer is supplied
 * through a provider that creates a CoinMaskItemRenderer on first request.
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

/**
 * 铜钱面具 (Coin Mask) — GeckoLib Curios item, worn in the head accessory slot.
 */
public class CoinMaskItem extends Item implements GeoItem, ICurioItem {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CoinMaskItem(Properties properties) {
        super(properties);
    }

    // ---- GeoItem renderer ----

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private CoinMaskItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is built only on the first request and reused afterwards, so each
                // provider holds at most one renderer.
                if (this.renderer == null) {
                    this.renderer = new CoinMaskItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // No animation controllers.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ---- Curios integration ----

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Any Curios slot identifier other than head_accessory is rejected.
        return "head_accessory".equals(slotContext.identifier());
    }
}
