/*
 * A wearable item that GeckoLib draws and Curios admits to one slot. createGeoRenderer gives
 * GeckoLib a provider that builds a JadePendantItemRenderer once, on first request. The instance
 * cache made at construction holds GeckoLib's animation state for every stack of this item.
 * canEquip accepts only the slot named "waist_accessory".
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
 * GeckoLib-rendered jade pendant worn in the waist_accessory Curios slot; it has no animation controllers.
 */
public class JadePendantItem extends Item implements GeoItem, ICurioItem {
    /**
     * Built with this item object, so all stacks of the pendant share one cache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public JadePendantItem(Properties properties) {
        super(properties);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private JadePendantItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // Created only when GeckoLib first asks, then reused.
                if (renderer == null) {
                    renderer = new JadePendantItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Calling equals on the literal makes a null identifier give false instead of throwing;
        // any other slot, such as "head_accessory", is refused.
        return "waist_accessory".equals(slotContext.identifier());
    }
}
