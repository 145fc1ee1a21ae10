/*
 * Moves a player's qi into the held weapon's custom data and turns that stored qi into extra
 * strike damage. inject and tickAutoChannel each take one percent of the player's maximum qi per
 * transfer (at least 1). They put it into the stack, or into TieguShanItem's own storage for that
 * item, then deduct the spent amount from the player and sync the player's data. strike deals the
 * stored bonus as a second hit and drains part of the qi when that hit lands. Once every 20 ticks,
 * tickOverflow wears down damageable stacks that hold more than storageLimit. Toggle flags live in
 * the player's persistent data, and copyPersistentData carries them over to another player
 * instance.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public final class QiInfusedWeapon {
    /**
     * Stored qi needed per point of bonus damage, before ForgingSystem adjusts it; for example,
     * 100 qi gives 5 bonus damage.
     */
    public static final double QI_PER_BONUS_DAMAGE = 20.0;
    private static final int AUTO_CHANNEL_INTERVAL_TICKS = 5;
    /**
     * Key inside the item's custom data component; the remaining tags below are keys in the
     * player's persistent data.
     */
    private static final String TAG_QI = "immortal_cultivation_mod.weapon_qi";
    private static final String AUTO_CHANNEL_TAG = "ImmortalCultivationAutoChannelWeaponQi";
    private static final String OUTWARD_QI_AUTO_FIT_TAG = "ImmortalCultivationOutwardQiAutoFit";
    private static final String OUTWARD_QI_TAG = "ImmortalCultivationOutwardQiRelease";
    private static final String OUTWARD_QI_BLOCK_BREAKING_TAG = "ImmortalCultivationOutwardQiBlockBreaking";

    private QiInfusedWeapon() {
    }

    public static void inject(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.qi_inject_need_weapon"), true);
            return;
        }
        if (!isWeapon(stack)) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.qi_inject_need_damage"), true);
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Maximum qi is the level's base plus the player's bonus, floored at 1; the cost is one
        // percent of it, never less than 1. For example, 1000 + 250 gives 1250, and integer
        // division makes the cost 12; any maximum below 200 costs 1.
        int maxQi = Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
        int cost = Math.max(1, maxQi / 100);
        if (data.qi() < cost) {
            player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.not_enough_qi"));
            return;
        }
        double added = cost;
        // The fan keeps its own storage and reports how much it accepted; a near-zero result means
        // it is full. Other weapons take the whole cost with no limit check here, and anything
        // above storageLimit is left for tickOverflow.
        if (stack.getItem() instanceof TieguShanItem) {
            added = TieguShanItem.storeInjectedQi(stack, cost);
            if (added <= 0.001) {
                player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.qi_storage_full"), true);
                return;
            }
        } else {
            setQi(stack, getQi(stack) + cost);
        }
        // The player pays the accepted amount rounded up, at least 1 and never more than they
        // hold; if the fan accepts 3.4 of 12, the player pays 4.
        int spent = Math.min(data.qi(), Math.max(1, (int) Math.ceil(added)));
        ModAttachments.setData(player, data.withQi(data.qi() - spent));
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.qi_injected",
                format(added)
        ), true);
        ServerEvents.syncPlayerData(player);
    }

    public static void setAutoChannel(ServerPlayer player, boolean enabled) {
        player.getPersistentData().putBoolean(AUTO_CHANNEL_TAG, enabled);
    }

    public static void setOutwardQiRelease(ServerPlayer player, boolean enabled) {
        player.getPersistentData().putBoolean(OUTWARD_QI_TAG, enabled);
    }

    public static boolean outwardQiReleaseEnabled(ServerPlayer player) {
        return player.getPersistentData().getBoolean(OUTWARD_QI_TAG);
    }

    public static void setOutwardQiBlockBreaking(ServerPlayer player, boolean enabled) {
        player.getPersistentData().putBoolean(OUTWARD_QI_BLOCK_BREAKING_TAG, enabled);
    }

    public static boolean outwardQiBlockBreakingEnabled(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // A missing key counts as enabled, so block breaking is on until the player turns it off.
        return !data.contains(OUTWARD_QI_BLOCK_BREAKING_TAG) || data.getBoolean(OUTWARD_QI_BLOCK_BREAKING_TAG);
    }

    public static void setOutwardQiAutoFit(ServerPlayer player, boolean enabled) {
        player.getPersistentData().putBoolean(OUTWARD_QI_AUTO_FIT_TAG, enabled);
    }

    public static boolean outwardQiAutoFitEnabled(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Defaults to enabled when the key is absent, like block breaking, unlike auto-channel and
        // outward release, which read false when absent.
        return !data.contains(OUTWARD_QI_AUTO_FIT_TAG) || data.getBoolean(OUTWARD_QI_AUTO_FIT_TAG);
    }

    public static void copyPersistentData(Player original, Player copy) {
        // Auto-fit and block breaking are copied whenever present, so an explicit false survives;
        // auto-channel and release are copied only when true, because their absence already means
        // false.
        if (original.getPersistentData().contains(OUTWARD_QI_AUTO_FIT_TAG)) {
            copy.getPersistentData().putBoolean(
                    OUTWARD_QI_AUTO_FIT_TAG,
                    original.getPersistentData().getBoolean(OUTWARD_QI_AUTO_FIT_TAG)
            );
        }
        if (original.getPersistentData().getBoolean(AUTO_CHANNEL_TAG)) {
            copy.getPersistentData().putBoolean(AUTO_CHANNEL_TAG, true);
        }
        if (original.getPersistentData().getBoolean(OUTWARD_QI_TAG)) {
            copy.getPersistentData().putBoolean(OUTWARD_QI_TAG, true);
        }
        if (original.getPersistentData().contains(OUTWARD_QI_BLOCK_BREAKING_TAG)) {
            copy.getPersistentData().putBoolean(
                    OUTWARD_QI_BLOCK_BREAKING_TAG,
                    original.getPersistentData().getBoolean(OUTWARD_QI_BLOCK_BREAKING_TAG)
            );
        }
    }

    public static void tickAutoChannel(ServerPlayer player) {
        // Runs every 5th tick, and only for players who turned auto-channel on.
        if (player.tickCount % AUTO_CHANNEL_INTERVAL_TICKS != 0 || !player.getPersistentData().getBoolean(AUTO_CHANNEL_TAG)) {
            return;
        }

        ItemStack stack = player.getMainHandItem();
        if (!canAutoChannel(stack)) {
            return;
        }

        boolean isFan = stack.getItem() instanceof com.example.immortal_cultivation_mod.item.TieguShanItem;
        double currentQi = getQi(stack);
        double limit = storageLimit(stack);
        // The fan reports its own remaining capacity; other weapons have room up to storageLimit
        // minus the qi they already hold.
        double room = isFan ? TieguShanItem.remainingQiStorage(stack) : limit - currentQi;
        if (room <= 0.001) {
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        int maxQi = Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
        // Same one-percent rate as inject, capped by the player's current qi, so a player with 0
        // qi transfers nothing.
        int transfer = Math.min(data.qi(), Math.max(1, maxQi / 100));
        if (transfer <= 0) {
            return;
        }

        // The transfer is clipped to the free room: with room 2.5 and a transfer of 12, 2.5 is
        // added and the player pays 3.
        double added = Math.min(room, transfer);
        int spent = Math.min(data.qi(), Math.max(1, (int) Math.ceil(added)));
        if (isFan) {
            added = TieguShanItem.storeInjectedQi(stack, added);
        } else {
            setQi(stack, Math.min(limit, currentQi + added));
        }
        // If nothing was stored, the player's qi and data stay untouched.
        if (added <= 0.001) {
            return;
        }
        ModAttachments.setData(player, data.withQi(data.qi() - spent));
        ServerEvents.syncPlayerData(player);
    }

    public static void strike(ServerPlayer player, Entity target) {
        ItemStack stack = player.getMainHandItem();
        // With outward release on and a sword, throwing knife or fist weapon in hand, this bonus
        // hit is skipped.
        if (outwardQiReleaseEnabled(player) && supportsOutwardQi(stack)) {
            return;
        }
        float bonusDamage = injectedQiDamage(stack);
        if (bonusDamage <= 0.0F) {
            return;
        }
        // Qi is only consumed when the extra hit actually lands; a rejected hurt call leaves the
        // weapon's qi intact.
        if (target.hurt(player.damageSources().playerAttack(player), bonusDamage)) {
            consumeInjectedQiDamage(stack, bonusDamage);
        }
    }

    public static void tickOverflow(ServerPlayer player) {
        // Checks overflow once every 20 ticks, over the main inventory list and the offhand, then
        // lets ForgingSystem tick forged items.
        if (player.tickCount % 20 != 0) {
            return;
        }

        for (ItemStack stack : player.getInventory().items) {
            tickOverflow(player, stack);
        }
        for (ItemStack stack : player.getInventory().offhand) {
            tickOverflow(player, stack);
        }
        ForgingSystem.tickForgedInventory(player);
    }

    private static void tickOverflow(ServerPlayer player, ItemStack stack) {
        double qi = getQi(stack);
        if (qi <= 0.0 || !stack.isDamageableItem()) {
            return;
        }

        double threshold = storageLimit(stack);
        if (qi <= threshold) {
            return;
        }

        // One durability point is lost per 10 qi above the limit, rounded up, minimum 1; for
        // example, a limit of 700 with 735 qi gives 35 excess, so 4 damage per check.
        int durabilityLoss = Math.max(1, (int) Math.ceil((qi - threshold) / 10.0));
        int nextDamage = stack.getDamageValue() + durabilityLoss;
        if (nextDamage >= stack.getMaxDamage()) {
            // A break drops one broken copy through WeaponShardSystem, removes one item from the
            // stack, and resets damage on what remains.
            WeaponShardSystem.dropBroken(stack.copyWithCount(1), player.serverLevel(), player);
            stack.shrink(1);
            stack.setDamageValue(0);
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.qi_overflow_broke"), true);
        } else {
            stack.setDamageValue(nextDamage);
        }
    }

    public static boolean hasQi(ItemStack stack) {
        return getQi(stack) > 0.0;
    }

    /**
     * Combines main-hand or any-slot attack damage modifiers in attribute order over a base of 1:
     * flat adds, then base multipliers, then each total multiplier. For example, a single
     * ADD_VALUE of 6 gives 7. Returns 0 when no such modifier exists; otherwise the result is at
     * least 1.
     */
    public static double baseAttackDamage(ItemStack stack) {
        double addValue = 0.0;
        double addMultipliedBase = 0.0;
        double multipliedTotal = 1.0;
        boolean hasAttackDamage = false;

        ItemAttributeModifiers modifiers = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            if (!entry.attribute().is(Attributes.ATTACK_DAMAGE)
                    || (entry.slot() != EquipmentSlotGroup.ANY && entry.slot() != EquipmentSlotGroup.MAINHAND)) {
                continue;
            }
            hasAttackDamage = true;
            AttributeModifier modifier = entry.modifier();
            switch (modifier.operation()) {
                case ADD_VALUE -> addValue += modifier.amount();
                case ADD_MULTIPLIED_BASE -> addMultipliedBase += modifier.amount();
                case ADD_MULTIPLIED_TOTAL -> multipliedTotal *= 1.0 + modifier.amount();
            }
        }

        double damage = (1.0 + addValue) * (1.0 + addMultipliedBase) * multipliedTotal;
        return hasAttackDamage ? Math.max(1.0, damage) : 0.0;
    }

    /**
     * Only the multiplicative part of the same modifiers: (1 + summed base multipliers) times each
     * (1 + total multiplier), floored at 0.0001 so it is never zero or negative.
     */
    public static double attackDamageAddCoefficient(ItemStack stack) {
        double addMultipliedBase = 0.0;
        double multipliedTotal = 1.0;

        ItemAttributeModifiers modifiers = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            if (!entry.attribute().is(Attributes.ATTACK_DAMAGE)
                    || (entry.slot() != EquipmentSlotGroup.ANY && entry.slot() != EquipmentSlotGroup.MAINHAND)) {
                continue;
            }
            switch (entry.modifier().operation()) {
                case ADD_MULTIPLIED_BASE -> addMultipliedBase += entry.modifier().amount();
                case ADD_MULTIPLIED_TOTAL -> multipliedTotal *= 1.0 + entry.modifier().amount();
                default -> {
                }
            }
        }

        return Math.max(0.0001, (1.0 + addMultipliedBase) * multipliedTotal);
    }

    public static boolean isWeapon(ItemStack stack) {
        // True exactly when the stack carries a main-hand or any-slot attack damage modifier,
        // because baseAttackDamage then returns at least 1.
        return baseAttackDamage(stack) > 0.0;
    }

    private static boolean canAutoChannel(ItemStack stack) {
        // Digger tools are excluded from auto-channel, although inject still accepts them.
        return isWeapon(stack) && !(stack.getItem() instanceof DiggerItem);
    }

    public static boolean isSwordOrDao(ItemStack stack) {
        // Swords and throwing knives count, minus stacks that HeavyIronBracerItem recognises as
        // real or debug bracers.
        return !stack.isEmpty()
                && (stack.getItem() instanceof SwordItem || stack.getItem() instanceof com.example.immortal_cultivation_mod.item.ThrowingKnifeItem)
                && !HeavyIronBracerItem.isRealStack(stack)
                && !HeavyIronBracerItem.isDebugStack(stack);
    }

    public static boolean isFistWeapon(ItemStack stack) {
        return HeavyIronBracerItem.isRealStack(stack);
    }

    public static boolean supportsOutwardQi(ItemStack stack) {
        return isSwordOrDao(stack) || isFistWeapon(stack);
    }

    public static boolean isSpear(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof JingtieSpearItem;
    }

    public static double storageLimit(ItemStack stack) {
        // 100 qi per point of base attack damage, scaled by the restriction multiplier; for
        // example, damage 7 with multiplier 1 gives 700.
        return Math.max(1.0, baseAttackDamage(stack)) * 100.0
                * WeaponRestrictionSystem.qiStorageMultiplier(stack);
    }

    public static double getQi(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0.0;
        }
        // Reads from a copy of the custom data; a missing key reads as 0, and negative values are
        // clamped to 0.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return Math.max(0.0, tag.getDouble(TAG_QI));
    }

    public static float injectedQiDamage(ItemStack stack) {
        double qi = getQi(stack);
        if (qi <= 0.0) {
            return 0.0F;
        }
        return ForgingSystem.adjustInjectedQiDamage(stack, (float) (qi / QI_PER_BONUS_DAMAGE));
    }

    public static void consumeInjectedQiDamage(ItemStack stack, float injectedQiDamage) {
        // Drains a tenth of the qi behind the dealt bonus: 5 damage costs 5 × 20 × 0.1 = 10 qi; a
        // negative input is treated as 0 and does nothing.
        consumeQi(stack, Math.max(0.0F, injectedQiDamage) * QI_PER_BONUS_DAMAGE * 0.1);
    }

    public static void consumeQi(ItemStack stack, double amount) {
        if (amount <= 0.0) {
            return;
        }
        setQi(stack, Math.max(0.0, getQi(stack) - amount));
    }

    public static void appendStoredQiTooltips(ItemStack stack, List<Component> lines) {
        if (getQi(stack) > 0.0) {
            lines.add(tooltip(stack));
        }
    }

    public static Component tooltip(ItemStack stack) {
        double qi = getQi(stack);
        double damage = injectedQiDamage(stack);
        return Component.translatable("tooltip.immortal_cultivation_mod.weapon_qi", format(qi), format(damage))
                .withStyle(ChatFormatting.AQUA);
    }

    static void setQi(ItemStack stack, double qi) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Near-zero amounts remove the key rather than store a tiny value, so hasQi and the
        // tooltip stop reporting qi.
        if (qi <= 0.001) {
            tag.remove(TAG_QI);
        } else {
            tag.putDouble(TAG_QI, qi);
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    static String format(double value) {
        // Values within 0.001 of a whole number print as integers; other values print with two
        // decimals and then trailing zeros and any bare dot are trimmed, so 2.50 becomes "2.5".
        // Locale.ROOT keeps the dot separator that the trimming regex expects.
        if (Math.abs(value - Math.rint(value)) < 0.001) {
            return String.valueOf((long) Math.rint(value));
        }
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

}
