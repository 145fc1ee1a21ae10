/*
 * Makes a Curios item for the "system" slot that records its bound OuterSystemType as one string
 * key in the stack's custom data component. create builds a stack and binds it, and getType and
 * setType read and rewrite that key. getName shows the bound type once the key exists. Only a
 * creative-mode player can take it out of the slot, it cannot be thrown, and it stays on the
 * player through death.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.system.OuterSystemType;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class OuterSystemItem extends Item implements ICurioItem {
    public static final String SLOT = "system";

    private static final String TYPE_TAG = "OuterSystemType";

    public OuterSystemItem(Properties properties) {
        super(properties);
    }

    public static ItemStack create(OuterSystemType type) {
        ItemStack stack = new ItemStack(ModItems.SYSTEM.get());
        setType(stack, type);
        return stack;
    }

    public static OuterSystemType getType(ItemStack stack) {
        // A stack without custom data reads as an empty tag, so getString yields an empty id and
        // the result depends on OuterSystemType.byId.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return OuterSystemType.byId(tag.getString(TYPE_TAG));
    }

    public static void setType(ItemStack stack, OuterSystemType type) {
        // copyTag returns a copy, so the edit only takes effect once the new CustomData is set on
        // the stack.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString(TYPE_TAG, type.id());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public Component getName(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Unbound stacks keep the plain item name instead of resolving a type from an empty id.
        if (!tag.contains(TYPE_TAG)) {
            return super.getName(stack);
        }
        return Component.translatable("item.immortal_cultivation_mod.system.bound",
                Component.translatable(getType(stack).translationKey()));
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return SLOT.equals(slotContext.identifier());
    }

    @Override
    public boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        return slotContext.entity() instanceof Player player && player.getAbilities().instabuild;
    }

    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return false;
    }

    @Override
    public ICurio.DropRule getDropRule(SlotContext slotContext, DamageSource source, boolean recentlyHit, ItemStack stack) {
        return ICurio.DropRule.ALWAYS_KEEP;
    }
}
