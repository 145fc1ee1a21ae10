/*
 * A chestplate made of the DAOFU armor material that is drawn with a GeckoLib model and can also
 * be worn through Curios. createGeoRenderer registers a provider that builds one
 * DaofuArmorRenderer the first time it is asked and returns that same renderer afterwards.
 * canEquip limits Curios equipping to the "outer_clothes" slot. registerControllers adds no
 * controllers, so the model has no animations, and each item instance owns its own animatable
 * cache created at construction.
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

public class DaofuChestplateItem extends ArmorItem implements GeoItem, ICurioItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DaofuChestplateItem(Item.Properties properties) {
        // Any durability already set on the passed properties is replaced by 1800.
        super(ModArmorMaterials.DAOFU, Type.CHESTPLATE, properties.durability(1800));
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private DaofuArmorRenderer renderer;

            @Override
            public <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(
                    T livingEntity,
                    ItemStack itemStack,
                    EquipmentSlot equipmentSlot,
                    HumanoidModel<T> original
            ) {
                // The renderer is created lazily on first use rather than when the item is
                // constructed, and then reused by this provider.
                if (this.renderer == null) {
                    this.renderer = new DaofuArmorRenderer();
                }

                return this.renderer;
            }
        });
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Compares the Curios slot identifier exactly, so every other slot refuses this item.
        return "outer_clothes".equals(slotContext.identifier());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
