/*
 * Defines a chestplate-type armor item with the ZHONGYI material and 1600 durability. GeckoLib
 * draws it through a lazily built ZhongyiArmorRenderer, and it is wearable as a Curios item only
 * in the inner_clothes slot. No animation controllers are registered.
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

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class ZhongyiItem extends ArmorItem implements GeoItem, ICurioItem {

    /**
     * Per-object GeckoLib instance cache, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ZhongyiItem(Item.Properties properties) {
        // The durability is set on the passed properties after anything the caller already put
        // there.
        super(ModArmorMaterials.ZHONGYI, ArmorItem.Type.CHESTPLATE, properties.durability(1600));
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // The provider builds one renderer on the first call and returns it for every entity,
        // stack and slot after that. It ignores its arguments and the original model, because the
        // renderer reads the stack itself.
        consumer.accept(new GeoRenderProvider() {
            private ZhongyiArmorRenderer renderer;

            @Override
            public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(
                    T livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot,
                    HumanoidModel<T> original) {
                if (this.renderer == null) {
                    this.renderer = new ZhongyiArmorRenderer();
                }
                return this.renderer;
            }
        });
    }

    /**
     * Curios equip check: passes only for the slot identifier inner_clothes.
     */
    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return "inner_clothes".equals(slotContext.identifier());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 不注册动画控制器
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
