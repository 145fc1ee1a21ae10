/*
 * Wearable garment for a single Curios slot, with durability and repair rules that depend on that
 * slot and a GeckoLib instance cache for rendering. The model and slot names are fixed in the
 * constructor, and canEquip admits only the matching slot identifier.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class CultivationGarmentItem extends Item implements GeoItem, ICurioItem {
    private final String model;
    private final String slot;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CultivationGarmentItem(String model, String slot) {
        super(new Properties().durability(durabilityFor(slot)));
        this.model = model;
        this.slot = slot;
    }

    /**
     * Durability is fixed from the slot at construction: 600 for head_accessory, 900 for boots and
     * 1800 for any other slot.
     */
    private static int durabilityFor(String slot) {
        return switch (slot) {
            case "head_accessory" -> 600;
            case "boots" -> 900;
            default -> 1_800;
        };
    }

    public String model() {
        return model;
    }

    public String slot() {
        return slot;
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack ingredient) {
        // Any wool, the mod's wool_strips tag, leather, or whatever Item accepts repairs the
        // garment; && binds tighter than ||, so leather counts only for boots.
        return ingredient.is(net.minecraft.tags.ItemTags.WOOL)
            || ingredient.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "wool_strips")))
            || slot.equals("boots") && ingredient.is(net.minecraft.world.item.Items.LEATHER)
            || super.isValidRepairItem(stack, ingredient);
    }

    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        // The slot string must equal the Curios identifier exactly.
        return slot.equals(context.identifier());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
