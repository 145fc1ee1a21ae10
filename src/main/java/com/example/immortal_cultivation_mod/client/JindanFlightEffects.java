/*
 * Drives the client camera feedback for Golden Core flight from shared static state. Each client
 * tick reads the local player's movement and the values pushed in through setControlActive,
 * updateSpeed and triggerDive, then derives a FOV boost, dive state and burst timers. The FOV and
 * camera-angle events read those results. Mouse-wheel input during this flight is consumed and
 * sent to the server as speed steps. The tick also eases a fast-flight pose blend that renderers
 * read through fastFlightPoseProgress, and all state is cleared whenever there is no local player.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.config.ModClientConfig;
import com.example.immortal_cultivation_mod.network.CultivationFlightPayloads;
import com.example.immortal_cultivation_mod.spell.JindanCreativeFlight;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side feedback for Jindan flight.
 */
public final class JindanFlightEffects {
    private static final String SPEED_EFFECT_NAME = "jindan_speed";
    private static final double FOV_PER_SPEED_LAYER = 0.20;
    private static final double MAX_PERSISTENT_FOV_BOOST = 8.0;
    private static final double MAX_FLIGHT_FOV = 115.0;
    private static final int SPEED_BURST_DURATION_TICKS = 8;
    private static final int DIVE_START_DURATION_TICKS = 8;
    private static final int DIVE_IMPACT_DURATION_TICKS = 9;
    private static final float DIVE_MIN_PITCH = 65.0f;
    private static final double DIVE_MIN_DESCENT_SPEED = 0.02;
    private static final double DIVE_VERTICAL_DOMINANCE = 1.35;
    private static final float FAST_FLIGHT_POSE_ENTER_STEP = 0.125f;
    private static final float FAST_FLIGHT_POSE_EXIT_STEP = 1.0f / 6.0f;

    /**
     * Guards against adding the listeners twice, which would run every tick and camera
     * adjustment twice over.
     */
    private static boolean registered;
    /**
     * Set only through setControlActive, and required by every effect path alongside ClientData's
     * own flag.
     */
    private static boolean controlActive;
    private static double speedScrollAccumulator;
    private static boolean fastFlightMode;
    /**
     * Blocks travelled in consecutive qualifying fast-flight ticks; fast-flight mode starts once
     * this reaches the entry distance.
     */
    private static double fastFlightDistance;
    /**
     * Blend from the previous tick, kept so renderers can interpolate between ticks with the
     * partial tick.
     */
    private static float previousFastFlightPoseBlend;
    private static float fastFlightPoseBlend;
    private static boolean diving;
    /**
     * NaN until the server reports a speed; while NaN the tick falls back to the player's ability
     * flying speed.
     */
    private static float selectedSpeed = Float.NaN;
    private static double currentFovBoost;
    private static float currentWarpStrength;
    /**
     * Burst counters count down once per tick, and the envelopes derive elapsed time from them.
     */
    private static int speedBurstTicks;
    private static int speedBurstLayers;
    private static int diveBurstTicks;
    private static int diveBurstDuration;
    private static boolean diveImpact;
    private static float diveIntensity = 1.0f;

    private JindanFlightEffects() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(JindanFlightEffects::onClientTick);
        NeoForge.EVENT_BUS.addListener(JindanFlightEffects::onComputeFov);
        NeoForge.EVENT_BUS.addListener(JindanFlightEffects::onCameraAngles);
        NeoForge.EVENT_BUS.addListener(JindanFlightEffects::onMouseScrolling);
    }

    /**
     * With the wheel setting on, turning the wheel in Golden Core flight asks the server for a
     * faster or slower flight instead of moving the hotbar, as the ship's helm does for its speed.
     */
    private static void onMouseScrolling(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Any failed condition also empties the accumulator, so a leftover fraction cannot carry
        // into a later flight.
        if (!ModClientConfig.enableJindanFlightMouseWheel() || !controlActive
                || !ClientData.jindanFlightControlActive() || minecraft.player == null
                || !minecraft.player.getAbilities().flying || minecraft.getConnection() == null
                || minecraft.screen != null || event.getScrollDeltaY() == 0.0) {
            speedScrollAccumulator = 0.0;
            return;
        }
        // Cancelling stops the normal hotbar scroll while the wheel steers speed.
        event.setCanceled(true);
        // Fractions of a step wait in the accumulator, so small trackpad deltas add up.
        speedScrollAccumulator += event.getScrollDeltaY();
        // The cast truncates toward zero, so three deltas of 0.4 give 1.2, send one step and keep
        // about 0.2; a total of -1.5 sends -1 and keeps -0.5.
        int steps = (int) speedScrollAccumulator;
        if (steps != 0) {
            speedScrollAccumulator -= steps;
            PacketDistributor.sendToServer(new CultivationFlightPayloads.AdjustJindanFlightSpeed(steps));
        }
    }

    /**
     * Deactivating clears transient effects but leaves the pose blend, so the pose eases out over
     * later ticks.
     */
    public static void setControlActive(boolean active) {
        controlActive = active;
        if (!active) {
            releasePostEffect(Minecraft.getInstance());
            resetTransientState();
        }
    }

    /**
     * A non-finite speed keeps the previous selection. Only a positive layer change starts a
     * burst, capped at 8 layers, so 12 becomes 8.
     */
    public static void updateSpeed(float speed, int changedLayers) {
        if (Float.isFinite(speed)) {
            selectedSpeed = Mth.clamp(
                    speed,
                    JindanCreativeFlight.minFlyingSpeed(),
                    JindanCreativeFlight.maxFlyingSpeed());
        }
        if (changedLayers > 0) {
            speedBurstLayers = Mth.clamp(changedLayers, 1, 8);
            speedBurstTicks = SPEED_BURST_DURATION_TICKS;
        }
    }

    /**
     * A NaN or infinite intensity counts as 1, then is clamped to 0.5–2, so 3.0 becomes 2.0. An
     * impact also ends the dive state until the next tick re-evaluates it.
     */
    public static void triggerDive(boolean impact, float intensity) {
        diveImpact = impact;
        diveIntensity = Mth.clamp(Float.isFinite(intensity) ? intensity : 1.0f, 0.5f, 2.0f);
        diveBurstDuration = impact
                ? DIVE_IMPACT_DURATION_TICKS
                : DIVE_START_DURATION_TICKS;
        diveBurstTicks = diveBurstDuration;
        if (impact) {
            diving = false;
        }
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            releasePostEffect(minecraft);
            resetAllState();
            return;
        }

        // Copied before this tick's update so interpolation spans the old and new blend.
        previousFastFlightPoseBlend = fastFlightPoseBlend;

        // Golden Core flight requires both control flags, no living-corpse state, active flying
        // and neither creative nor spectator mode.
        boolean goldenCoreFlight = controlActive
                && ClientData.jindanFlightControlActive()
                && !ClientData.livingCorpse()
                && minecraft.player.getAbilities().flying
                && !minecraft.player.isCreative()
                && !minecraft.player.isSpectator();
        float speed = Float.isFinite(selectedSpeed)
                ? selectedSpeed
                : minecraft.player.getAbilities().getFlyingSpeed();
        Vec3 movement = minecraft.player.getDeltaMovement();
        boolean qualifyingFastFlight = goldenCoreFlight
                && !minecraft.player.onGround()
                && JindanCreativeFlight.isFastFlightMovement(movement);
        // Any non-qualifying tick drops the distance to zero, so fast-flight mode needs an
        // unbroken run. The small epsilon lets a sum that lands a rounding error short still
        // count.
        if (qualifyingFastFlight) {
            fastFlightDistance += movement.length();
            fastFlightMode = fastFlightDistance + 0.0001D
                    >= JindanCreativeFlight.fastFlightEntryDistance();
        } else {
            fastFlightDistance = 0.0;
            fastFlightMode = false;
        }
        updateFastFlightPoseBlend(minecraft.player);

        // Rounded speed steps above the default flying speed, never negative.
        int raisedLayers = raisedLayers(speed);
        int availableLayers = Math.max(1, Math.round(
                (JindanCreativeFlight.maxFlyingSpeed() - JindanCreativeFlight.defaultFlyingSpeed())
                        / JindanCreativeFlight.flyingSpeedStep()));
        float layerProgress = Mth.clamp((float) raisedLayers / availableLayers, 0.0f, 1.0f);
        double horizontalSpeed = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
        // A dive needs descent of at least 0.02 per tick plus one of sneaking, a pitch of 65
        // degrees or more, or a descent at least 1.35 times horizontal speed. With horizontal
        // speed 0.4, that last test needs y of -0.54 or lower.
        boolean divingNow = goldenCoreFlight
                && JindanCreativeFlight.isDownwardSmashSpeed(speed)
                && movement.y <= -DIVE_MIN_DESCENT_SPEED
                && (minecraft.player.isShiftKeyDown()
                || minecraft.player.getXRot() >= DIVE_MIN_PITCH
                || -movement.y >= horizontalSpeed * DIVE_VERTICAL_DOMINANCE);
        diving = divingNow;

        // The persistent boost is 0.2 per raised layer, capped at 8, so 10 layers give 2.0 and 40
        // or more give 8.
        double targetFovBoost = fastFlightMode
                ? Math.min(MAX_PERSISTENT_FOV_BOOST, raisedLayers * FOV_PER_SPEED_LAYER)
                : 0.0;
        if (divingNow) {
            // The dive adds 3 to 7: a descent of 0.52 gives 3 + 0.5 × 4 = 5.
            targetFovBoost += Mth.clamp(3.0 + (-movement.y - DIVE_MIN_DESCENT_SPEED) * 4.0, 3.0, 7.0);
        }

        float targetWarpStrength = 0.0f;
        if (fastFlightMode) {
            float movementWarp = Mth.clamp(
                    ((float) movement.length() - 0.16f)
                            / 1.25f,
                    0.0f,
                    1.0f);
            float motionGate = Mth.clamp(
                    ((float) movement.length() - 0.035f)
                            / 0.18f,
                    0.0f,
                    1.0f);
            targetWarpStrength = Math.max(layerProgress * 0.88f, movementWarp * 0.72f) * motionGate;
        }
        if (divingNow) {
            targetWarpStrength = Math.max(
                    targetWarpStrength,
                    Mth.clamp(0.76f + (float) -movement.y * 0.16f, 0.76f, 1.0f));
        }
        if (speedBurstTicks > 0) {
            targetWarpStrength = Math.max(targetWarpStrength, Math.min(1.0f, 0.68f + speedBurstLayers * 0.04f));
        }
        if (diveBurstTicks > 0) {
            targetWarpStrength = Math.max(targetWarpStrength, diveImpact ? 1.0f : 0.88f);
        }

        // The boost eases toward its target, closing 28% of the gap per tick when rising and 16%
        // when falling. It snaps to zero below 0.01 so it settles exactly instead of decaying
        // forever.
        double fovResponse = targetFovBoost > currentFovBoost ? 0.28 : 0.16;
        currentFovBoost += (targetFovBoost - currentFovBoost) * fovResponse;
        if (targetFovBoost == 0.0 && Math.abs(currentFovBoost) < 0.01) {
            currentFovBoost = 0.0;
        }

        float warpResponse = targetWarpStrength > currentWarpStrength ? 0.42f : 0.18f;
        currentWarpStrength += (targetWarpStrength - currentWarpStrength) * warpResponse;
        if (targetWarpStrength == 0.0f && currentWarpStrength < 0.005f) {
            currentWarpStrength = 0.0f;
        }

        updatePostEffect(minecraft);

        // Counters drop after the tick's work, so a burst set to 8 is visible for 8 ticks of
        // camera events.
        if (speedBurstTicks > 0) {
            speedBurstTicks--;
        }
        if (diveBurstTicks > 0) {
            diveBurstTicks--;
        }
    }

    /**
     * Skips non-configured FOV computations and any camera not attached to the local player. The
     * speed burst peaks at 2.5 + 0.45 per layer, so 4 layers give 4.3. A dive start adds up to 5 ×
     * intensity. An impact first narrows toward -4, then rebounds toward +2 as progress runs from
     * 0.18 to 0.5.
     */
    private static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (!event.usedConfiguredFov() || !isLocalPlayerCamera(event)) {
            return;
        }
        double speedBurst = speedBurstEnvelope(event.getPartialTick()) * (2.5 + speedBurstLayers * 0.45);
        double diveBurst = 0.0;
        if (diveBurstTicks > 0) {
            float envelope = diveBurstEnvelope(event.getPartialTick());
            if (diveImpact) {
                float progress = diveBurstProgress(event.getPartialTick());
                float rebound = smoothStep(Mth.clamp((progress - 0.18f) / 0.32f, 0.0f, 1.0f));
                diveBurst = envelope * Mth.lerp(rebound, -4.0, 2.0) * diveIntensity;
            } else {
                diveBurst = envelope * 5.0 * diveIntensity;
            }
        }

        // The total is clamped to -4..12. The result stays within 30 and the larger of the current
        // FOV and 115, so a base of 120 cannot be pushed higher.
        double boost = Mth.clamp(currentFovBoost + speedBurst + diveBurst, -4.0, 12.0);
        double maximumFov = Math.max(event.getFOV(), MAX_FLIGHT_FOV);
        event.setFOV(Mth.clamp(event.getFOV() + boost, 30.0, maximumFov));
    }

    private static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // && binds tighter than ||, so this returns when no burst or dive is active, or when the
        // camera is not the local player's.
        if (speedBurstTicks <= 0 && diveBurstTicks <= 0 && !diving || !isLocalPlayerCamera(event)) {
            return;
        }
        float pitch = event.getPitch();
        float roll = event.getRoll();

        // Sine and cosine at different frequencies make pitch and roll wobble out of step, scaled
        // by the envelope.
        if (speedBurstTicks > 0) {
            double elapsed = speedBurstElapsed(event.getPartialTick());
            float envelope = speedBurstEnvelope(event.getPartialTick());
            float strength = envelope * (0.55f + speedBurstLayers * 0.11f);
            pitch += (float) Math.sin(elapsed * 2.65) * strength;
            roll += (float) Math.cos(elapsed * 2.15) * strength * 0.7f;
        }

        if (diveBurstTicks > 0) {
            double elapsed = diveBurstElapsed(event.getPartialTick());
            float envelope = diveBurstEnvelope(event.getPartialTick());
            float strength = envelope * diveIntensity * (diveImpact ? 3.35f : 1.45f);
            pitch += (float) Math.sin(elapsed * (diveImpact ? 3.05 : 1.9)) * strength;
            roll += (float) Math.cos(elapsed * (diveImpact ? 2.55 : 1.55)) * strength * 0.6f;
        }

        // Add a bounded flight-shock delta, then obey Minecraft's hurt-camera intensity setting.
        float tilt = ((Double) Minecraft.getInstance().options.damageTiltStrength().get()).floatValue();
        // The added shake is clamped to ±1.25 degrees per axis, then scaled by the damage-tilt
        // option, so a setting of 0 removes it.
        event.setPitch(event.getPitch() + Mth.clamp(pitch - event.getPitch(), -1.25f, 1.25f) * tilt);
        event.setRoll(event.getRoll() + Mth.clamp(roll - event.getRoll(), -1.25f, 1.25f) * tilt);
    }

    private static void updatePostEffect(Minecraft minecraft) {
        // Never submits a new shader pass; only releases a leftover one.
        releasePostEffect(minecraft);
    }

    private static void releasePostEffect(Minecraft minecraft) {
        if (minecraft == null) {
            return;
        }
        if (isOurPostEffect(minecraft.gameRenderer.currentEffect())) {
            minecraft.gameRenderer.shutdownEffect();
        }
    }

    private static boolean isOurPostEffect(PostChain effect) {
        return effect != null && effect.getName().contains(SPEED_EFFECT_NAME);
    }

    /**
     * Speeds below the default give 0 rather than a negative count.
     */
    private static int raisedLayers(float speed) {
        return Math.max(
                0,
                Math.round((speed - JindanCreativeFlight.defaultFlyingSpeed())
                        / JindanCreativeFlight.flyingSpeedStep()));
    }

    /**
     * Returns zero for any entity other than the local player and while fall flying. Otherwise it
     * interpolates the two stored blends and applies smoothStep.
     */
    public static float fastFlightPoseProgress(Player player, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (player == null || player != minecraft.player || player.isFallFlying()) {
            return 0.0f;
        }
        float interpolated = Mth.lerp(
                Mth.clamp(partialTick, 0.0f, 1.0f),
                previousFastFlightPoseBlend,
                fastFlightPoseBlend);
        return smoothStep(interpolated);
    }

    /**
     * A partial tick of 1 uses the current blend directly.
     */
    public static boolean shouldUseFastFlightPose(Player player) {
        return fastFlightPoseProgress(player, 1.0f) > 0.001f;
    }

    /**
     * Entering takes 8 ticks to reach full blend at 0.125 per tick, and leaving takes 6 ticks at
     * one sixth per tick. Starting to fall fly counts as leaving.
     */
    private static void updateFastFlightPoseBlend(Player player) {
        boolean entering = fastFlightMode && !player.isFallFlying();
        if (entering) {
            fastFlightPoseBlend = Math.min(1.0f, fastFlightPoseBlend + FAST_FLIGHT_POSE_ENTER_STEP);
        } else {
            fastFlightPoseBlend = Math.max(0.0f, fastFlightPoseBlend - FAST_FLIGHT_POSE_EXIT_STEP);
        }
    }

    private static boolean isLocalPlayerCamera(ViewportEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && event.getCamera().getEntity() == minecraft.player;
    }

    /**
     * Rises over the first 2 elapsed ticks and fades over the next 6, reaching zero at 8, the full
     * burst length.
     */
    private static float speedBurstEnvelope(double partialTick) {
        if (speedBurstTicks <= 0) {
            return 0.0f;
        }
        double elapsed = speedBurstElapsed(partialTick);
        float attack = smoothStep(Mth.clamp((float) (elapsed / 2.0), 0.0f, 1.0f));
        float decay = smoothStep(Mth.clamp((float) ((elapsed - 2.0) / 6.0), 0.0f, 1.0f));
        return attack * (1.0f - decay);
    }

    /**
     * Counts up from zero: with 8 ticks left and partial 0 it is 0, and with 1 tick left and
     * partial 1 it is 8.
     */
    private static double speedBurstElapsed(double partialTick) {
        return SPEED_BURST_DURATION_TICKS - Math.max(
                0.0,
                speedBurstTicks - partialTick);
    }

    /**
     * An impact rises within 1.25 ticks and decays over the remaining 7.75; a dive start uses 2
     * and 6. The max of 1 keeps the divisor positive.
     */
    private static float diveBurstEnvelope(double partialTick) {
        if (diveBurstTicks <= 0 || diveBurstDuration <= 0) {
            return 0.0f;
        }
        double elapsed = diveBurstElapsed(partialTick);
        double attackTicks = diveImpact ? 1.25 : 2.0;
        float attack = smoothStep(Mth.clamp((float) (elapsed / attackTicks), 0.0f, 1.0f));
        float decay = smoothStep(Mth.clamp(
                (float) ((elapsed - attackTicks) / Math.max(1.0, diveBurstDuration - attackTicks)),
                0.0f,
                1.0f));
        return attack * (1.0f - decay);
    }

    /**
     * Elapsed time as a fraction of the burst length, clamped to 0..1.
     */
    private static float diveBurstProgress(double partialTick) {
        return Mth.clamp(
                (float) (diveBurstElapsed(partialTick) / Math.max(1, diveBurstDuration)),
                0.0f,
                1.0f);
    }

    private static double diveBurstElapsed(double partialTick) {
        return diveBurstDuration - Math.max(
                0.0,
                diveBurstTicks - partialTick);
    }

    /**
     * Cubic ease with zero slope at both ends: 0.25 maps to 0.15625 and 0.5 stays 0.5.
     */
    private static float smoothStep(float value) {
        float clamped = Mth.clamp(value, 0.0f, 1.0f);
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    /**
     * Keeps the control flag and pose blend, so a deactivated flight can still ease its pose out.
     */
    private static void resetTransientState() {
        selectedSpeed = Float.NaN;
        fastFlightMode = false;
        fastFlightDistance = 0.0;
        currentFovBoost = 0.0;
        currentWarpStrength = 0.0f;
        speedBurstTicks = 0;
        speedBurstLayers = 0;
        diveBurstTicks = 0;
        diveBurstDuration = 0;
        diving = false;
        diveImpact = false;
        diveIntensity = 1.0f;
    }

    /**
     * Used when no player exists, so it also clears the control flag and snaps the pose blend to
     * zero.
     */
    private static void resetAllState() {
        controlActive = false;
        resetTransientState();
        previousFastFlightPoseBlend = 0.0f;
        fastFlightPoseBlend = 0.0f;
    }
}
