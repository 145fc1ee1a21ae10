/*
 * Makes the straw hat a GeckoLib-rendered curio that fits only the head accessory slot. GeckoLib
 * obtains the renderer through createGeoRenderer. Each item instance keeps its own animation cache
 * for GeckoLib to query.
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

public class StrawHatItem extends Item implements GeoItem, ICurioItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public StrawHatItem(Properties props) {
        super(props);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // The renderer is built on the first request and reused afterwards, so it is only
        // constructed when rendering actually asks for it.
        consumer.accept(new GeoRenderProvider() {
            private StrawHatItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (renderer == null) renderer = new StrawHatItemRenderer();
                return renderer;
            }
        });
    }

    /**
     * Left empty, so no animation controllers drive the hat's model.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public boolean canEquip(SlotContext slot, ItemStack stack) {
        // Any other curio slot identifier refuses the hat.
        return "head_accessory".equals(slot.identifier());
    }
}
