/*
 * Item that asks ModPayloads to begin a learning session when used. completeLearning then trades
 * one copy of the item for a Restriction Hint. The hint count is an int in the player's persistent
 * data, written both inside a "PlayerPersisted" compound and at the root, and reads prefer the
 * compound. Every change goes through setHintCount, which clamps the count to 0..999.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.network.ModPayloads;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A single-use enlightenment fragment. Completing its learning grants one Restriction Hint and
 * consumes the fragment.
 */
public final class RestrictionInsightItem extends Item {
    public static final int LEARNING_GOAL = 10000;
    /** Upper bound for the stored hint count. */
    public static final int MAX_HINTS = 999;
    private static final String HINT_COUNT_TAG = "ImmortalCultivationRestrictionHints";

    public RestrictionInsightItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client reports success right away; only the server decides whether learning starts.
        if (level.isClientSide) return InteractionResultHolder.sidedSuccess(stack, true);
        if (player instanceof ServerPlayer serverPlayer
                && ModPayloads.beginRestrictionInsightLearning(serverPlayer)) {
            return InteractionResultHolder.sidedSuccess(stack, false);
        }
        // Reached when ModPayloads refuses to begin, or when the player is not a ServerPlayer.
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.restriction_insight.busy"), true);
        return InteractionResultHolder.fail(stack);
    }

    public static int hintCount(Player player) {
        CompoundTag root = player.getPersistentData();
        // Type 10 is a compound and type 3 an int. The root value is read only when the compound
        // lacks an int count, and negative stored values read as 0.
        if (root.contains("PlayerPersisted", 10)) {
            CompoundTag persisted = root.getCompound("PlayerPersisted");
            if (persisted.contains(HINT_COUNT_TAG, 3)) return Math.max(0, persisted.getInt(HINT_COUNT_TAG));
        }
        return Math.max(0, root.getInt(HINT_COUNT_TAG));
    }

    public static void addHint(Player player) {
        adjustHintCount(player, 1);
    }

    public static int setHintCount(Player player, int hints) {
        // 1500 becomes 999 and -4 becomes 0. The same value is written to both locations so either
        // read path agrees.
        int clamped = Math.max(0, Math.min(MAX_HINTS, hints));
        // Keep the persisted compound and the root tag in sync.
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains("PlayerPersisted", 10)
                ? root.getCompound("PlayerPersisted")
                : new CompoundTag();
        persisted.putInt(HINT_COUNT_TAG, clamped);
        root.put("PlayerPersisted", persisted);
        root.putInt(HINT_COUNT_TAG, clamped);
        return clamped;
    }

    public static int adjustHintCount(Player player, int delta) {
        // Widening to long stops a huge delta from overflowing, for example 999 +
        // Integer.MAX_VALUE, before the clamp.
        long adjusted = (long) hintCount(player) + delta;
        return setHintCount(player, (int) Math.max(0L, Math.min((long) MAX_HINTS, adjusted)));
    }

    public static boolean consumeHint(Player player) {
        int hints = hintCount(player);
        // With no hints nothing is written and false is returned.
        if (hints <= 0) return false;
        setHintCount(player, hints - 1);
        return true;
    }

    public static boolean completeLearning(ServerPlayer player) {
        // Players with instabuild get the hint without giving up an item. Others must lose one, or
        // they get a message and no hint.
        if (!player.getAbilities().instabuild && !consumeInsightItem(player)) {
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.restriction_insight.missing"), true);
            return false;
        }
        addHint(player);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.restriction_insight.learned", hintCount(player)), true);
        return true;
    }

    public static void copyHints(Player original, Player clone) {
        // Writing through setHintCount fills both storage locations on the clone, even if the
        // original had only the root value.
        setHintCount(clone, hintCount(original));
    }

    private static boolean consumeInsightItem(ServerPlayer player) {
        // Removes one item from the first matching stack in any inventory slot, shrinking it in
        // place.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.RESTRICTION_INSIGHT.get())) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }
}
