/*
 * Drives a timed lightning tribulation for one or more players, keeping one Sequence per player
 * UUID in a static map and advancing it by one step each time tick is called for that player.
 * start registers the sequence and opens the client overlay. tick dispatches the cloud, warning,
 * strike, shockwave, golden-qi and aura effects by comparing the step counter against fixed
 * schedule constants. The run ends in one of three ways: finish when the counter reaches
 * TOTAL_TICKS, failOnDeath when the player dies, or clear when the player is removed or is not in
 * a ServerLevel. Every end path removes the map entry and sends the END overlay phase, so the
 * client overlay is driven entirely by sendOverlay payloads from this class.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Holds only static state and helpers, and the private constructor prevents instances; all
 * scheduling is expressed as tick offsets counted from the call to start.
 */
public final class JindanTribulation {
    /**
     * Phase codes sent to the client in the overlay payload; the client interprets them, and this
     * class only picks which one accompanies each effect.
     */
    private static final int OVERLAY_START            = 0;
    private static final int OVERLAY_STRIKE_FLASH       = 1;
    private static final int OVERLAY_FINAL_FLASH        = 2;
    private static final int OVERLAY_GOLD_PULSE         = 3;
    private static final int OVERLAY_CALM               = 4;
    private static final int OVERLAY_END                = 5;
    private static final int OVERLAY_PURPLE_FLASH       = 6;
    /**
     * Length of the whole run in calls to tick; the last-phase constants below are derived from
     * it, so changing it shifts the ending as a block (for example FINAL_STRIKE_TICK 1160,
     * SILENCE_TICK 1200, GATHER_START_TICK 1220, AURA_TICK 1300).
     */
    private static final int TOTAL_TICKS              = 1390;
    private static final int FINAL_STRIKE_TICK        = TOTAL_TICKS - 230;
    private static final int SILENCE_TICK             = TOTAL_TICKS - 190;
    private static final int GATHER_START_TICK        = TOTAL_TICKS - 170;
    private static final int AURA_TICK                = TOTAL_TICKS - 90;
    /**
     * Visual-only bolts that land before the first damaging strike at tick 125; they deal no
     * damage.
     */
    private static final int[] WARNING_TICKS          = {55, 80, 105};
    /**
     * tickStrikeSequence reads indices 0 to 14 by position to anchor each strike phase, so
     * reordering or inserting values changes which pattern fires when; the final element equals
     * FINAL_STRIKE_TICK, which is referenced directly rather than through this array.
     */
    private static final int[] STRIKE_TICKS           = {
            125, 155, 185, 225, 345, 380, 465, 500, 615,
            650, 745, 810, 845, 940, 1040, FINAL_STRIKE_TICK
    };
    /**
     * Indexed by hit number 0..8 in the phase anchored at STRIKE_TICKS[14], so it needs at least
     * nine entries; the nine hits total 1022 damage.
     */
    private static final float[] STRIKE_FIFTEEN_DAMAGE = {
            2F, 4F, 8F, 16F, 32F, 64F, 128F, 256F, 512F
    };
    /**
     * Parallel to PULSE_STRENGTH by index; the last pulse at 1300 falls on the same tick as
     * AURA_TICK, so the strongest pulse and the aura release happen together.
     */
    private static final int[] PULSE_TICKS            = {1240, 1262, 1282, 1300};
    private static final float[] PULSE_STRENGTH       = {0.22F, 0.68F, 0.28F, 1.0F};

    /**
     * Dust colours and sizes used as the accent for each lightning style and for the golden qi
     * effects.
     */
    private static final DustParticleOptions PALE_LIGHTNING = new DustParticleOptions(
            new Vector3f(0.72F, 0.90F, 1.0F), 1.25F);
    private static final DustParticleOptions GOLD_LIGHTNING = new DustParticleOptions(
            new Vector3f(1.0F, 0.72F, 0.12F), 1.45F);
    private static final DustParticleOptions PURPLE_LIGHTNING = new DustParticleOptions(
            new Vector3f(0.68F, 0.20F, 1.0F), 1.45F);
    private static final DustParticleOptions GOLD_QI = new DustParticleOptions(
            new Vector3f(1.0F, 0.82F, 0.28F), 1.15F);
    /**
     * One entry per player in an active tribulation; its presence is what isActive reports and
     * what tick checks before doing anything.
     */
    private static final Map<UUID, Sequence> ACTIVE = new HashMap<>();

    private JindanTribulation() {
    }

    /**
     * Calling this again for a player who already has an entry replaces the Sequence, so the
     * schedule restarts from step zero with the new quality.
     */
    public static void start(ServerPlayer player, String quality) {
        ACTIVE.put(player.getUUID(), new Sequence(quality));
        // Passes the full run length as the overlay duration so the client can size its start
        // effect to the whole tribulation.
        sendOverlay(player, OVERLAY_START, TOTAL_TICKS, 1F);
        player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.jindan_tribulation_begin"));
        if (player.level() instanceof ServerLevel level) {
            level.playSound(null, player.blockPosition(), SoundEvents.END_PORTAL_SPAWN,
                    SoundSource.WEATHER, 0.9F, 0.55F);
        }
    }

    /**
     * Expected to be called once per server tick per player; the first call after start advances
     * the counter to 1, so every schedule constant is a count of calls rather than of wall-clock
     * time.
     */
    public static void tick(ServerPlayer player) {
        Sequence sequence = ACTIVE.get(player.getUUID());
        if (sequence == null) return;
        // A dead player goes through failOnDeath, which applies the cultivation penalty; a player
        // who is removed while still alive only has the entry and overlay cleared, with no
        // penalty.
        if (!player.isAlive() || player.isRemoved()) {
            if (!player.isAlive()) failOnDeath(player);
            else clear(player);
            return;
        }
        // Effects need a ServerLevel to send particles and sounds, so a player outside one ends
        // the tribulation without penalty.
        if (!(player.level() instanceof ServerLevel level)) {
            clear(player);
            return;
        }

        // The counter is only advanced after the liveness checks, so a tick that exits early never
        // consumes a schedule step.
        sequence.tick++;
        int t = sequence.tick;
        // Storm clouds gather until the silence, then drift apart once the aura is released
        if (t < SILENCE_TICK) {
            spawnStormClouds(level, player, t, false);
        } else if (t >= AURA_TICK && t < TOTAL_TICKS) {
            spawnStormClouds(level, player, t, true);
        }
        // One cloud flash every 18 ticks, stopping with the clouds at the silence; the flash
        // colour follows the strike phase.
        if (t < SILENCE_TICK && t % 18 == 0) flashInsideClouds(level, player, t);
        // Each warning tick matches at most once, giving three short, weak flashes at ticks 55, 80
        // and 105.
        for (int warning : WARNING_TICKS) {
            if (t == warning) {
                warningStrike(level, player, t);
                sendOverlay(player, OVERLAY_STRIKE_FLASH, 5, 0.14F);
            }
        }

        // All damaging events come from this call, and it runs before the after-strike effects
        // below so a lethal hit stops them for this tick.
        tickStrikeSequence(level, player, t);

        // The strikes may have killed the player; death is handled on the next tick
        if (!player.isAlive()) return;

        // Ring shockwave after the final strike on even ticks 1162..1188, with its age running
        // 2..28 so the radius grows by 0.72 blocks per age step.
        if (t > FINAL_STRIKE_TICK && t <= FINAL_STRIKE_TICK + 28 && t % 2 == 0) {
            spawnShockwave(level, player, t - FINAL_STRIKE_TICK);
        }
        // Inclusive window 1220..1300; gatherGoldenQi itself acts only on even ticks.
        if (t >= GATHER_START_TICK && t <= AURA_TICK) {
            gatherGoldenQi(level, player, t);
        }
        for (int i = 0; i < PULSE_TICKS.length; i++) {
            if (t == PULSE_TICKS[i]) pulseGoldenCore(level, player, i);
        }
        // The calm overlay is sent with zero duration at the same tick as the last core pulse,
        // marking the switch from gathering to the released aura.
        if (t == AURA_TICK) {
            sendOverlay(player, OVERLAY_CALM, 0, 1F);
            releaseGoldenAura(level, player);
        }
        // Golden rain fills the even ticks strictly between the aura and the end, that is
        // 1302..1388.
        if (t > AURA_TICK && t < TOTAL_TICKS && t % 2 == 0) {
            goldenRain(level, player, t);
        }
        // Uses >= so the run still ends if the counter has somehow passed TOTAL_TICKS; finish
        // removes the entry, so later calls return at the null check.
        if (t >= TOTAL_TICKS) finish(player, sequence.quality);
    }

    /**
     * Returns quietly for players with no entry, and only sends the END overlay when an entry was
     * actually removed, so repeated calls don't spam the client.
     */
    public static void clear(ServerPlayer player) {
        if (ACTIVE.remove(player.getUUID()) != null) {
            sendOverlay(player, OVERLAY_END, 0, 0F);
        }
    }

    public static boolean isActive(ServerPlayer player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    /**
     * Returns false without side effects when no tribulation is running, so it can be called on
     * any death; tick also calls it when it sees the player no longer alive.
     */
    public static boolean failOnDeath(ServerPlayer player) {
        if (ACTIVE.remove(player.getUUID()) == null) return false;

        // Dying during the trial drops the player back to the half-step realm with a cracked core
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // The age penalty is capped at the 半步金丹 level's maxAge minus 11 and never goes below zero.
        // For example, maxAge 100 with a current penalty of 95 gives min(95, 89) = 89, while a
        // penalty of 20 stays 20.
        int ageLimit = CultivationLevels.getLevelDef("半步金丹").maxAge();
        ModAttachments.setData(player, data
                .withCultivationLevel("半步金丹")
                .withCultivationProgress(0L)
                .withQi(0)
                .withMeditating(false)
                .withAgePenalty(Math.min(data.agePenalty(), Math.max(0, ageLimit - 11))));
        // Removing this persistent flag and setting the "liedan" quality happen on the failure
        // path only; finish does neither.
        player.getPersistentData().remove("ImmortalCultivationPendingJindanBreakthrough");
        ServerEvents.setJindanQuality(player, "liedan");
        sendOverlay(player, OVERLAY_END, 0, 0F);
        player.sendSystemMessage(Component.translatable(
                "message.immortal_cultivation_mod.jindan_trial_death",
                CultivationLevels.getTotalQiNeeded("半步金丹")));
        return true;
    }
    /**
     * Each block below is anchored to one STRIKE_TICKS entry and tested independently, so windows
     * that overlap simply fire together; elapsed is reused as the offset from each block's anchor.
     */
    private static void tickStrikeSequence(ServerLevel level, ServerPlayer player, int t) {
        if (t == STRIKE_TICKS[0]) strikePlayer(level, player, 50F, 0, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.30F);

        if (t == STRIKE_TICKS[1]) {
            spawnConvergingBolts(level, player, 2, 7.0D, PALE_LIGHTNING);
            strikePlayer(level, player, 100F, 1, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.42F);
        }

        // Three strikes at elapsed 0, 5 and 10 (ticks 185, 190, 195), with power rising 1, 2, 3
        // and flash 0.38, 0.44, 0.50.
        int elapsed = t - STRIKE_TICKS[2];
        if (elapsed >= 0 && elapsed <= 10 && elapsed % 5 == 0) {
            strikePlayer(level, player, 50F, 1 + elapsed / 5, PALE_LIGHTNING,
                    OVERLAY_STRIKE_FLASH, 0.38F + elapsed * 0.012F);
        }

        // A strike of 100 at tick 225, an electric ring on every even tick up to elapsed 24, then
        // arc damage of 30 at elapsed 20, 40, 60, 80 and 100 (five hits).
        elapsed = t - STRIKE_TICKS[3];
        if (elapsed == 0) strikePlayer(level, player, 100F, 4, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.65F);
        if (elapsed >= 0 && elapsed <= 24 && (elapsed & 1) == 0) {
            spawnElectricShockwave(level, player, elapsed, PALE_LIGHTNING);
        }
        if (elapsed > 0 && elapsed <= 100 && elapsed % 20 == 0) {
            arcDamageTick(level, player, 30F, PALE_LIGHTNING, 0.20F);
        }

        // The ring of eight ground bolts lands 12 ticks before the 300-damage strike at tick 345,
        // acting as its warning.
        if (t == STRIKE_TICKS[4] - 12) spawnGroundStrikeRing(level, player, 8, 7.0D, PALE_LIGHTNING);
        if (t == STRIKE_TICKS[4]) strikePlayer(level, player, 300F, 5, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.76F);

        // Six quick 30-damage strikes at ticks 380, 390, ..., 430.
        elapsed = t - STRIKE_TICKS[5];
        if (elapsed >= 0 && elapsed <= 50 && elapsed % 10 == 0) {
            strikePlayer(level, player, 30F, 1, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.28F);
        }

        if (t == STRIKE_TICKS[6]) {
            spawnConvergingBolts(level, player, 7, 12.0D, PALE_LIGHTNING);
            strikePlayer(level, player, 400F, 7, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.90F);
        }

        // The purple phase: a 50-damage strike at tick 500, then four purple arc hits of 50 at
        // 520, 540, 560 and 580, while unstable arcs run every 4 ticks through tick 600.
        elapsed = t - STRIKE_TICKS[7];
        if (elapsed == 0) {
            strikePlayer(level, player, 50F, 5, PURPLE_LIGHTNING, OVERLAY_PURPLE_FLASH, 0.82F);
        } else if (elapsed > 0 && elapsed <= 80 && elapsed % 20 == 0) {
            arcDamageTick(level, player, 50F, PURPLE_LIGHTNING, 0.48F);
        }
        if (elapsed >= 0 && elapsed <= 100 && elapsed % 4 == 0) {
            spawnUnstableArcs(level, player, elapsed);
        }

        // Cardinal bolts appear 8 ticks before the 400-damage strike at tick 615.
        if (t == STRIKE_TICKS[8] - 8) spawnCardinalBolts(level, player, 6.0D, PALE_LIGHTNING);
        if (t == STRIKE_TICKS[8]) strikePlayer(level, player, 400F, 6, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.92F);

        // Pillar visuals on even ticks from 650 to 710; elapsed % 60 == 0 holds only at elapsed 0
        // and 60, so the pillar deals 100 damage twice.
        elapsed = t - STRIKE_TICKS[9];
        if (elapsed >= 0 && elapsed <= 60) {
            if ((elapsed & 1) == 0) {
                spawnContinuousPillarFrame(level, player, elapsed, PALE_LIGHTNING);
            }
            if (elapsed % 60 == 0) {
                damagePlayer(level, player, 100F);
                sendOverlay(player, OVERLAY_STRIKE_FLASH, 8, 0.62F);
            }
        }

        // Six gold strikes at elapsed 0, 6, ..., 30, each from a different cloud angle out of 6,
        // with flash rising from 0.58 to 0.855.
        elapsed = t - STRIKE_TICKS[10];
        if (elapsed >= 0 && elapsed <= 30 && elapsed % 6 == 0) {
            int hit = elapsed / 6;
            strikeFromCloudAngle(level, player, 80F, hit, 6, GOLD_LIGHTNING,
                    0.58F + hit * 0.055F);
        }

        if (t == STRIKE_TICKS[11]) {
            spawnConvergingBolts(level, player, 12, 17.0D, GOLD_LIGHTNING);
            strikePlayer(level, player, 300F, 7, GOLD_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.94F);
        }

        // Eight pale strikes of 50 every 8 ticks from tick 845 to 901, each passing its hit number
        // with a total of 8 so the start angles spread around the player.
        elapsed = t - STRIKE_TICKS[12];
        if (elapsed >= 0 && elapsed <= 56 && elapsed % 8 == 0) {
            strikeFromCloudAngle(level, player, 50F, elapsed / 8, 8, PALE_LIGHTNING, 0.46F);
        }

        // Lightning rain frames every 4 ticks from 940 to 1000, with a 50-damage strike only at
        // the first and last of those ticks.
        elapsed = t - STRIKE_TICKS[13];
        if (elapsed >= 0 && elapsed <= 60) {
            if (elapsed % 4 == 0) spawnLightningRainFrame(level, player, elapsed);
            if (elapsed % 60 == 0) strikePlayer(level, player, 50F, 2, PALE_LIGHTNING, OVERLAY_STRIKE_FLASH, 0.42F);
        }

        // Nine strikes with doubling damage
        elapsed = t - STRIKE_TICKS[14];
        // Hit number = elapsed / 8, running 0..8, so damage goes 2, 4, ..., 512; hits 5 and up use
        // gold accents, and hit 8 at tick 1104 sends the final-flash overlay instead of the normal
        // strike flash.
        if (elapsed >= 0 && elapsed <= 64 && elapsed % 8 == 0) {
            int hit = elapsed / 8;
            strikePlayer(level, player, STRIKE_FIFTEEN_DAMAGE[hit], hit,
                    hit >= 5 ? GOLD_LIGHTNING : PALE_LIGHTNING,
                    hit == 8 ? OVERLAY_FINAL_FLASH : OVERLAY_STRIKE_FLASH,
                    0.22F + hit * 0.09F);
        }

        // The 1000-damage judgement lands at tick 1160, followed by secondary bolts on even ticks
        // for the next 40 ticks.
        elapsed = t - FINAL_STRIKE_TICK;
        if (elapsed == 0) finalJudgment(level, player);
        if (elapsed >= 0 && elapsed < 40 && (elapsed & 1) == 0) {
            spawnFinalSecondaryBolts(level, player, elapsed);
        }
    }

    private static void warningStrike(ServerLevel level, ServerPlayer player, int t) {
        // The angle advances with t, so the three warnings land at different bearings, at a random
        // 5 to 10 blocks from the player.
        double angle = t * 1.61803398875D;
        double distance = 5.0D + level.random.nextDouble() * 5.0D;
        Vec3 pos = player.position().add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
        summonVisualBolt(level, pos.x, pos.y, pos.z);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                pos.x, pos.y + 0.2D, pos.z, 42, 0.65D, 0.35D, 0.65D, 0.18D);
        level.sendParticles(PALE_LIGHTNING,
                pos.x, pos.y + 0.15D, pos.z, 28, 0.80D, 0.20D, 0.80D, 0.06D);
    }

    /**
     * Visual-only bolts are used throughout, so every hit point the player loses comes from
     * damagePlayer rather than from the bolt entity; if entity creation returns null the effect is
     * skipped.
     */
    private static void summonVisualBolt(ServerLevel level, double x, double y, double z) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt == null) return;
        bolt.moveTo(x, y, z);
        bolt.setVisualOnly(true);
        level.addFreshEntity(bolt);
    }

    /**
     * Pure-visual steps run first, and damage is applied last, so all effects for the hit are
     * already sent even if the damage is lethal.
     */
    private static void strikePlayer(ServerLevel level, ServerPlayer player, float damage, int power,
                                     DustParticleOptions accent, int overlayEvent, float flashIntensity) {
        Vec3 pos = player.position();
        // Overlay duration grows by 2 ticks per power up to a cap of 20: power 0 gives 7, power 5
        // gives 17, and power 7 or more gives 20.
        sendOverlay(player, overlayEvent, 7 + Math.min(13, power * 2), flashIntensity);
        summonVisualBolt(level, pos.x, pos.y, pos.z);
        spawnLightningPillar(level, pos, power, accent);
        spawnImpactBurst(level, pos, power, accent);
        playThunder(level, player, power);
        damagePlayer(level, player, damage);
    }

    /**
     * Every damaging event in the sequence routes through here with the lightning damage type.
     */
    private static void damagePlayer(ServerLevel level, ServerPlayer player, float damage) {
        // Reset invulnerability so rapid strikes all land
        player.invulnerableTime = 0;
        player.hurt(level.damageSources().source(DamageTypes.LIGHTNING_BOLT), damage);
    }

    /**
     * Louder and deeper with power, clamped to volume 10 and pitch 0.42; at power 12 the raw
     * values 11.8 and 0.42 land exactly on those bounds.
     */
    private static void playThunder(ServerLevel level, ServerPlayer player, int power) {
        level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.WEATHER, Math.min(10F, 2.8F + power * 0.75F),
                Math.max(0.42F, 0.96F - power * 0.045F));
    }

    /**
     * Damage burst centred one block above the feet; the overlay phase and the sound pitch both
     * switch on whether the accent is the purple style.
     */
    private static void arcDamageTick(ServerLevel level, ServerPlayer player, float damage,
                                      DustParticleOptions accent, float flash) {
        Vec3 center = player.position().add(0.0D, 1.0D, 0.0D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                center.x, center.y, center.z, 70, 1.35D, 1.15D, 1.35D, 0.20D);
        level.sendParticles(accent, center.x, center.y, center.z, 55, 1.45D, 1.25D, 1.45D, 0.08D);
        sendOverlay(player, accent == PURPLE_LIGHTNING ? OVERLAY_PURPLE_FLASH : OVERLAY_STRIKE_FLASH,
                5, flash);
        level.playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.TRIDENT_THUNDER.value(),
                net.minecraft.sounds.SoundSource.WEATHER, 1.8F,
                accent == PURPLE_LIGHTNING ? 0.62F : 0.88F);
        damagePlayer(level, player, damage);
    }

    /**
     * Bolts start spread on a ring of the given radius, 17 to 22 blocks up, and meet at a point
     * 7.5 blocks above the player, from which one final branch runs down to the player.
     */
    private static void spawnConvergingBolts(ServerLevel level, ServerPlayer player, int count,
                                             double radius, DustParticleOptions accent) {
        Vec3 center = player.position().add(0.0D, 0.35D, 0.0D);
        Vec3 sky = center.add(0.0D, 7.5D, 0.0D);
        for (int i = 0; i < count; i++) {
            // The small random angle offset keeps the bolts from lining up exactly on evenly
            // spaced spokes.
            double angle = Math.PI * 2.0D * i / (double) count
                    + level.random.nextDouble() * 0.18D;
            Vec3 start = center.add(Math.cos(angle) * radius, 17.0D + level.random.nextDouble() * 5.0D,
                    Math.sin(angle) * radius);
            spawnBranch(level, start, sky, accent, 14);
        }
        spawnBranch(level, sky, center, accent, 16);
    }

    /**
     * Places evenly spaced visual bolts at the player's height on a ring, with sparks and dust at
     * each landing point.
     */
    private static void spawnGroundStrikeRing(ServerLevel level, ServerPlayer player, int count,
                                              double radius, DustParticleOptions accent) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / (double) count;
            double x = player.getX() + Math.cos(angle) * radius;
            double z = player.getZ() + Math.sin(angle) * radius;
            summonVisualBolt(level, x, player.getY(), z);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    x, player.getY() + 0.25D, z, 42, 0.75D, 0.28D, 0.75D, 0.17D);
            level.sendParticles(accent, x, player.getY() + 0.20D, z, 30, 0.85D, 0.20D, 0.85D, 0.06D);
        }
    }

    /**
     * The four bolts sit at 0, 90, 180 and 270 degrees; branches run from 18 blocks up at each of
     * those points to a point 8 blocks above the player.
     */
    private static void spawnCardinalBolts(ServerLevel level, ServerPlayer player,
                                           double radius, DustParticleOptions accent) {
        spawnGroundStrikeRing(level, player, 4, radius, accent);
        Vec3 center = player.position().add(0.0D, 8.0D, 0.0D);
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI * 0.5D;
            Vec3 start = player.position().add(Math.cos(angle) * radius, 18.0D, Math.sin(angle) * radius);
            spawnBranch(level, start, center, accent, 16);
        }
    }

    /**
     * The radius grows 0.42 blocks per age step from 0.8, so at age 24 the ring is about 10.9
     * blocks wide.
     */
    private static void spawnElectricShockwave(ServerLevel level, ServerPlayer player, int age,
                                               DustParticleOptions accent) {
        double radius = 0.8D + age * 0.42D;
        int points = 28;
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0D * i / (double) points;
            double cx = Math.cos(angle);
            double cz = Math.sin(angle);
            double x = player.getX() + cx * radius;
            double z = player.getZ() + cz * radius;
            // With a count of zero, sendParticles emits one particle and uses the offset as its
            // motion direction scaled by the speed, so these particles fly outward along the
            // ring's radius.
            level.sendParticles(accent, x, player.getY() + 0.2D, z, 0,
                    cx * 0.24D, 0.015D, cz * 0.24D, 1.0D);
            if ((i & 1) == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, player.getY() + 0.22D, z, 0,
                        cx * 0.31D, 0.02D, cz * 0.31D, 1.0D);
            }
        }
    }

    /**
     * Four purple arcs 90 degrees apart that rotate by 0.11 radians per age step, each jumping
     * from close to the body to about 3.2 blocks out.
     */
    private static void spawnUnstableArcs(ServerLevel level, ServerPlayer player, int age) {
        Vec3 center = player.position().add(0.0D, 1.0D, 0.0D);
        for (int i = 0; i < 4; i++) {
            double angle = age * 0.11D + i * Math.PI * 0.5D;
            Vec3 start = center.add(Math.cos(angle) * 0.65D,
                    Math.sin(angle * 2.0D) * 0.8D, Math.sin(angle) * 0.65D);
            Vec3 end = center.add(Math.cos(angle + 1.15D) * 3.2D,
                    (level.random.nextDouble() * 2.2D - 0.5D),
                    Math.sin(angle + 1.15D) * 3.2D);
            spawnBranch(level, start, end, PURPLE_LIGHTNING, 8);
        }
    }

    /**
     * Tall column of sparks and dust spread about 9 blocks above and below a centre 9 blocks up;
     * every 20 elapsed ticks it also adds a visual bolt and power-5 thunder.
     */
    private static void spawnContinuousPillarFrame(ServerLevel level, ServerPlayer player, int elapsed,
                                                   DustParticleOptions accent) {
        double x = player.getX();
        double z = player.getZ();
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                x, player.getY() + 9.0D, z, 70, 0.42D, 8.7D, 0.42D, 0.14D);
        level.sendParticles(accent, x, player.getY() + 9.0D, z, 60, 0.50D, 8.8D, 0.50D, 0.055D);
        if (elapsed % 20 == 0) {
            summonVisualBolt(level, x, player.getY(), z);
            playThunder(level, player, 5);
        }
    }

    /**
     * Spreads the start points using index and total, plus an extra 0.31 radians per index so
     * successive strikes don't repeat a fixed pattern; height steps 15, 17, 19 with index % 3.
     */
    private static void strikeFromCloudAngle(ServerLevel level, ServerPlayer player, float damage,
                                             int index, int total, DustParticleOptions accent, float flash) {
        Vec3 impact = player.position().add(0.0D, 0.4D, 0.0D);
        double angle = index * Math.PI * 2.0D / total + index * 0.31D;
        Vec3 start = impact.add(Math.cos(angle) * 13.0D, 15.0D + (index % 3) * 2.0D,
                Math.sin(angle) * 13.0D);
        spawnBranch(level, start, impact, accent, 24);
        // Impact burst and thunder power grow every two hits: index 0 and 1 use power 3, index 4
        // and 5 use power 5.
        spawnImpactBurst(level, impact, 3 + index / 2, accent);
        sendOverlay(player, accent == PURPLE_LIGHTNING ? OVERLAY_PURPLE_FLASH : OVERLAY_STRIKE_FLASH,
                7, flash);
        playThunder(level, player, 3 + index / 2);
        damagePlayer(level, player, damage);
    }

    /**
     * An 18-point ring of dust 11 blocks out and 15 up that slowly turns with elapsed, every third
     * point gold, plus three visual bolts at random spots 4 to 21 blocks away.
     */
    private static void spawnLightningRainFrame(ServerLevel level, ServerPlayer player, int elapsed) {
        double skyY = player.getY() + 15.0D;
        int ring = 18;
        for (int i = 0; i < ring; i++) {
            double angle = Math.PI * 2.0D * i / ring + elapsed * 0.035D;
            double x = player.getX() + Math.cos(angle) * 11.0D;
            double z = player.getZ() + Math.sin(angle) * 11.0D;
            level.sendParticles(i % 3 == 0 ? GOLD_LIGHTNING : PALE_LIGHTNING,
                    x, skyY, z, 1, 0.12D, 0.08D, 0.12D, 0.015D);
        }
        for (int i = 0; i < 3; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0D;
            double distance = 4.0D + level.random.nextDouble() * 17.0D;
            double x = player.getX() + Math.cos(angle) * distance;
            double z = player.getZ() + Math.sin(angle) * distance;
            summonVisualBolt(level, x, player.getY(), z);
        }
    }

    /**
     * Nine visual bolts: the first at the player's position, the other eight on a 0.95-block
     * circle around it, then heavy gold visuals and maximum thunder before the 1000-damage hit.
     */
    private static void finalJudgment(ServerLevel level, ServerPlayer player) {
        Vec3 pos = player.position();
        sendOverlay(player, OVERLAY_FINAL_FLASH, 30, 1F);
        for (int i = 0; i < 9; i++) {
            double angle = Math.PI * 2.0D * i / 9.0D;
            double distance = i == 0 ? 0.0D : 0.95D;
            summonVisualBolt(level, pos.x + Math.cos(angle) * distance, pos.y,
                    pos.z + Math.sin(angle) * distance);
        }
        spawnConvergingBolts(level, player, 24, 27.0D, GOLD_LIGHTNING);
        spawnLightningPillar(level, pos, 10, GOLD_LIGHTNING);
        spawnImpactBurst(level, pos, 10, GOLD_LIGHTNING);
        level.sendParticles(ParticleTypes.FLASH,
                pos.x, pos.y + 1.0D, pos.z, 8, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                pos.x, pos.y + 8.0D, pos.z, 520, 3.0D, 9.0D, 3.0D, 0.24D);
        level.sendParticles(GOLD_LIGHTNING,
                pos.x, pos.y + 8.0D, pos.z, 460, 2.8D, 9.0D, 2.8D, 0.11D);
        playThunder(level, player, 12);
        damagePlayer(level, player, 1000F);
    }

    /**
     * Ten random visual bolts per call, 5 to 32 blocks away, plus a wide sky haze and a gold
     * pillar frame; the pillar's own bolt and thunder fire when elapsed is 0 or 20.
     */
    private static void spawnFinalSecondaryBolts(ServerLevel level, ServerPlayer player, int elapsed) {
        for (int i = 0; i < 10; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0D;
            double distance = 5.0D + level.random.nextDouble() * 27.0D;
            summonVisualBolt(level, player.getX() + Math.cos(angle) * distance,
                    player.getY(), player.getZ() + Math.sin(angle) * distance);
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 9.0D,
                player.getZ(), 120, 23.0D, 7.5D, 23.0D, 0.19D);
        level.sendParticles(GOLD_LIGHTNING, player.getX(), player.getY() + 9.0D,
                player.getZ(), 90, 22.0D, 7.0D, 22.0D, 0.08D);
        spawnContinuousPillarFrame(level, player, elapsed, GOLD_LIGHTNING);
    }

    /**
     * Strand, segment and height counts all scale with power but are capped: power 0 gives 1
     * strand, 24 segments and height 18, while power 10 gives 6 strands, 54 segments and height
     * 32.
     */
    private static void spawnLightningPillar(ServerLevel level, Vec3 pos, int power,
                                             DustParticleOptions accent) {
        int strands = Math.min(6, 1 + power);
        int segments = 24 + Math.min(power, 10) * 3;
        double height = 18.0D + Math.min(power, 10) * 1.4D;
        for (int strand = 0; strand < strands; strand++) {
            double angle = Math.PI * 2.0D * strand / strands;
            // Strand 0 runs straight down the centre; the others start radius blocks out at the
            // top and close to the impact point at the ground, because the offset is scaled by 1 -
            // p.
            double radius = strand == 0 ? 0.0D : 0.16D + power * 0.07D;
            double prevX = pos.x + Math.cos(angle) * radius;
            double prevZ = pos.z + Math.sin(angle) * radius;
            for (int i = 0; i <= segments; i++) {
                double p = i / (double) segments;
                // Jitter follows sin(p * pi), so it is zero at both ends and largest at
                // mid-height, pinning the strand to its top and bottom points.
                double spread = Math.sin(p * Math.PI);
                double jitter = (0.12D + power * 0.035D) * spread;
                double x = pos.x + Math.cos(angle) * radius * (1.0D - p)
                        + (level.random.nextDouble() - 0.5D) * jitter;
                double y = pos.y + 0.25D + height * (1.0D - p);
                double z = pos.z + Math.sin(angle) * radius * (1.0D - p)
                        + (level.random.nextDouble() - 0.5D) * jitter;
                // Particles are placed halfway between the previous and current point, which fills
                // the gaps between jittered segment points.
                double midX = (prevX + x) * 0.5D;
                double midZ = (prevZ + z) * 0.5D;
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        midX, y, midZ, power >= 4 ? 4 : 2, 0.08D, 0.12D, 0.08D,
                        0.10D + power * 0.025D);
                if ((i & 1) == 0) {
                    level.sendParticles(accent, midX, y, midZ, power >= 4 ? 3 : 1,
                            0.07D, 0.10D, 0.07D, 0.03D);
                }
                prevX = x;
                prevZ = z;
            }
        }

        // Side branches number twice the power, clamped to 1..20, and start 5 to 13+power blocks
        // up, angling slightly downward.
        int branches = Math.max(1, Math.min(20, power * 2));
        for (int i = 0; i < branches; i++) {
            double angle = Math.PI * 2.0D * i / branches + level.random.nextDouble() * 0.8D;
            double startY = pos.y + 5.0D + level.random.nextDouble() * (8.0D + power);
            Vec3 branchStart = new Vec3(pos.x, startY, pos.z);
            double length = 2.5D + power * 0.8D + level.random.nextDouble() * 2.5D;
            Vec3 branchEnd = branchStart.add(Math.cos(angle) * length,
                    -1.0D - level.random.nextDouble() * 3.0D, Math.sin(angle) * length);
            spawnBranch(level, branchStart, branchEnd, accent, 8 + power);
        }
    }

    /**
     * Emits segments + 1 jittered points along the straight line from start to end, with sparks at
     * every point and accent dust at even indices.
     */
    private static void spawnBranch(ServerLevel level, Vec3 start, Vec3 end,
                                    DustParticleOptions accent, int segments) {
        for (int i = 0; i <= segments; i++) {
            double p = i / (double) segments;
            Vec3 point = start.lerp(end, p).add(
                    (level.random.nextDouble() - 0.5D) * 0.24D,
                    (level.random.nextDouble() - 0.5D) * 0.18D,
                    (level.random.nextDouble() - 0.5D) * 0.24D);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    point.x, point.y, point.z, 2, 0.04D, 0.04D, 0.04D, 0.10D);
            if ((i & 1) == 0) {
                level.sendParticles(accent, point.x, point.y, point.z,
                        1, 0.02D, 0.02D, 0.02D, 0.01D);
            }
        }
    }

    private static void spawnImpactBurst(ServerLevel level, Vec3 pos, int power,
                                         DustParticleOptions accent) {
        // Particle counts scale with power + 1; for example power 10 gives 35 + 11 * 22 = 277
        // sparks and 40 + 11 * 20 = 260 accent particles.
        int amount = power + 1;
        level.sendParticles(ParticleTypes.FLASH,
                pos.x, pos.y + 0.35D, pos.z, power >= 4 ? 4 : 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                pos.x, pos.y + 0.35D, pos.z, 35 + amount * 22,
                0.75D + power * 0.22D, 0.50D, 0.75D + power * 0.22D,
                0.18D + power * 0.02D);
        level.sendParticles(ParticleTypes.FIREWORK,
                pos.x, pos.y + 0.45D, pos.z, 18 + amount * 12,
                0.60D + power * 0.17D, 0.35D, 0.60D + power * 0.17D, 0.12D);
        level.sendParticles(accent, pos.x, pos.y + 0.25D, pos.z, 40 + amount * 20,
                0.90D + power * 0.25D, 0.28D, 0.90D + power * 0.25D, 0.08D);
    }
    /**
     * Gathering clouds refresh every 4 ticks as six dense rings at fixed radii; cleansing clouds
     * refresh every 3 ticks with fewer, faster particles and push outward 0.11 blocks per tick
     * since AURA_TICK (about 9.8 blocks at tick 1389).
     */
    private static void spawnStormClouds(ServerLevel level, ServerPlayer player, int t, boolean cleansing) {
        int interval = cleansing ? 3 : 4;
        if (t % interval != 0) return;
        double expansion = cleansing ? (t - AURA_TICK) * 0.11D : 0.0D;
        for (int ring = 0; ring < 6; ring++) {
            double radius = 4.5D + ring * 3.2D + expansion;
            for (int i = 0; i < 6; i++) {
                double angle = t * (0.015D + ring * 0.0028D)
                        + i * Math.PI / 3.0D + ring * 0.47D;
                double layerRadius = radius + Math.sin(t * 0.04D + i) * 1.35D;
                double x = player.getX() + Math.cos(angle) * layerRadius;
                double y = player.getY() + 12.0D + ring * 1.25D + Math.sin(angle * 2.0D) * 0.80D;
                double z = player.getZ() + Math.sin(angle) * layerRadius;
                // The innermost ring uses campfire smoke and the outer five use large smoke.
                level.sendParticles(ring >= 1 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        x, y, z, cleansing ? 2 : 8, 1.85D, 0.78D, 1.85D,
                        cleansing ? 0.040D : 0.009D);
            }
        }
        // The overhead cloud layers are only added while gathering, so the cleansing phase thins
        // out to the drifting rings alone.
        if (!cleansing) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    player.getX(), player.getY() + 15.0D, player.getZ(), 110, 8.5D, 1.35D, 8.5D, 0.006D);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    player.getX(), player.getY() + 16.5D, player.getZ(), 75, 12.5D, 1.80D, 12.5D, 0.005D);
            level.sendParticles(ParticleTypes.SMOKE,
                    player.getX(), player.getY() + 14.0D, player.getZ(), 60, 14.0D, 2.10D, 14.0D, 0.012D);
        }
    }

    private static void flashInsideClouds(ServerLevel level, ServerPlayer player, int t) {
        // Angle steps by 0.31 radians per call, at 4 to 11 blocks out and 13 to 18 blocks up.
        double angle = t * 0.31D;
        double radius = 4.0D + level.random.nextDouble() * 7.0D;
        double x = player.getX() + Math.cos(angle) * radius;
        double y = player.getY() + 13.0D + level.random.nextDouble() * 5.0D;
        double z = player.getZ() + Math.sin(angle) * radius;
        level.sendParticles(ParticleTypes.FLASH, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        // Cloud flashes take the colour of the current strike phase
        DustParticleOptions color = t >= STRIKE_TICKS[10] - 20 ? GOLD_LIGHTNING
                : (t >= STRIKE_TICKS[7] && t < STRIKE_TICKS[8] ? PURPLE_LIGHTNING : PALE_LIGHTNING);
        level.sendParticles(color, x, y, z, 34, 1.8D, 0.7D, 1.8D, 0.06D);
    }

    private static void spawnShockwave(ServerLevel level, ServerPlayer player, int age) {
        double radius = age * 0.72D;
        int points = 18;
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0D * i / points + age * 0.025D;
            double cx = Math.cos(angle);
            double cz = Math.sin(angle);
            double x = player.getX() + cx * radius;
            double z = player.getZ() + cz * radius;
            level.sendParticles(GOLD_QI, x, player.getY() + 0.25D, z, 0, cx * 0.36D, 0.045D, cz * 0.36D, 1.0D);
            if ((i & 1) == 0) level.sendParticles(ParticleTypes.POOF, x, player.getY() + 0.12D, z, 1, 0.18D, 0.05D, 0.18D, 0.04D);
        }
    }

    private static void gatherGoldenQi(ServerLevel level, ServerPlayer player, int t) {
        if ((t & 1) != 0) return;
        // Progress runs from 0 at tick 1220 to 1 at tick 1300, so the starting radius shrinks from
        // 8.85 to 0.35 blocks while the inward speed rises from 0.24 to 0.49.
        float progress = (t - GATHER_START_TICK) / (float) (AURA_TICK - GATHER_START_TICK);
        double radius = 8.5D * (1.0D - progress) + 0.35D;
        Vec3 center = player.position().add(0.0D, 1.0D, 0.0D);
        for (int i = 0; i < 10; i++) {
            double angle = t * 0.19D + i * (Math.PI * 2.0D / 10.0D);
            Vec3 start = center.add(Math.cos(angle) * radius,
                    Math.sin(angle * 2.0D) * 1.4D, Math.sin(angle) * radius);
            // Each particle is launched along the unit vector toward the centre, so all ten
            // streams fly inward toward the player.
            Vec3 dir = center.subtract(start).normalize().scale(0.24D + progress * 0.25D);
            level.sendParticles(GOLD_QI, start.x, start.y, start.z, 0, dir.x, dir.y, dir.z, 1.0D);
            if ((i & 3) == 0) {
                level.sendParticles(ParticleTypes.END_ROD, start.x, start.y, start.z, 0,
                        dir.x * 0.65D, dir.y * 0.65D, dir.z * 0.65D, 1.0D);
            }
        }
    }

    /**
     * index selects both the strength and the particle counts; the default branch serves index 3,
     * the strongest pulse with 180 gold and 72 white particles.
     */
    private static void pulseGoldenCore(ServerLevel level, ServerPlayer player, int index) {
        float strength = PULSE_STRENGTH[index];
        Vec3 center = player.position().add(0.0D, 1.0D, 0.0D);
        int gold = switch (index) { case 0 -> 35; case 1 -> 105; case 2 -> 48; default -> 180; };
        int white = switch (index) { case 0 -> 14; case 1 -> 44; case 2 -> 18; default -> 72; };
        level.sendParticles(GOLD_QI, center.x, center.y, center.z, gold,
                0.15D + strength * 0.42D, 0.18D + strength * 0.34D, 0.15D + strength * 0.42D, 0.04D);
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, white,
                0.10D + strength * 0.26D, 0.14D + strength * 0.24D, 0.10D + strength * 0.26D, 0.035D);
        // Overlay duration grows 3 ticks per pulse: 14, 17, 20 and 23.
        sendOverlay(player, OVERLAY_GOLD_PULSE, 14 + index * 3, strength);
        level.playSound(null, player.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.PLAYERS, 0.55F + strength * 0.9F, 0.68F + strength * 0.42F);
    }

    /**
     * One-shot burst on the AURA_TICK step; the calm overlay is sent just before it in tick.
     */
    private static void releaseGoldenAura(ServerLevel level, ServerPlayer player) {
        Vec3 center = player.position().add(0.0D, 1.0D, 0.0D);
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 6, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, center.x, center.y, center.z, 180, 2.8D, 2.2D, 2.8D, 0.22D);
        level.sendParticles(GOLD_QI, center.x, center.y, center.z, 260, 3.5D, 2.1D, 3.5D, 0.20D);
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 130, 2.6D, 1.8D, 2.6D, 0.18D);
        level.playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 2.4F, 0.72F);
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0F, 0.55F);
    }

    private static void goldenRain(ServerLevel level, ServerPlayer player, int t) {
        for (int i = 0; i < 7; i++) {
            // Seven streams per call at angles that advance with t, each spawning one gold
            // particle 7 to 16 blocks up that falls straight down at 0.12 to 0.20.
            double angle = t * 0.11D + i * 2.399963D;
            double radius = 2.0D + level.random.nextDouble() * 11.0D;
            double x = player.getX() + Math.cos(angle) * radius;
            double y = player.getY() + 7.0D + level.random.nextDouble() * 9.0D;
            double z = player.getZ() + Math.sin(angle) * radius;
            level.sendParticles(GOLD_QI, x, y, z, 0, 0.0D, -0.12D - level.random.nextDouble() * 0.08D, 0.0D, 1.0D);
        }
    }

    /**
     * Only messages the player, ends the overlay and syncs data; it does not itself set the
     * cultivation level, and quality is used only to build the translation key for the quality
     * message.
     */
    private static void finish(ServerPlayer player, String quality) {
        ACTIVE.remove(player.getUUID());
        sendOverlay(player, OVERLAY_END, 0, 0F);
        String nextLevel = "金丹前期";
        player.sendSystemMessage(Component.translatable(
                "message.immortal_cultivation_mod.breakthrough_success",
                CultivationLevels.displayName(nextLevel)));
        player.sendSystemMessage(Component.translatable(
                "message.immortal_cultivation_mod.jindan_quality",
                Component.translatable("jindan_quality.immortal_cultivation_mod." + quality)));
        ServerEvents.syncPlayerData(player);
    }

    /**
     * Every client-side tribulation visual depends on these payloads; phase picks the effect,
     * ticks its duration and strength its intensity.
     */
    private static void sendOverlay(ServerPlayer player, int phase, int ticks, float strength) {
        PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundJindanTribulationPayload(
                phase, ticks, strength));
    }

    /**
     * Per-player state: quality is fixed at start, while tick is the step counter that only
     * JindanTribulation.tick advances.
     */
    private static final class Sequence {
        private final String quality;
        private int tick;

        private Sequence(String quality) {
            this.quality = quality;
        }
    }
}
