/*
 * Chestplate armor item made of the HEAVY_IRON_BRACER_DEBUG material, always limited to a stack of
 * 1 and drawn through GeckoLib. createGeoRenderer registers a provider that builds one
 * HeavyIronBracerChestplateRenderer on first request and returns it for every later call. No
 * animation controllers are registered, so the model is drawn without animation, and the per-item
 * cache is handed to GeckoLib through getAnimatableInstanceCache.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class HeavyIronBracerChestplateItem
        extends ArmorItem
        implements GeoItem {

    /**
     * The cache is created once per item instance, and the same object is returned on every
     * getAnimatableInstanceCache call.
     */
    private final AnimatableInstanceCache cache =
            GeckoLibUtil.createInstanceCache(this);

    public HeavyIronBracerChestplateItem(Item.Properties properties) {
        // stacksTo(1) overrides any stack size already set on the passed properties.
        super(
                ModArmorMaterials.HEAVY_IRON_BRACER_DEBUG,
                Type.CHESTPLATE,
                properties.stacksTo(1)
        );
    }

    @Override
    public void createGeoRenderer(
            Consumer<GeoRenderProvider> consumer
    ) {
        consumer.accept(new GeoRenderProvider() {

            private HeavyIronBracerChestplateRenderer renderer;

            @Override
            public <T extends LivingEntity> HumanoidModel<?>
            getGeoArmorRenderer(
                    T livingEntity,
                    ItemStack itemStack,
                    EquipmentSlot equipmentSlot,
                    HumanoidModel<T> original
            ) {
                // The renderer is built on the first armor render rather than in
                // createGeoRenderer, then reused for every entity, stack and slot.
                if (renderer == null) {
                    renderer =
                            new HeavyIronBracerChestplateRenderer();
                }

                return renderer;
            }
        });
    }

    /**
     * With no controllers added, no animations play on this armor.
     */
    @Override
    public void registerControllers(
            AnimatableManager.ControllerRegistrar controllers
    ) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
