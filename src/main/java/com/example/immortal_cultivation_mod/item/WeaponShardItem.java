/*
 * Shard item that holds one stack per slot and describes its stored weapon data in a tooltip. The
 * tooltip reads the compound from `WeaponShardSystem.data`; if it is empty, a single gray line is
 * shown. Otherwise it lists the source name, item id, tier, part number, layer capacity, attack
 * and durability, each restriction with a positive count, and two usage hints.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class WeaponShardItem extends Item {
    public WeaponShardItem(Properties properties) {
        // Forces a stack size of 1 regardless of the properties passed in, so each shard sits
        // alone in its slot.
        super(properties.stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        CompoundTag data = WeaponShardSystem.data(stack);
        if (data.isEmpty()) {
            lines.add(Component.translatable("tooltip.immortal_cultivation_mod.weapon_shard.empty")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // The custom_name flag chooses between the stored display name shown literally and the
        // "name" value used as a translation key.
        lines.add(Component.translatable("tooltip.immortal_cultivation_mod.weapon_shard.source",
                        data.getBoolean("custom_name")
                                ? Component.literal(data.getString("display_name"))
                                : Component.translatable(data.getString("name")))
                .withStyle(ChatFormatting.GOLD));
        lines.add(Component.literal(data.getString("item")).withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.translatable("weapon_tier.immortal_cultivation_mod."
                + data.getInt("tier")).withStyle(ChatFormatting.YELLOW));
        // The stored index starts at 0, so index 0 of 2 parts is shown as part 1 of 2.
        lines.add(Component.translatable("tooltip.immortal_cultivation_mod.weapon_shard.part",
                data.getInt("index") + 1, data.getInt("parts")).withStyle(ChatFormatting.AQUA));
        // The capacity shown is always 72 and is not read from the shard's data.
        lines.add(Component.translatable("tooltip.immortal_cultivation_mod.weapon_shard.layers",
                72).withStyle(ChatFormatting.DARK_AQUA));
        // Attack is formatted with Locale.ROOT to one decimal, so 7.0 shows as "7.0" in every
        // locale.
        lines.add(Component.translatable("tooltip.immortal_cultivation_mod.weapon_shard.stats",
                String.format(Locale.ROOT, "%.1f", data.getDouble("attack")),
                data.getInt("max_durability")).withStyle(ChatFormatting.GRAY));
        CompoundTag restrictions = data.getCompound("layers");
        // Restriction types with a zero count are skipped, so only layers the shard holds are
        // listed.
        for (WeaponRestrictionSystem.RestrictionType type : WeaponRestrictionSystem.RestrictionType.values()) {
            if (restrictions.getInt(type.id()) > 0) {
                lines.add(Component.translatable("tooltip.immortal_cultivation_mod.weapon_shard.restriction",
                                Component.translatable("restriction.immortal_cultivation_mod." + type.id()),
                                restrictions.getInt(type.id()))
                        .withStyle(ChatFormatting.BLUE));
            }
        }
        lines.add(Component.translatable("tooltip.immortal_cultivation_mod.weapon_shard.reforge")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.immortal_cultivation_mod.weapon_shard.additive")
                .withStyle(ChatFormatting.GRAY));
    }
}
