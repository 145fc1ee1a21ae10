/*
 * Converts wind feather fan stacks carrying old open-fan data back to plain fan stats.
 * migrateLegacyStack looks for an open flag, a reserved qi value, or a base attack damage modifier
 * of exactly 7.0; if any is present it rebuilds the attribute modifiers from the fan spec, strips
 * the legacy tags and returns any reserved qi to the stack's qi.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * Wind feather fan helpers, including migration of legacy open-fan stack data
 * back to normal qi-backed stats.
 */
public final class WindFanQi {
    private static final String RESERVED_QI = "WindFanReservedQi";

    private WindFanQi() {
    }

    /**
     * True only for a HigherWeaponItem whose spec is the wind feather fan.
     */
    public static boolean isFan(ItemStack stack) {
        return stack.getItem() instanceof HigherWeaponItem item
                && item.spec == HigherWeaponSpec.WIND_FEATHER_FAN;
    }

    public static void migrateLegacyStack(ItemStack stack) {
        if (!isFan(stack)) {
            return;
        }
        CompoundTag tag = HigherWeaponItem.data(stack);
        ItemAttributeModifiers attributes = stack.getOrDefault(
                DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // A base attack damage modifier of exactly 7.0 marks the old closed-fan stats.
        boolean closedStats = attributes.modifiers().stream().anyMatch(entry ->
                entry.modifier().id().equals(Item.BASE_ATTACK_DAMAGE_ID)
                        && entry.modifier().amount() == 7.0);
        if (!tag.contains("WindFanOpen") && !tag.contains(RESERVED_QI)
                && !closedStats) {
            return;
        }
        if (closedStats) {
            ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
            for (ItemAttributeModifiers.Entry entry : attributes.modifiers()) {
                // Base damage, base speed and reach modifiers are dropped and replaced by the
                // spec's own set, so they are not doubled; other modifiers are kept.
                if (!entry.modifier().id().equals(Item.BASE_ATTACK_DAMAGE_ID)
                        && !entry.modifier().id().equals(Item.BASE_ATTACK_SPEED_ID)
                        && !entry.modifier().id().equals(
                                HigherWeaponItem.id("higher_weapon_reach"))) {
                    builder.add(entry.attribute(), entry.modifier(), entry.slot());
                }
            }
            for (ItemAttributeModifiers.Entry entry
                    : HigherWeaponItem.attributes(
                            HigherWeaponSpec.WIND_FEATHER_FAN).modifiers()) {
                builder.add(entry.attribute(), entry.modifier(), entry.slot());
            }
            stack.set(DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
        }
        // A missing key reads as 0, and negative values are clamped to 0; a reserve of 30 on a
        // stack with 50 qi leaves it with 80.
        double reserve = Math.max(0.0, tag.getDouble(RESERVED_QI));
        tag.remove("WindFanOpen");
        tag.remove(RESERVED_QI);
        // The cleaned tag is saved before the qi is changed, so the qi update is the last write to
        // the stack.
        HigherWeaponItem.save(stack, tag);
        if (reserve > 0.0) {
            QiInfusedWeapon.setQi(stack, QiInfusedWeapon.getQi(stack) + reserve);
        }
    }
}
