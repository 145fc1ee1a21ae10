/*
 * Stores a cultivation realm string on each fur stack and shows it in the tooltip. Any value is
 * narrowed, through the CultivationLevels realm index, to one of three fixed realms. Reads and
 * writes both pass through normalizeRealm, so a missing or unknown value falls back to
 * DEFAULT_REALM.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public final class PhantomVeilFurItem extends Item {
    public static final String DEFAULT_REALM = "元婴中期";

    private static final String FUR_REALM = "immortal_cultivation_mod.phantom_veil_fur_realm";

    public PhantomVeilFurItem(Properties properties) {
        super(properties);
    }

    public static String realm(ItemStack stack) {
        if (stack.isEmpty()) {
            return DEFAULT_REALM;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // An absent key reads as an empty string, which normalizeRealm maps like any other value.
        return normalizeRealm(tag.getString(FUR_REALM));
    }

    public static int realmIndex(ItemStack stack) {
        return CultivationLevels.getRealmIndex(realm(stack));
    }

    public static void setRealm(ItemStack stack, String realm) {
        // Empty stacks are left untouched, matching realm, which returns the default for them
        // without reading data.
        if (stack.isEmpty()) {
            return;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString(FUR_REALM, normalizeRealm(realm));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static String displayRealm(String realm) {
        return CultivationLevels.getLevelDef(normalizeRealm(realm)).realm();
    }

    public static String normalizeRealm(String realm) {
        // Only realm indices 2 and 3 keep a distinct value. Every other index, including whatever
        // unknown text resolves to, yields the same string as DEFAULT_REALM.
        return switch (CultivationLevels.getRealmIndex(realm)) {
            case 2 -> "筑基中期";
            case 3 -> "金丹中期";
            default -> "元婴中期";
        };
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The realm line is added before the superclass lines, so it shows first.
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.phantom_veil_fur.realm", displayRealm(realm(stack))).withStyle(ChatFormatting.LIGHT_PURPLE));
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
