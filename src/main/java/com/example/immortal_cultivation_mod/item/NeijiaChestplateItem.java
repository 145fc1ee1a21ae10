/*
 * Defines the neijia chestplate as a GeckoLib armor item with a fixed durability of 2500 that uses
 * the NEIJIA armor material. When asked for a render provider, it gives back one that builds a
 * NeijiaArmorRenderer on the first armor render request and returns that same instance for every
 * entity and stack after it. No animation controllers are registered, so the model stays static.
 * The animation cache is created per item instance and handed to GeckoLib on request.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class NeijiaChestplateItem extends ArmorItem implements GeoItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public NeijiaChestplateItem(Properties properties) {
        super(ModArmorMaterials.NEIJIA, ArmorItem.Type.CHESTPLATE, properties.durability(2500));
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private NeijiaArmorRenderer renderer;

            @Override
            public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(
                    T livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<T> original) {
                // Lazy creation means the renderer is built only when rendering first happens, not
                // when the item is constructed.
                if (renderer == null) renderer = new NeijiaArmorRenderer();
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
