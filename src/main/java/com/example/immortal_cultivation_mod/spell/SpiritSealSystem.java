/*
 * Runs a Qi-suppression status effect. apply picks a duration from how far the target's realm
 * exceeds the caster's, adds the effect, cuts short any spell the target is preparing or casting,
 * and sets a persistent-data flag. While the effect is present, the adjust methods raise Qi costs
 * and cut natural regeneration, and onQiSpent ends the effect after a large single spend. tick
 * must be called for each sealed entity on the server: it draws ambient particles, and once the
 * effect is gone it clears the flag and plays a break burst, however the effect ended.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Runtime behavior for the Qi-spell suppression effect. */
public final class SpiritSealSystem {
    /**
     * Tick counts at 20 ticks per second: 300 for a full seal, 160 against one realm of
     * resistance, 60 against two or more.
     */
    private static final int FULL_DURATION_TICKS = 20 * 15;
    private static final int RESISTED_DURATION_TICKS = 20 * 8;
    private static final int HEAVILY_RESISTED_DURATION_TICKS = 20 * 3;
    /**
     * tick compares this flag with the live effect to catch the single tick on which the seal
     * disappears.
     */
    private static final String ACTIVE_TAG = "immortal_cultivation_mod:spirit_seal_active";
    private static final DustParticleOptions DARK_GOLD = new DustParticleOptions(new Vector3f(0.53F, 0.36F, 0.08F), 0.85F);
    private static final DustParticleOptions CRACK_GOLD = new DustParticleOptions(new Vector3f(0.95F, 0.70F, 0.18F), 0.75F);

    private SpiritSealSystem() {}

    public static void apply(LivingEntity caster, LivingEntity target) {
        // For example, target realm 3 against caster realm 1 gives 2 and the 60-tick duration, a
        // gap of 1 gives 160, and a caster at or above the target's realm gives the full 300.
        int realmDifference = realm(target) - realm(caster);
        int duration = realmDifference >= 2
                ? HEAVILY_RESISTED_DURATION_TICKS
                : realmDifference == 1
                ? RESISTED_DURATION_TICKS
                : FULL_DURATION_TICKS;
        // The effect has amplifier 0, is not ambient, shows particles and hides its icon. The
        // flag, interruption and burst happen only when addEffect reports that the effect was
        // applied.
        if (target.addEffect(new MobEffectInstance(ModEffects.SPIRIT_SEAL, duration, 0, false, true, false), caster)) {
            target.getPersistentData().putBoolean(ACTIVE_TAG, true);
            if (target instanceof ServerPlayer player) {
                CombatStateManager.interruptSpellPreparation(player);
            } else if (target instanceof CultivationNpc npc) {
                npc.endNpcCast();
            }
            if (target.level() instanceof ServerLevel level) emitSeal(level, target, true);
        }
    }

    /**
     * Cost is raised 30% and rounded up, and negative input counts as 0: 10 becomes 13, and 7
     * becomes ceil(9.1) = 10.
     */
    public static int adjustSpellQiCost(Player player, int baseQiCost) {
        return player.hasEffect(ModEffects.SPIRIT_SEAL)
                ? Mth.ceil(Math.max(0, baseQiCost) * 1.30D)
                : Math.max(0, baseQiCost);
    }

    /**
     * Sustained cost is raised 20% and rounded up: 5 Qi per second becomes 6.
     */
    public static int adjustSustainQiCost(Player player, int baseQiPerSecond) {
        return player.hasEffect(ModEffects.SPIRIT_SEAL)
                ? Mth.ceil(Math.max(0, baseQiPerSecond) * 1.20D)
                : Math.max(0, baseQiPerSecond);
    }

    /**
     * Regeneration keeps 30%, rounded down: 10 gives 3, and anything below 4 gives 0.
     */
    public static int adjustNaturalQiRegen(Player player, int baseAmount) {
        return player.hasEffect(ModEffects.SPIRIT_SEAL)
                ? Math.max(0, Mth.floor(Math.max(0, baseAmount) * 0.30D))
                : Math.max(0, baseAmount);
    }

    /** Any Qi spend of at least 25% of max Qi breaks the seal. */
    public static void onQiSpent(Player player, int qiSpent) {
        if (!player.hasEffect(ModEffects.SPIRIT_SEAL) || qiSpent <= 0) return;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Max Qi is the level's base plus the bonus, kept at least 1.
        int maxQi = Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
        // qiSpent * 4 >= maxQi is the quarter test in integer form: with max Qi 100, spending 25
        // removes the seal, while spending 24 only replays the burst. Removal leaves the flag set,
        // so the next tick plays the break effect.
        if (qiSpent * 4 >= maxQi) player.removeEffect(ModEffects.SPIRIT_SEAL);
        else if (player.level() instanceof ServerLevel level) emitSeal(level, player, true);
    }

    public static void tick(LivingEntity target) {
        // Only the server sends particles or keeps the flag.
        if (!(target.level() instanceof ServerLevel level)) return;
        boolean sealed = target.hasEffect(ModEffects.SPIRIT_SEAL);
        boolean wasSealed = target.getPersistentData().getBoolean(ACTIVE_TAG);
        if (!sealed) {
            if (wasSealed) {
                target.getPersistentData().remove(ACTIVE_TAG);
                emitBreak(level, target);
            }
            return;
        }
        // Rewriting the flag every sealed tick also covers a seal that was added without going
        // through apply.
        target.getPersistentData().putBoolean(ACTIVE_TAG, true);
        // Ambient particles appear on even ticks only, half the rate of the tick calls.
        if ((target.tickCount & 1) == 0) emitSeal(level, target, false);
    }

    private static int realm(LivingEntity entity) {
        if (entity instanceof Player player) {
            return CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        }
        // Entities that are neither players nor CultivationNpc count as realm 0.
        if (entity instanceof CultivationNpc npc) return CultivationLevels.getRealmIndex(npc.npcRealm());
        return 0;
    }

    /**
     * Draws a cross of four rays from a point at 58% of body height: left and right reaching 0.72
     * of the width, down 0.48 and up 0.40 of the height. A ring of crack particles orbits that
     * point, and a burst uses more of every element.
     */
    private static void emitSeal(ServerLevel level, LivingEntity target, boolean burst) {
        Vec3 pos = target.position().add(0.0D, target.getBbHeight() * 0.58D, 0.0D);
        Vec3[] rays = {
                pos.add(-target.getBbWidth() * 0.72D, 0.12D, 0.0D), pos.add(target.getBbWidth() * 0.72D, 0.12D, 0.0D),
                pos.add(0.0D, -target.getBbHeight() * 0.48D, 0.0D), pos.add(0.0D, target.getBbHeight() * 0.40D, 0.0D)
        };
        level.sendParticles(DARK_GOLD, pos.x, pos.y, pos.z, burst ? 8 : 2, 0.09D, 0.12D, 0.09D, 0.006D);
        int segments = burst ? 11 : 5;
        for (Vec3 ray : rays) {
            // step runs from 1 to segments, so each ray reaches its tip but skips the center,
            // which the cloud above already fills.
            for (int step = 1; step <= segments; step++) {
                Vec3 point = pos.lerp(ray, step / (double) segments);
                level.sendParticles(DARK_GOLD, point.x, point.y, point.z, 1, 0.006D, 0.006D, 0.006D, 0.0D);
            }
        }
        // The ring turns 0.17 rad per entity tick.
        double phase = target.tickCount * 0.17D;
        int craters = burst ? 12 : 3;
        for (int i = 0; i < craters; i++) {
            double angle = phase + i * Mth.TWO_PI / craters;
            // Radii repeat 0.75, 0.93, 1.11 by i % 3.
            double radius = 0.75D + (i % 3) * 0.18D;
            level.sendParticles(CRACK_GOLD, pos.x + Math.cos(angle) * radius, pos.y + Math.sin(angle * 0.63D) * 0.42D,
                    pos.z + Math.sin(angle) * radius, 1, 0.025D, 0.025D, 0.025D, 0.002D);
        }
    }

    private static void emitBreak(ServerLevel level, LivingEntity target) {
        Vec3 pos = target.position().add(0.0D, target.getBbHeight() * 0.58D, 0.0D);
        // The spread scales with the hitbox, so larger entities shatter over a wider area.
        level.sendParticles(CRACK_GOLD, pos.x, pos.y, pos.z, 28, target.getBbWidth() * 0.55D, target.getBbHeight() * 0.45D,
                target.getBbWidth() * 0.55D, 0.11D);
        level.sendParticles(ParticleTypes.END_ROD, pos.x, pos.y, pos.z, 9, 0.30D, 0.45D, 0.30D, 0.08D);
    }
}
