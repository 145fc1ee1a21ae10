/*
 * Grants a reward to players who die ten times within one 24000-tick window of overworld game
 * time: it marks them in persistent data, awards an advancement, adds a permanent extra Curios
 * head slot and equips a hat there. recordDeath is the death-time entry point. tick and
 * ensureReward re-apply the slot and hat for players already rewarded. The reward flag and death
 * timestamps live in the player's persistent data, so copyPersistentData carries them over when
 * one player entity is replaced by another.
 */
package com.example.immortal_cultivation_mod.achievement;

import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.Arrays;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class NoobAchievement {
    public static final String HEAD_SLOT = "head_accessory";

    private static final String REWARD_TAG = "ImmortalCultivationNoobAchievement";
    private static final String DEATH_TIMES_TAG = "ImmortalCultivationNoobDeathTimes";
    private static final long DEATH_WINDOW_TICKS = 24000L;
    private static final int REQUIRED_DEATHS = 10;
    private static final ResourceLocation ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "you_are_really_bad");
    private static final ResourceLocation EXTRA_HAT_SLOT_ID =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "noob_hat_slot");

    private NoobAchievement() {
    }

    public static boolean hasReward(Player player) {
        // The stored flag is checked first, so the advancement lookup only runs until a positive
        // result has been cached.
        if (player.getPersistentData().getBoolean(REWARD_TAG)) {
            return true;
        }

        // Only server-side players can consult advancements; any other player counts as rewarded
        // only through the stored flag.
        if (player instanceof ServerPlayer serverPlayer) {
            AdvancementHolder advancement = serverPlayer.getServer().getAdvancements().get(ADVANCEMENT_ID);
            if (advancement != null && serverPlayer.getAdvancements().getOrStartProgress(advancement).isDone()) {
                // Caching the completed advancement as the flag lets later calls return early.
                player.getPersistentData().putBoolean(REWARD_TAG, true);
                return true;
            }
        }

        return false;
    }

    public static void recordDeath(ServerPlayer player) {
        if (hasReward(player)) {
            ensureReward(player);
            return;
        }

        // Keep only deaths inside the time window, then append this one.
        long now = player.getServer().overworld().getGameTime();
        long earliest = now - DEATH_WINDOW_TICKS;
        long[] existing = player.getPersistentData().getLongArray(DEATH_TIMES_TAG);
        // Drops timestamps outside [now - 24000, now]. For example, with now = 30000, a death at
        // 5000 or one stamped after 30000 is discarded, while a death at 6000 is kept.
        long[] deaths = Arrays.stream(existing)
                .filter(time -> time >= earliest && time <= now)
                .toArray();
        // Grows the array by one so the current death is appended after the surviving ones.
        deaths = Arrays.copyOf(deaths, deaths.length + 1);
        deaths[deaths.length - 1] = now;
        player.getPersistentData().putLongArray(DEATH_TIMES_TAG, deaths);

        // The count includes this death, so nine earlier deaths still in the window plus this one
        // reach the threshold.
        if (deaths.length < REQUIRED_DEATHS) {
            return;
        }

        player.getPersistentData().putBoolean(REWARD_TAG, true);
        // The timestamps are no longer needed once the flag is set, because hasReward now
        // short-circuits recordDeath.
        player.getPersistentData().remove(DEATH_TIMES_TAG);
        AdvancementHolder advancement = player.getServer().getAdvancements().get(ADVANCEMENT_ID);
        if (advancement != null) {
            player.getAdvancements().award(advancement, "died_ten_times");
        }
        ensureReward(player);
    }

    public static void copyPersistentData(Player original, Player replacement) {
        // Copies only what the original has and never clears anything already on the replacement.
        if (original.getPersistentData().getBoolean(REWARD_TAG)) {
            replacement.getPersistentData().putBoolean(REWARD_TAG, true);
        }
        if (original.getPersistentData().contains(DEATH_TIMES_TAG)) {
            replacement.getPersistentData().putLongArray(DEATH_TIMES_TAG,
                    original.getPersistentData().getLongArray(DEATH_TIMES_TAG));
        }
    }

    public static void tick(ServerPlayer player) {
        // Runs the reward check once every 20 ticks instead of on every tick.
        if (player.tickCount % 20 == 0) {
            ensureReward(player);
        }
    }

    public static void ensureReward(ServerPlayer player) {
        if (!hasReward(player)) {
            return;
        }

        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            // Matching on the modifier id means the extra slot is added only once, however often
            // this runs.
            boolean hasSlot = handler.getModifiers().get(HEAD_SLOT).stream()
                    .anyMatch(modifier -> EXTRA_HAT_SLOT_ID.equals(modifier.id()));
            if (!hasSlot) {
                handler.addPermanentSlotModifier(HEAD_SLOT, EXTRA_HAT_SLOT_ID, 1.0,
                        AttributeModifier.Operation.ADD_VALUE);
                // Rebuilds the slots so the new slot exists before the head stacks are read below.
                handler.processSlots();
            }

            handler.getStacksHandler(HEAD_SLOT).ifPresent(stacksHandler -> {
                IDynamicStackHandler stacks = stacksHandler.getStacks();
                // If any head slot already holds the hat, nothing more is done.
                for (int i = 0; i < stacks.getSlots(); i++) {
                    if (stacks.getStackInSlot(i).is(ModItems.NOOB_HAT.get())) {
                        return;
                    }
                }

                // The hat goes into the first empty head slot. If every slot is occupied, no hat
                // is given on this pass.
                for (int i = 0; i < stacks.getSlots(); i++) {
                    if (stacks.getStackInSlot(i).isEmpty()) {
                        handler.setEquippedCurio(HEAD_SLOT, i, new ItemStack(ModItems.NOOB_HAT.get()));
                        return;
                    }
                }
            });
        });
    }
}
