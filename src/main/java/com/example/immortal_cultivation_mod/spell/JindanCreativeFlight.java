/*
 * Grants and maintains qi-funded flight for players at cultivation realm index 3 or higher, and
 * drives the particles and sounds of fast flight, periodic booms and downward dives. The
 * per-player server tick chooses each tick between several cases: riding a ship (revoke), external
 * flight from an effect or flying sword (suspend), undead flight (speed only), or this code's own
 * flight, which is then charged sustained qi or blood every 20 ticks while flying. All state lives
 * in the player's persistent NBT under the tag constants, and copyPersistentData carries only the
 * enable flag and chosen speed to a new player. adjustSpeed changes the chosen speed from scroll
 * requests, and syncControlActive tells the client about control state only when it changes.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.entity.TalismanWardEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Locale;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class JindanCreativeFlight {
    public static final double BASE_TRAVEL_SPEED = 0.540D;

    /**
     * Base cost per second at the default speed; each 0.025 step above the default adds 10% of
     * this, see qiCostPerSecond.
     */
    private static final int QI_PER_SECOND = 100;
    private static final double QI_COST_PER_RAISED_LAYER = 0.10D;
    /**
     * Caps one speed request at eight steps either way, so one request moves the speed by at most
     * 0.2.
     */
    private static final int MAX_SCROLL_STEPS_PER_PACKET = 8;
    /**
     * Only a divisor for the displayed multiplier: a speed of 0.10 shows as "2.0".
     */
    private static final float VANILLA_FLYING_SPEED = 0.05F;

    /**
     * The chosen speed stays within 0.025..1.0 and moves in 0.025 steps; the default sits four
     * steps above the minimum.
     */
    private static final float DEFAULT_FLYING_SPEED = 0.10F;
    private static final float MIN_FLYING_SPEED = 0.025F;
    private static final float MAX_FLYING_SPEED = 1.0F;
    private static final float FLYING_SPEED_STEP = 0.025F;
    /**
     * Threshold for isFastFlightSpeed, checked with a 1e-4 tolerance so float-accumulated steps
     * still reach it.
     */
    private static final float FLIGHT_MODE_SPEED = 0.5F;
    /**
     * At or above this chosen speed, dives and periodic booms are enabled.
     */
    private static final float DOWNWARD_SMASH_SPEED = 0.75F;
    private static final double FAST_FLIGHT_MIN_BLOCKS_PER_SECOND = 5.0D;
    /**
     * 5 blocks per second over 20 ticks gives 0.25 blocks per tick; the squared value (0.0625) is
     * compared with lengthSqr so no square root is needed.
     */
    private static final double FAST_FLIGHT_MIN_MOVEMENT =
            FAST_FLIGHT_MIN_BLOCKS_PER_SECOND / 20.0D;
    private static final double FAST_FLIGHT_MIN_MOVEMENT_SQR =
            FAST_FLIGHT_MIN_MOVEMENT * FAST_FLIGHT_MIN_MOVEMENT;
    /**
     * Fast flight counts only while vertical motion is at most 0.04 per tick, so steep climbing
     * never qualifies.
     */
    private static final double FAST_FLIGHT_MAX_ASCENT_SPEED = 0.04D;
    /**
     * Blocks of uninterrupted qualifying movement needed before fast flight mode switches on.
     */
    private static final double FAST_FLIGHT_ENTRY_DISTANCE = 10.0D;
    private static final int PERIODIC_FLIGHT_BOOM_INTERVAL_TICKS = 60;
    /**
     * Pitch in degrees looking down; with at least 0.12 descent per tick, this alone makes a dive
     * qualify.
     */
    private static final float DIVE_MIN_PITCH = 65.0F;
    private static final double DIVE_MIN_DESCENT_SPEED = 0.12D;
    private static final double DIVE_SHIFT_MIN_DESCENT_SPEED = 0.02D;
    /**
     * A dive ends without impact once vertical motion rises to -0.04 or above.
     */
    private static final double DIVE_PULL_OUT_SPEED = -0.04D;
    /**
     * Descent must be at least 1.35 times the horizontal speed when the pitch test fails.
     */
    private static final double DIVE_VERTICAL_DOMINANCE = 1.35D;
    /**
     * Set when a dive starts, so the next dive can start no sooner than 18 ticks after the
     * previous start.
     */
    private static final int DIVE_REENTRY_COOLDOWN_TICKS = 18;
    /**
     * Ticks after a shift-held smash during which touching the ground still releases an impact,
     * even without an active dive.
     */
    private static final int DIVE_LANDING_GRACE_TICKS = 10;

    /**
     * The player's toggle; it does not grant flight by itself, the tick does.
     */
    private static final String ENABLED_TAG = "ImmortalCultivationJindanCreativeFlight";
    /**
     * Set only when this code turned on mayfly, so revocation never removes flight granted by
     * something else.
     */
    private static final String GRANTED_TAG = "ImmortalCultivationJindanCreativeFlightGranted";
    /**
     * Marks that the player left the ground, so landing turns flying off only after a real flight.
     */
    private static final String WAS_AIRBORNE_TAG = "ImmortalCultivationJindanCreativeFlightAirborne";
    private static final String SPEED_TAG = "ImmortalCultivationJindanCreativeFlightSpeed";
    /**
     * Flying speed captured before the first grant and restored on revoke.
     */
    private static final String ORIGINAL_SPEED_TAG = "ImmortalCultivationJindanCreativeFlightOriginalSpeed";
    /**
     * Stops the original speed being reapplied every tick during external flight.
     */
    private static final String EXTERNAL_SPEED_SUSPENDED_TAG =
            "ImmortalCultivationJindanCreativeFlightSpeedSuspended";
    /**
     * Until set, syncControlActive sends its state even if it matches the stored one.
     */
    private static final String CONTROL_SYNC_INITIALIZED_TAG =
            "ImmortalCultivationJindanFlightControlSyncInitialized";
    private static final String CONTROL_ACTIVE_TAG =
            "ImmortalCultivationJindanFlightControlActive";
    private static final String FAST_FLIGHT_DISTANCE_TAG =
            "ImmortalCultivationJindanFastFlightDistance";
    private static final String FAST_FLIGHT_ACTIVE_TAG =
            "ImmortalCultivationJindanFastFlightActive";
    private static final String PERIODIC_FLIGHT_BOOM_TICKS_TAG =
            "ImmortalCultivationJindanMaxSpeedBoomTicks";
    private static final String DIVE_ACTIVE_TAG =
            "ImmortalCultivationJindanFlightDiveActive";
    private static final String DIVE_PEAK_SPEED_TAG =
            "ImmortalCultivationJindanFlightDivePeakSpeed";
    private static final String DIVE_COOLDOWN_TAG =
            "ImmortalCultivationJindanFlightDiveCooldown";
    private static final String DIVE_AGE_TAG =
            "ImmortalCultivationJindanFlightDiveAge";
    private static final String DIVE_LANDING_GRACE_TAG =
            "ImmortalCultivationJindanFlightDiveLandingGrace";
    /**
     * White dust at scale 1.75, alternated with end rod particles in emitWhiteLances.
     */
    private static final DustParticleOptions FLIGHT_WHITE =
            new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), 1.75F);

    private JindanCreativeFlight() {
    }

    /**
     * These accessors expose the same bounds and step that clampSpeed and adjustSpeed use.
     */
    public static float defaultFlyingSpeed() {
        return DEFAULT_FLYING_SPEED;
    }

    public static float minFlyingSpeed() {
        return MIN_FLYING_SPEED;
    }

    public static float maxFlyingSpeed() {
        return MAX_FLYING_SPEED;
    }

    public static float flyingSpeedStep() {
        return FLYING_SPEED_STEP;
    }

    /**
     * Enabling only stores the flag and the next tick grants flight; disabling revokes at once
     * unless an external source currently provides flight.
     */
    public static void setEnabled(ServerPlayer player, boolean enabled) {
        player.getPersistentData().putBoolean(ENABLED_TAG, enabled);
        // Sends inactive now; a later tick sends active again if it keeps flight going.
        syncControlActive(player, false);
        // Riding a ship always revokes, whatever the enabled value.
        if (player.getVehicle() instanceof LingzhouShipEntity) {
            revokeIfOwned(player);
            return;
        }
        if (!enabled && !hasExternalFlight(player)) {
            revokeIfOwned(player);
        }
    }

    /**
     * Same revocation as elsewhere; the next tick grants flight again if the player is not in a
     * ship vehicle and still qualifies.
     */
    public static void suspendForLingzhouHelm(ServerPlayer player) {
        revokeIfOwned(player);
    }

    public static void tick(ServerPlayer player) {
        // The ship check comes first so no other branch can grant flight while riding one.
        if (player.getVehicle() instanceof LingzhouShipEntity) {
            revokeIfOwned(player);
            return;
        }
        // External flight keeps GRANTED but clears all effect state, charges nothing and leaves
        // flight to that source.
        if (hasExternalFlight(player)) {
            resetDiveState(player);
            resetFastFlightState(player);
            resetPeriodicFlightBoom(player);
            suspendSelectedSpeedForExternalFlight(player);
            syncControlActive(player, false);
            return;
        }
        // Cleared once external flight ends, so a later external flight can suspend the speed
        // again.
        player.getPersistentData().remove(EXTERNAL_SPEED_SUSPENDED_TAG);

        // Undead flight costs no qi and has no fast-flight or dive effects; only the chosen speed
        // is applied, and mayfly is left to its own source.
        if (isUndeadFlightAvailable(player)) {
            resetDiveState(player);
            resetFastFlightState(player);
            resetPeriodicFlightBoom(player);
            boolean abilitiesChanged = false;
            syncControlActive(player, true);
            float selectedSpeed = selectedSpeed(player);
            if (Math.abs(player.getAbilities().getFlyingSpeed() - selectedSpeed) > 1.0e-4F) {
                player.getAbilities().setFlyingSpeed(selectedSpeed);
                abilitiesChanged = true;
            }
            if (abilitiesChanged) {
                player.onUpdateAbilities();
            }
            return;
        }

        boolean enabled = player.getPersistentData().getBoolean(ENABLED_TAG);
        // Realm index 3 is the lowest that may use this flight.
        boolean eligible = CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel()) >= 3;
        // Creative and spectator players are excluded; revokeIfOwned never clears their mayfly.
        if (!enabled || !eligible || player.isCreative() || player.isSpectator()) {
            revokeIfOwned(player);
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        float selectedSpeed = selectedSpeed(player);
        // Cost pipeline: layered cost, then the ward adjustment, then the seal adjustment. For
        // example speed 0.20 gives 4 raised layers and a base of 140 before adjustments.
        int layeredQiCost = qiCostPerSecond(selectedSpeed);
        int flightCost = TalismanWardEntity.adjustFlightQiCost(player, layeredQiCost);
        int estimatedCost = SpiritSealSystem.adjustSustainQiCost(player, flightCost);
        // Checked every tick, even on the ground, so a player who cannot afford flight loses it at
        // once.
        if (!ServerEvents.canAffordQiOrBlood(data, estimatedCost)) {
            suspendForNoQi(player);
            return;
        }

        boolean ownsFlight = player.getPersistentData().getBoolean(GRANTED_TAG);
        // Mayfly from another source that this code did not grant is left alone, and this tick
        // shows no control or effects.
        if (!ownsFlight && player.getAbilities().mayfly) {
            resetDiveState(player);
            resetFastFlightState(player);
            resetPeriodicFlightBoom(player);
            syncControlActive(player, false);
            return;
        }

        boolean abilitiesChanged = false;
        // The original speed is recorded before the first override so restoreOriginalSpeed can
        // return to it.
        if (!ownsFlight) {
            player.getPersistentData().putFloat(ORIGINAL_SPEED_TAG, player.getAbilities().getFlyingSpeed());
            player.getAbilities().mayfly = true;
            player.getPersistentData().putBoolean(GRANTED_TAG, true);
            abilitiesChanged = true;
        } else if (!player.getPersistentData().contains(ORIGINAL_SPEED_TAG)) {
            player.getPersistentData().putFloat(ORIGINAL_SPEED_TAG, player.getAbilities().getFlyingSpeed());
        }

        // Puts mayfly back if something cleared it while GRANTED was still set.
        if (!player.getAbilities().mayfly) {
            player.getAbilities().mayfly = true;
            abilitiesChanged = true;
        }
        syncControlActive(player, true);
        if (Math.abs(player.getAbilities().getFlyingSpeed() - selectedSpeed) > 1.0e-4F) {
            player.getAbilities().setFlyingSpeed(selectedSpeed);
            abilitiesChanged = true;
        }
        // Fast flight is computed first because the periodic boom depends on it; dives run only
        // while flying at smash speed.
        boolean fastFlightMode = tickFastFlightMode(player, selectedSpeed);
        tickPeriodicFlightBoom(player, selectedSpeed, fastFlightMode);
        tickDive(player, selectedSpeed, player.getAbilities().flying && isDownwardSmashSpeed(selectedSpeed));

        // Touching ground after an airborne tick turns flying off. Starting flight while standing
        // still does not trigger this, because the airborne flag is removed on every ground tick.
        if (player.onGround()) {
            if (player.getPersistentData().getBoolean(WAS_AIRBORNE_TAG) && player.getAbilities().flying) {
                player.getAbilities().flying = false;
                abilitiesChanged = true;
            }
            player.getPersistentData().remove(WAS_AIRBORNE_TAG);
        } else {
            player.getPersistentData().putBoolean(WAS_AIRBORNE_TAG, true);
        }

        // Charged once every 20 ticks of the player's tick count while flying, so the first charge
        // can come sooner than one second after takeoff.
        if (player.getAbilities().flying && player.tickCount % 20 == 0) {
            // The full flightCost is spent here, while the affordability check above used the
            // seal-adjusted estimate.
            if (!ServerEvents.spendSustainedQiOrBlood(player, data, flightCost)) {
                suspendForNoQi(player);
                return;
            }
            // Synced after spending so the client sees the new qi or blood.
            ServerEvents.syncPlayerData(player);
        }

        // Ability changes are batched into one update; the revoke paths send their own update.
        if (abilitiesChanged) {
            player.onUpdateAbilities();
        }
    }

    /**
     * Only the enable flag and clamped speed are carried over; grant, original speed and dive
     * state are not, so the new player starts ungranted and the tick grants flight again.
     */
    public static void copyPersistentData(Player original, Player copy) {
        if (original.getPersistentData().getBoolean(ENABLED_TAG)) {
            copy.getPersistentData().putBoolean(ENABLED_TAG, true);
        }
        if (original.getPersistentData().contains(SPEED_TAG)) {
            copy.getPersistentData().putFloat(
                    SPEED_TAG,
                    clampSpeed(original.getPersistentData().getFloat(SPEED_TAG))
            );
        }
    }

    /**
     * Works only while flying under this code's own grant or undead flight, and never in creative,
     * spectator, external flight or a ship.
     */
    public static void adjustSpeed(ServerPlayer player, int requestedSteps) {
        int realmIndex = CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        boolean undeadFlight = isUndeadFlightAvailable(player);
        boolean jindanFlight = player.getPersistentData().getBoolean(ENABLED_TAG)
                && player.getPersistentData().getBoolean(GRANTED_TAG) && realmIndex >= 3;
        if (requestedSteps == 0 || (!jindanFlight && !undeadFlight)
                || !player.getAbilities().flying || player.isCreative() || player.isSpectator()
                || hasExternalFlight(player) || player.getVehicle() instanceof LingzhouShipEntity) {
            return;
        }

        // Example: current speed 0.10 with a request of 3 gives 0.175; at 1.0 a request of +2
        // clamps back to 1.0 and nothing changes.
        int steps = Mth.clamp(requestedSteps, -MAX_SCROLL_STEPS_PER_PACKET, MAX_SCROLL_STEPS_PER_PACKET);
        float currentSpeed = selectedSpeed(player);
        float nextSpeed = clampSpeed(currentSpeed + steps * FLYING_SPEED_STEP);
        int changedLayers = 0;
        if (Math.abs(nextSpeed - currentSpeed) > 1.0e-4F) {
            // Rounding absorbs float error, and clamping can shrink the step: 0.975 with +4
            // becomes 1.0, one layer.
            changedLayers = Math.round((nextSpeed - currentSpeed) / FLYING_SPEED_STEP);
            player.getPersistentData().putFloat(SPEED_TAG, nextSpeed);
            player.getAbilities().setFlyingSpeed(nextSpeed);
            player.onUpdateAbilities();
            // The sync payload and burst are only for this code's flight, not undead flight.
            if (jindanFlight && !undeadFlight) {
                ModPayloads.syncJindanFlightSpeed(player, nextSpeed, changedLayers);
                // Only speed increases produce a burst; decreases are silent.
                if (changedLayers > 0) {
                    emitSpeedLayerBurst(player, changedLayers, nextSpeed);
                }
            }
        }

        // The message appears even when the speed did not change. Its cost comes from
        // qiCostPerSecond without ward or seal adjustments.
        String multiplier = String.format(Locale.ROOT, "%.1f", nextSpeed / VANILLA_FLYING_SPEED);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.jindan_flight_speed",
                multiplier,
                qiCostPerSecond(nextSpeed)
        ), true);
    }

    private static int qiCostPerSecond(float selectedSpeed) {
        // Speeds at or below the default count as zero raised layers and cost the base 100.
        int raisedLayers = Math.max(0, Math.round((selectedSpeed - DEFAULT_FLYING_SPEED) / FLYING_SPEED_STEP));
        // Ceiling keeps float error from dropping a unit: 0.20 gives 100 × 1.4, which can land
        // just under 140, and becomes 140; 1.0 gives 36 layers and 460.
        return Mth.ceil(QI_PER_SECOND * (1.0D + raisedLayers * QI_COST_PER_RAISED_LAYER));
    }

    /**
     * Sums movement length over consecutive qualifying ticks; any tick that is grounded, not
     * flying, too slow or climbing clears the sum. At 0.5 blocks per tick, the mode switches on
     * after 20 ticks.
     */
    private static boolean tickFastFlightMode(ServerPlayer player, float selectedSpeed) {
        CompoundTag persistentData = player.getPersistentData();
        boolean wasActive = persistentData.getBoolean(FAST_FLIGHT_ACTIVE_TAG);
        Vec3 movement = player.getDeltaMovement();
        boolean qualifying = player.getAbilities().flying && !player.onGround()
                && isFastFlightMovement(movement);
        if (!qualifying) {
            resetFastFlightState(player);
            return false;
        }

        double travelled = persistentData.getDouble(FAST_FLIGHT_DISTANCE_TAG) + movement.length();
        persistentData.putDouble(FAST_FLIGHT_DISTANCE_TAG, travelled);
        // The tolerance keeps float sums that land just under 10.0 from delaying entry by a tick.
        if (travelled + 1.0e-4D < FAST_FLIGHT_ENTRY_DISTANCE) {
            persistentData.remove(FAST_FLIGHT_ACTIVE_TAG);
            return false;
        }

        persistentData.putBoolean(FAST_FLIGHT_ACTIVE_TAG, true);
        // A burst marks entry once, except when entering at smash speed during a straight-down
        // dive, which has its own effects.
        if (!wasActive && (!isDownwardSmashSpeed(selectedSpeed)
                || !isStraightDownDive(player, movement))) {
            emitSpeedLayerBurst(player, 1, selectedSpeed);
        }
        return true;
    }

    private static void tickPeriodicFlightBoom(
            ServerPlayer player,
            float selectedSpeed,
            boolean fastFlightMode) {
        CompoundTag persistentData = player.getPersistentData();
        // Booms need both fast flight mode and smash speed; losing either resets the counter.
        if (!fastFlightMode || !isDownwardSmashSpeed(selectedSpeed)) {
            resetPeriodicFlightBoom(player);
            return;
        }
        int boomTicks = persistentData.getInt(PERIODIC_FLIGHT_BOOM_TICKS_TAG) + 1;
        // Fires on the 60th consecutive tick, then counts from zero again: one boom every three
        // seconds.
        if (boomTicks >= PERIODIC_FLIGHT_BOOM_INTERVAL_TICKS) {
            emitPeriodicFlightBoom(player, selectedSpeed);
            boomTicks = 0;
        }
        persistentData.putInt(PERIODIC_FLIGHT_BOOM_TICKS_TAG, boomTicks);
    }

    private static void tickDive(
            ServerPlayer player,
            float selectedSpeed,
            boolean downwardSmashEnabled) {
        CompoundTag persistentData = player.getPersistentData();
        // Cooldown is read before the decrement, so start checks below see this tick's value.
        int cooldown = persistentData.getInt(DIVE_COOLDOWN_TAG);
        if (cooldown > 0) {
            persistentData.putInt(DIVE_COOLDOWN_TAG, cooldown - 1);
        } else {
            persistentData.remove(DIVE_COOLDOWN_TAG);
        }

        boolean active = persistentData.getBoolean(DIVE_ACTIVE_TAG);
        Vec3 movement = player.getDeltaMovement();
        // Holding shift in the air at smash speed refreshes the landing grace every tick.
        boolean shiftSmash = downwardSmashEnabled && player.isShiftKeyDown() && !player.onGround();
        if (shiftSmash) {
            persistentData.putInt(DIVE_LANDING_GRACE_TAG, DIVE_LANDING_GRACE_TICKS);
        } else {
            int landingGrace = persistentData.getInt(DIVE_LANDING_GRACE_TAG);
            // The grace counts down and is removed when it reaches 1.
            if (landingGrace > 1) {
                persistentData.putInt(DIVE_LANDING_GRACE_TAG, landingGrace - 1);
            } else {
                persistentData.remove(DIVE_LANDING_GRACE_TAG);
            }
        }
        int landingGrace = persistentData.getInt(DIVE_LANDING_GRACE_TAG);
        // The impact path is taken only when the dive is active or grace remains, and the player
        // is on ground or near it. Every other tick goes to the dive-tracking branch.
        if ((!active && landingGrace <= 0) || (!player.onGround() && !isDiveImpactImminent(player, movement))) {
            // Grounded with no active dive and no grace: nothing to release.
            if (player.onGround()) {
                clearDiveState(player, false);
                persistentData.remove(DIVE_LANDING_GRACE_TAG);
                return;
            }
            if (!downwardSmashEnabled) {
                clearDiveState(player, false);
                return;
            }
            // Each active tick records the peak descent and age for the trail.
            if (active) {
                // Leveling off ends the dive with no impact; the cooldown keeps running.
                if (movement.y >= DIVE_PULL_OUT_SPEED) {
                    clearDiveState(player, false);
                    return;
                }
                float descentSpeed = (float) -movement.y;
                float peakSpeed = Math.max(persistentData.getFloat(DIVE_PEAK_SPEED_TAG), descentSpeed);
                persistentData.putFloat(DIVE_PEAK_SPEED_TAG, peakSpeed);
                int diveAge = persistentData.getInt(DIVE_AGE_TAG) + 1;
                persistentData.putInt(DIVE_AGE_TAG, diveAge);
                emitDiveTrail(player, diveIntensity(peakSpeed, selectedSpeed), diveAge);
                return;
            }
            // A new dive needs the cooldown expired and a straight-down dive; it emits the start
            // ring and trail and tells the client the dive began.
            if (cooldown <= 0 && isStraightDownDive(player, movement)) {
                float descentSpeed = (float) -movement.y;
                float intensity = diveIntensity(descentSpeed, selectedSpeed);
                persistentData.putBoolean(DIVE_ACTIVE_TAG, true);
                persistentData.putFloat(DIVE_PEAK_SPEED_TAG, descentSpeed);
                persistentData.putInt(DIVE_COOLDOWN_TAG, DIVE_REENTRY_COOLDOWN_TICKS);
                persistentData.putInt(DIVE_AGE_TAG, 0);
                emitDiveStart(player, intensity);
                emitDiveTrail(player, intensity, 0);
                ModPayloads.syncJindanFlightDive(player, false, intensity);
            }
            return;
        }

        // Landing or about to hit the ground while diving: release the impact.
        float peakSpeed = Math.max(
                persistentData.getFloat(DIVE_PEAK_SPEED_TAG),
                (float) Math.max(0.0D, -movement.y)
        );
        // Intensity uses the larger of the recorded peak and the current descent. Clearing without
        // the cooldown keeps the re-entry delay.
        emitDiveImpact(player, diveIntensity(peakSpeed, selectedSpeed));
        clearDiveState(player, false);
        persistentData.remove(DIVE_LANDING_GRACE_TAG);
    }

    /**
     * Shift with any descent of 0.02 or more counts as a dive regardless of pitch. Otherwise
     * descent of at least 0.12 is needed, plus a pitch of 65 or more or vertical dominance.
     * Example: y = -0.3 with horizontal 0.2 passes, since 0.3 ≥ 0.27.
     */
    private static boolean isStraightDownDive(ServerPlayer player, Vec3 movement) {
        if (player.isShiftKeyDown() && movement.y <= -DIVE_SHIFT_MIN_DESCENT_SPEED) {
            return true;
        }
        if (movement.y > -DIVE_MIN_DESCENT_SPEED) {
            return false;
        }
        double horizontalSpeed = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
        return player.getXRot() >= DIVE_MIN_PITCH
                || -movement.y >= horizontalSpeed * DIVE_VERTICAL_DOMINANCE;
    }

    /**
     * Looks below the bounding box by the descent plus 0.30, clamped to 0.30..1.50. At y = -0.8 it
     * checks 1.1 blocks, at y = -2.0 it checks 1.5. Rising faster than 0.01 is never imminent.
     */
    private static boolean isDiveImpactImminent(ServerPlayer player, Vec3 movement) {
        if (player.onGround()) {
            return true;
        }
        if (movement.y > 0.01D) {
            return false;
        }
        double lookAhead = Mth.clamp(Math.max(0.0D, -movement.y) + 0.30D, 0.30D, 1.50D);
        return !player.serverLevel().noCollision(player, player.getBoundingBox()
                .move(0.0D, -lookAhead, 0.0D));
    }

    /**
     * Combines the descent beyond 0.12 and the chosen speed's place in its range. Example: descent
     * 0.5 at speed 0.75 gives 0.85 + 0.285 + 0.26 ≈ 1.40; the result stays within 0.85..2.0.
     */
    private static float diveIntensity(float descentSpeed, float selectedSpeed) {
        float speedProgress = Mth.clamp(
                (selectedSpeed - MIN_FLYING_SPEED) / (MAX_FLYING_SPEED - MIN_FLYING_SPEED),
                0.0F,
                1.0F
        );
        return Mth.clamp(0.85F
                + Math.max(0.0F, descentSpeed - (float) DIVE_MIN_DESCENT_SPEED) * 0.75F
                + speedProgress * 0.35F, 0.85F, 2.00F);
    }

    private static void emitDiveStart(ServerPlayer player, float intensity) {
        // The ring is placed 0.72 behind the player along the movement, with straight down used
        // when the player is nearly still.
        Vec3 center = player.position().add(0.0D, player.getBbHeight() * 0.52D, 0.0D);
        Vec3 movement = player.getDeltaMovement();
        Vec3 direction = movement.lengthSqr() > 1.0e-3D
                ? movement.normalize()
                : new Vec3(0.0D, -1.0D, 0.0D);
        Vec3 ringCenter = center.subtract(direction.scale(0.72D));
        emitSonicShockwave(player, ringCenter, direction, intensity);
        playSonicFlightBoom(player, 1.15F * intensity, 0.76F, false);
    }

    /**
     * Emits no ring when nearly still. Rings appear at ages 5 and 14 of each 18-tick cycle, so the
     * age-0 call at dive start adds none.
     */
    private static void emitDiveTrail(ServerPlayer player, float intensity, int diveAge) {
        Vec3 movement = player.getDeltaMovement();
        if (movement.lengthSqr() < 1.0e-3D) {
            return;
        }
        Vec3 direction = movement.normalize();
        Vec3 origin = player.position().add(0.0D, player.getBbHeight() * 0.48D, 0.0D);
        int pulse = Math.floorMod(diveAge, 18);
        if (pulse == 5 || pulse == 14) {
            Vec3 ringCenter = origin.subtract(direction.scale(0.82D));
            emitSonicShockwave(player, ringCenter, direction, intensity * 0.78F);
        }
    }

    private static void emitDiveImpact(ServerPlayer player, float intensity) {
        // The smash ring sits just above the ground point below the player, and the client is told
        // the dive ended with an impact.
        Vec3 impact = diveImpactPoint(player);
        emitSmashShockwave(player, impact.add(0.0D, 0.10D, 0.0D), intensity);
        playSonicFlightBoom(player, 1.45F * intensity, 0.60F, true);
        ModPayloads.syncJindanFlightDive(player, true, intensity);
    }

    /**
     * Casts 4 blocks down from just above the feet against collision shapes, ignoring fluids; on a
     * miss it uses the player's own position.
     */
    private static Vec3 diveImpactPoint(ServerPlayer player) {
        Vec3 start = new Vec3(player.getX(), player.getBoundingBox().minY + 0.2D, player.getZ());
        Vec3 end = start.add(0.0D, -4.0D, 0.0D);
        BlockHitResult hit = player.serverLevel().clip(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player
        ));
        if (hit.getType() != HitResult.Type.MISS) {
            return hit.getLocation().add(0.0D, 0.06D, 0.0D);
        }
        return player.position().add(0.0D, 0.08D, 0.0D);
    }

    private static void emitSonicShockwave(
            ServerPlayer player,
            Vec3 center,
            Vec3 direction,
            float intensity) {
        // With a count of 0, sendParticles treats the offsets as one velocity times the speed, so
        // direction and clamped intensity travel packed as normal × intensity.
        Vec3 normal = direction.lengthSqr() > 1.0e-3D
                ? direction.normalize()
                : new Vec3(0.0D, 0.0D, 1.0D);
        // Example: intensity 3.0 is sent as 2.25; 0.5 as 0.75.
        float encodedIntensity = Mth.clamp(intensity, 0.75F, 2.25F);
        player.serverLevel().sendParticles(
                ModParticles.JINDAN_SONIC_RING.get(),
                center.x,
                center.y,
                center.z,
                0,
                normal.x * encodedIntensity,
                normal.y * encodedIntensity,
                normal.z * encodedIntensity,
                1.0D
        );
    }

    private static void emitSmashShockwave(ServerPlayer player, Vec3 center, float intensity) {
        // The intensity travels in the x offset alone, with y and z zero.
        player.serverLevel().sendParticles(
                ModParticles.JINDAN_SMASH_RING.get(),
                center.x,
                center.y,
                center.z,
                0,
                Mth.clamp(intensity, 0.75F, 2.25F),
                0.0D,
                0.0D,
                1.0D
        );
    }

    /**
     * Places points evenly around a circle in the plane perpendicular to the direction; each dust
     * particle moves outward along its radial at outwardSpeed.
     */
    private static void emitFlightRing(
            ServerPlayer player,
            Vec3 center,
            Vec3 direction,
            int points,
            double radius,
            double outwardSpeed,
            DustParticleOptions color,
            boolean addEndRodGlow) {
        Vec3 normal = direction.lengthSqr() > 1.0e-3D
                ? direction.normalize()
                : new Vec3(0.0D, -1.0D, 0.0D);
        Vec3 side = perpendicularTo(normal);
        // Side and localUp, with the normal, form an orthogonal frame, so the circle stays true
        // whatever the direction.
        Vec3 localUp = side.cross(normal).normalize();
        for (int point = 0; point < points; point++) {
            double angle = Math.PI * 2.0D * point / points;
            Vec3 radial = side.scale(Math.cos(angle)).add(localUp.scale(Math.sin(angle)));
            Vec3 ringPoint = center.add(radial.scale(radius));
            player.serverLevel().sendParticles(
                    color,
                    ringPoint.x,
                    ringPoint.y,
                    ringPoint.z,
                    0,
                    radial.x,
                    radial.y,
                    radial.z,
                    outwardSpeed
            );
            // Every third point adds an end rod glow at 72% of the outward speed.
            if (addEndRodGlow && point % 3 == 0) {
                player.serverLevel().sendParticles(
                        ParticleTypes.END_ROD,
                        ringPoint.x,
                        ringPoint.y,
                        ringPoint.z,
                        0,
                        radial.x,
                        radial.y,
                        radial.z,
                        outwardSpeed * 0.72D
                );
            }
        }
    }

    /**
     * Draws parallel streaks trailing behind the origin, each made of six particles running from
     * 0.28 to 0.28 plus length behind it.
     */
    private static void emitWhiteLances(
            ServerPlayer player,
            Vec3 origin,
            Vec3 direction,
            int lanceCount,
            double length) {
        Vec3 normal = direction.lengthSqr() > 1.0e-3D
                ? direction.normalize()
                : new Vec3(0.0D, -1.0D, 0.0D);
        Vec3 side = perpendicularTo(normal);
        Vec3 localUp = side.cross(normal).normalize();
        int segments = 6;
        for (int lance = 0; lance < lanceCount; lance++) {
            // Centers the lances on the origin: with 3 lances the offsets are -1, 0 and 1, spaced
            // 0.13 apart sideways.
            double centered = lance - (lanceCount - 1) * 0.5D;
            // A sine of the index adds up to 0.16 of vertical jitter so the lances do not sit in
            // one flat line.
            Vec3 offset = side.scale(centered * 0.13D).add(localUp.scale(Math.sin(lance * 2.17D) * 0.16D));
            for (int segment = 0; segment < segments; segment++) {
                double distance = 0.28D + length * segment / (segments - 1.0D);
                Vec3 point = origin.subtract(normal.scale(distance)).add(offset);
                player.serverLevel().sendParticles(
                        segment % 3 == 0 ? ParticleTypes.END_ROD : FLIGHT_WHITE,
                        point.x,
                        point.y,
                        point.z,
                        1,
                        0.012D,
                        0.012D,
                        0.012D,
                        0.003D
                );
            }
        }
    }

    private static Vec3 perpendicularTo(Vec3 direction) {
        // Near-vertical directions switch the reference axis, since crossing with an almost
        // parallel vector would give a near-zero result.
        Vec3 reference = Math.abs(direction.y) > 0.9D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(0.0D, 1.0D, 0.0D);
        return direction.cross(reference).normalize();
    }

    /**
     * Layers three sounds at the player's block. The base pitch is clamped to 0.5..1.8; the wind
     * burst plays slightly higher, and the thunder is louder and deeper when impact is true.
     */
    private static void playSonicFlightBoom(
            ServerPlayer player,
            float volume,
            float pitch,
            boolean impact) {
        ServerLevel level = player.serverLevel();
        float clampedPitch = Mth.clamp(pitch, 0.50F, 1.80F);
        // A null source player means the sound is sent to every nearby player, the flyer included.
        level.playSound(
                null,
                player.blockPosition(),
                SoundEvents.WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS,
                volume * 0.82F,
                Mth.clamp(clampedPitch + 0.20F, 0.50F, 2.00F)
        );
        level.playSound(
                null,
                player.blockPosition(),
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS,
                volume,
                clampedPitch
        );
        level.playSound(
                null,
                player.blockPosition(),
                SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS,
                volume * (impact ? 1.05F : 0.72F),
                Mth.clamp(clampedPitch * (impact ? 0.86F : 1.18F), 0.50F, 2.00F)
        );
    }

    /**
     * The cooldown survives unless asked, so ending a dive does not allow an instant restart.
     */
    private static void clearDiveState(ServerPlayer player, boolean clearCooldown) {
        player.getPersistentData().remove(DIVE_ACTIVE_TAG);
        player.getPersistentData().remove(DIVE_PEAK_SPEED_TAG);
        player.getPersistentData().remove(DIVE_AGE_TAG);
        if (clearCooldown) {
            player.getPersistentData().remove(DIVE_COOLDOWN_TAG);
        }
    }

    /**
     * Full reset, cooldown and landing grace included, used when flight switches source or is
     * revoked.
     */
    private static void resetDiveState(ServerPlayer player) {
        clearDiveState(player, true);
        player.getPersistentData().remove(DIVE_LANDING_GRACE_TAG);
    }

    private static void resetFastFlightState(ServerPlayer player) {
        player.getPersistentData().remove(FAST_FLIGHT_DISTANCE_TAG);
        player.getPersistentData().remove(FAST_FLIGHT_ACTIVE_TAG);
    }

    private static void resetPeriodicFlightBoom(ServerPlayer player) {
        player.getPersistentData().remove(PERIODIC_FLIGHT_BOOM_TICKS_TAG);
    }

    /**
     * Maps speed 0.75..1.0 onto strength 1.30..1.65, volume 1.26..1.42 and a falling pitch
     * 0.82..0.72. Example: speed 0.875 gives progress 0.5 and strength about 1.475.
     */
    private static void emitPeriodicFlightBoom(ServerPlayer player, float selectedSpeed) {
        Vec3 direction = player.getDeltaMovement().lengthSqr() > 1.0e-3D
                ? player.getDeltaMovement().normalize()
                : player.getLookAngle();
        Vec3 center = player.position().add(0.0D, player.getBbHeight() * 0.52D, 0.0D);
        // The ring sits 1.25 behind along the movement, or along the look direction when nearly
        // still.
        Vec3 ringCenter = center.subtract(direction.scale(1.25D));
        float speedProgress = Mth.clamp(
                (selectedSpeed - DOWNWARD_SMASH_SPEED) / (MAX_FLYING_SPEED - DOWNWARD_SMASH_SPEED),
                0.0F,
                1.0F
        );
        float strength = Mth.lerp(speedProgress, 1.30F, 1.65F);
        emitSonicShockwave(player, ringCenter, direction, strength);
        playSonicFlightBoom(
                player,
                Mth.lerp(speedProgress, 1.26F, 1.42F),
                Mth.lerp(speedProgress, 0.82F, 0.72F),
                false
        );
    }

    private static void emitSpeedLayerBurst(
            ServerPlayer player,
            int increasedLayers,
            float selectedSpeed) {
        Vec3 center = player.position().add(0.0D, player.getBbHeight() * 0.52D, 0.0D);
        float speedProgress = Mth.clamp(
                (selectedSpeed - MIN_FLYING_SPEED) / (MAX_FLYING_SPEED - MIN_FLYING_SPEED),
                0.0F,
                1.0F
        );
        // Example: one layer at speed 0.5 gives progress about 0.487 and strength about 1.14,
        // volume about 1.22 and pitch about 0.89.
        float strength = Mth.clamp(0.85F + increasedLayers * 0.12F + speedProgress * 0.35F, 0.90F, 1.80F);
        Vec3 direction = player.getDeltaMovement().lengthSqr() > 1.0e-3D
                ? player.getDeltaMovement().normalize()
                : player.getLookAngle();
        Vec3 ringCenter = center.subtract(direction.scale(0.72D));
        emitSonicShockwave(player, ringCenter, direction, strength);
        float boomPitch = Mth.lerp(speedProgress, 1.05F, 0.72F);
        playSonicFlightBoom(player, 0.90F + strength * 0.28F, boomPitch, false);
    }

    /**
     * Forces the next syncControlActive call to send, even if the state matches the stored one.
     */
    public static void resetControlSync(ServerPlayer player) {
        player.getPersistentData().remove(CONTROL_SYNC_INITIALIZED_TAG);
    }

    /**
     * Counts flight from any source: flying sword, either flight effect, undead flight or this
     * code's own grant. Ship riders, creative and spectator players never count.
     */
    public static boolean isCultivationFlightActive(ServerPlayer player) {
        if (player == null || player.isCreative() || player.isSpectator()) {
            return false;
        }
        if (player.getVehicle() instanceof LingzhouShipEntity) {
            return false;
        }
        return player.getVehicle() instanceof FlyingSwordEntity
                || player.hasEffect(ModEffects.YUFENG_JUE)
                || player.hasEffect(ModEffects.FROST_FLIGHT)
                || (isUndeadFlightAvailable(player) && player.getAbilities().flying)
                || (player.getPersistentData().getBoolean(ENABLED_TAG)
                && player.getPersistentData().getBoolean(GRANTED_TAG)
                && player.getAbilities().flying);
    }

    public static double fastFlightEntryDistance() {
        return FAST_FLIGHT_ENTRY_DISTANCE;
    }

    /**
     * The tolerance lets a speed built from float steps that ends just under 0.5 still count.
     */
    public static boolean isFastFlightSpeed(float speed) {
        return speed + 1.0e-4F >= FLIGHT_MODE_SPEED;
    }

    public static boolean isFastFlightMovement(Vec3 movement) {
        // Null movement never counts; otherwise it must be at least 0.25 per tick and not climbing
        // faster than 0.04.
        return movement != null
                && movement.lengthSqr() >= FAST_FLIGHT_MIN_MOVEMENT_SQR
                && movement.y <= FAST_FLIGHT_MAX_ASCENT_SPEED;
    }

    public static boolean isDownwardSmashSpeed(float speed) {
        return speed + 1.0e-4F >= DOWNWARD_SMASH_SPEED;
    }

    /**
     * Effect state is cleared and inactive control is sent every time. Abilities are undone only
     * when this code granted flight and no external source is active, so external flight keeps
     * GRANTED for a later revoke.
     */
    private static void revokeIfOwned(ServerPlayer player) {
        resetDiveState(player);
        resetFastFlightState(player);
        resetPeriodicFlightBoom(player);
        syncControlActive(player, false);
        player.getPersistentData().remove(WAS_AIRBORNE_TAG);
        if (!player.getPersistentData().getBoolean(GRANTED_TAG) || hasExternalFlight(player)) {
            return;
        }
        player.getPersistentData().remove(GRANTED_TAG);
        player.getPersistentData().remove(EXTERNAL_SPEED_SUSPENDED_TAG);
        // Restores the flying speed before mayfly is cleared; creative and spectator players keep
        // mayfly and flying.
        restoreOriginalSpeed(player);
        if (!player.isCreative() && !player.isSpectator() && !hasExternalFlight(player)) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
        }
        player.onUpdateAbilities();
    }

    private static void suspendForNoQi(ServerPlayer player) {
        revokeIfOwned(player);
    }

    /**
     * With no stored choice the default 0.10 applies; stored values are clamped.
     */
    private static float selectedSpeed(ServerPlayer player) {
        if (!player.getPersistentData().contains(SPEED_TAG)) {
            return DEFAULT_FLYING_SPEED;
        }
        return clampSpeed(player.getPersistentData().getFloat(SPEED_TAG));
    }

    private static float clampSpeed(float speed) {
        // NaN or infinite values from NBT fall back to the default instead of being clamped.
        if (!Float.isFinite(speed)) {
            return DEFAULT_FLYING_SPEED;
        }
        return Mth.clamp(speed, MIN_FLYING_SPEED, MAX_FLYING_SPEED);
    }

    private static void restoreOriginalSpeed(ServerPlayer player) {
        float originalSpeed = originalSpeed(player);
        // The tag is removed so the next grant records a fresh original speed.
        player.getPersistentData().remove(ORIGINAL_SPEED_TAG);
        player.getAbilities().setFlyingSpeed(Float.isFinite(originalSpeed)
                ? originalSpeed : DEFAULT_FLYING_SPEED);
    }

    private static void suspendSelectedSpeedForExternalFlight(ServerPlayer player) {
        // Acts only when flight is granted, the player has the YUFENG_JUE effect without riding a
        // flying sword, and no suspension is already recorded. The tick applies the chosen speed
        // again once external flight ends.
        if (!player.getPersistentData().getBoolean(GRANTED_TAG)
                || player.getVehicle() instanceof FlyingSwordEntity
                || !player.hasEffect(com.example.immortal_cultivation_mod.effect.ModEffects.YUFENG_JUE)
                || player.getPersistentData().getBoolean(EXTERNAL_SPEED_SUSPENDED_TAG)) {
            return;
        }
        player.getPersistentData().putBoolean(EXTERNAL_SPEED_SUSPENDED_TAG, true);
        float originalSpeed = originalSpeed(player);
        if (Math.abs(player.getAbilities().getFlyingSpeed() - originalSpeed) > 1.0e-4F) {
            player.getAbilities().setFlyingSpeed(originalSpeed);
            player.onUpdateAbilities();
        }
    }

    private static float originalSpeed(ServerPlayer player) {
        // Missing or non-finite stored values fall back to the default speed.
        float originalSpeed = player.getPersistentData().contains(ORIGINAL_SPEED_TAG)
                ? player.getPersistentData().getFloat(ORIGINAL_SPEED_TAG)
                : DEFAULT_FLYING_SPEED;
        return Float.isFinite(originalSpeed) ? originalSpeed : DEFAULT_FLYING_SPEED;
    }

    private static void syncControlActive(ServerPlayer player, boolean active) {
        boolean initialized = player.getPersistentData().getBoolean(CONTROL_SYNC_INITIALIZED_TAG);
        boolean previous = player.getPersistentData().getBoolean(CONTROL_ACTIVE_TAG);
        // Sends only on change, or on the first call after a reset, to avoid a packet every tick.
        if (initialized && previous == active) {
            return;
        }
        player.getPersistentData().putBoolean(CONTROL_SYNC_INITIALIZED_TAG, true);
        player.getPersistentData().putBoolean(CONTROL_ACTIVE_TAG, active);
        com.example.immortal_cultivation_mod.network.ModPayloads.syncJindanFlightControlState(player, active);
    }

    private static boolean hasExternalFlight(ServerPlayer player) {
        // Only this effect or a flying sword vehicle counts here; tick, setEnabled and
        // revokeIfOwned defer to these sources.
        return player.hasEffect(com.example.immortal_cultivation_mod.effect.ModEffects.YUFENG_JUE)
                || player.getVehicle() instanceof com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
    }

    private static boolean isUndeadFlightAvailable(ServerPlayer player) {
        // Requires mayfly from some other source, undead powers and at least the given rank;
        // creative and spectator players never qualify.
        return player != null
                && !player.isCreative()
                && !player.isSpectator()
                && player.getAbilities().mayfly
                && UndeadControl.hasUndeadPowers(player)
                && UndeadControl.isAtLeastRank(player, "\u98de\u50f5");
    }
}
