/*
 * Runs two body-strengthening paths whose counters live in the player's persistent NBT. One is a
 * pill that adds 1 physical attack, up to ten uses. The other is a self-harming cast that adds max
 * HP after enough casts, capped at three gains per realm. Cast progress and gain counts are kept
 * under per-realm keys, so entering a new realm starts fresh counts. cast records its cooldown for
 * cooldownTicks to read, and copyPersistentData carries these keys to a new player object.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class BodyCultivation {
    public static final String BODY_TEMPERING_PILL_USES = "ImmortalCultivationBodyTemperingPillUses";
    private static final String LAST_COOLDOWN_TICKS = "ImmortalCultivationBodyTemperingLastCooldownTicks";
    private static final String CAST_PROGRESS_PREFIX = "ImmortalCultivationBodyTemperingProgress_";
    private static final String HP_GAINS_PREFIX = "ImmortalCultivationBodyTemperingGains_";
    private static final int MAX_PILL_USES = 10;
    private static final int MAX_GAINS_PER_REALM = 3;

    private BodyCultivation() {
    }

    public static boolean useBodyTemperingPill(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int uses = data.getInt(BODY_TEMPERING_PILL_USES);
        // At the cap, nothing changes and false tells the caller the pill was not used.
        if (uses >= MAX_PILL_USES) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.body_tempering_pill_limit"), true);
            return false;
        }
        data.putInt(BODY_TEMPERING_PILL_USES, uses + 1);
        // The attack bonus is applied and synced to the client before the message shows the new
        // count out of 10.
        ModAttachments.setData(player, ModAttachments.getData(player).withAddedPhysicalAttack(1));
        ServerEvents.syncPlayerData(player);
        player.displayClientMessage(
                Component.translatable("message.immortal_cultivation_mod.body_tempering_pill_used", uses + 1, MAX_PILL_USES),
                true
        );
        return true;
    }

    public static boolean cast(ServerPlayer player) {
        // A negative realm index is counted as realm 0, so progress is still stored under a valid
        // key.
        int realm = Math.max(0, CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel()));
        CompoundTag data = player.getPersistentData();
        String gainsKey = HP_GAINS_PREFIX + realm;
        int gains = data.getInt(gainsKey);
        if (gains >= MAX_GAINS_PER_REALM) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.cuigu_realm_limit"), true);
            return false;
        }

        float maxHealth = Math.max(1.0F, player.getMaxHealth());
        float selfDamage = maxHealth * 0.05F;
        // requiredCasts is ceil(maxHealth × 0.05 / 10), at least 1: 20 max health needs 1 cast,
        // and 300 needs 2, which gives a cooldown of 2 × 60 × 20 = 2400 ticks.
        int requiredCasts = requiredCasts(maxHealth);
        // Stored so cooldownTicks returns the cooldown that matches this cast's requirement.
        data.putInt(LAST_COOLDOWN_TICKS, cooldownTicksForRequiredCasts(requiredCasts));
        // Every accepted cast costs 5% of max health as magic damage, whether or not it completes
        // a gain.
        player.hurt(player.damageSources().magic(), selfDamage);

        String progressKey = CAST_PROGRESS_PREFIX + realm;
        int progress = data.getInt(progressKey) + 1;
        // On completion, progress resets to 0 and the gain is ceil(5% of max health): 30 max
        // health gives ceil(1.5) = 2 HP.
        if (progress >= requiredCasts) {
            int hpGain = Math.max(1, (int) Math.ceil(maxHealth * 0.05));
            data.putInt(progressKey, 0);
            data.putInt(gainsKey, gains + 1);
            ModAttachments.setData(player, ModAttachments.getData(player).withAddedMaxHpBonus(hpGain));
            ServerEvents.syncPlayerData(player);
            player.displayClientMessage(
                    Component.translatable("message.immortal_cultivation_mod.cuigu_hp_gained", hpGain, gains + 1, MAX_GAINS_PER_REALM),
                    true
            );
        } else {
            data.putInt(progressKey, progress);
            player.displayClientMessage(
                    Component.translatable("message.immortal_cultivation_mod.cuigu_progress", progress, requiredCasts),
                    true
            );
        }
        return true;
    }

    public static int cooldownTicks(ServerPlayer player) {
        int recorded = player.getPersistentData().getInt(LAST_COOLDOWN_TICKS);
        // getInt returns 0 for a missing key, so a player who has never cast gets a cooldown
        // computed from their current max health.
        return recorded > 0 ? recorded : cooldownTicksForRequiredCasts(requiredCasts(player.getMaxHealth()));
    }

    /**
     * Copies only keys present on the original, so absent counters stay absent on the copy. The
     * per-realm loop covers realm indices 0 through 9.
     */
    public static void copyPersistentData(Player original, Player copy) {
        CompoundTag source = original.getPersistentData();
        CompoundTag target = copy.getPersistentData();
        if (source.contains(BODY_TEMPERING_PILL_USES)) {
            target.putInt(BODY_TEMPERING_PILL_USES, source.getInt(BODY_TEMPERING_PILL_USES));
        }
        copyInt(source, target, LAST_COOLDOWN_TICKS);
        for (int realm = 0; realm <= 9; realm++) {
            copyInt(source, target, CAST_PROGRESS_PREFIX + realm);
            copyInt(source, target, HP_GAINS_PREFIX + realm);
        }
    }

    private static int requiredCasts(float maxHealth) {
        return Math.max(1, (int) Math.ceil(maxHealth * 0.05 / 10.0));
    }

    private static int cooldownTicksForRequiredCasts(int requiredCasts) {
        // Multiplies in long arithmetic, then clamps the result to between 1 and Integer.MAX_VALUE
        // before narrowing to int.
        long ticks = (long) requiredCasts * 60L * 20L;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, ticks));
    }

    private static void copyInt(CompoundTag source, CompoundTag target, String key) {
        if (source.contains(key)) target.putInt(key, source.getInt(key));
    }
}
