/*
 * Keeps the client's day-time visuals smooth while the server fast-forwards time. accept stores
 * each server sample with its arrival time. interpolatedTimeOfDay extrapolates from that sample at
 * the reported step rate and eases a visual clock toward the target by exponential smoothing of
 * velocity and position. trailLengthMultiplier turns the step into a trail length that fades once
 * packets stop or the server reports inactive. The volatile fields are read without locking; the
 * visual clock fields are touched only under VISUAL_CLOCK_LOCK.
 */
package com.example.immortal_cultivation_mod.client;

import net.minecraft.client.Minecraft;

/** Client-side state for time fast-forward visuals: interpolated day time and trail length. */
public final class TimeFastForwardClientState {
    private static final double DAY_TICKS = 24000.0;
    private static final double NANOS_PER_GAME_TICK = 50_000_000.0;
    /**
     * Caps the advance per frame at two ticks, so a long stall does not make the sky jump.
     */
    private static final double MAX_FRAME_TICKS = 2.0;
    private static final double POSITION_RESPONSE = 7.0;
    private static final double VELOCITY_RESPONSE = 18.0;
    /**
     * Two full days; if the target is farther from the visual clock than this, it snaps instead of
     * easing.
     */
    private static final double HARD_RESET_DISTANCE = 48000.0;
    /**
     * Trail multiplier is the step divided by this, so step 10 gives 1 and step 50 or more reaches
     * the cap of 5.
     */
    private static final int BASE_STEP_TICKS = 10;
    private static final int MAX_SPEED_MULTIPLIER = 5;
    /**
     * Active state counts as stale one second after the last active packet.
     */
    private static final long PACKET_TIMEOUT_NANOS = 1_000_000_000L;
    private static final long TRAIL_FADE_NANOS = 1_800_000_000L;
    private static final Object VISUAL_CLOCK_LOCK = new Object();

    private static volatile boolean active = false;
    private static volatile int stepTicks = 0;
    private static volatile long lastPacketNanos = 0L;
    private static volatile float fadeStartMultiplier = 0.0f;
    private static volatile long fadeStartNanos = 0L;
    private static long packetDayTime;
    private static long packetAnchorNanos;
    private static boolean hasPacketAnchor;
    private static double visualDayTime = Double.NaN;
    private static double visualVelocity = 1.0;
    private static long lastVisualNanos;

    private TimeFastForwardClientState() {
    }

    /** Applies the state sent by the server and sets the client level's day time to it. */
    public static void accept(long dayTime, int step, boolean isActive) {
        var now = System.nanoTime();
        // Taken before the fields change, so a stop fades from the trail length that was actually
        // showing.
        float previousMultiplier = trailLengthMultiplier(now);

        if (isActive) {
            // A step below 1 is raised to 1, so time never runs backwards or stalls.
            stepTicks = Math.max(1, step);
            lastPacketNanos = now;
            fadeStartMultiplier = 0.0f;
            fadeStartNanos = 0L;
            active = true;
        } else {
            active = false;
            stepTicks = 0;
            lastPacketNanos = 0L;
            fadeStartMultiplier = previousMultiplier;
            fadeStartNanos = now;
        }

        synchronized (VISUAL_CLOCK_LOCK) {
            packetDayTime = dayTime;
            packetAnchorNanos = now;
            hasPacketAnchor = true;
        }

        var minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            minecraft.level.setDayTime(dayTime);
        }
    }

    public static boolean isActive() {
        return active && System.nanoTime() - lastPacketNanos < PACKET_TIMEOUT_NANOS;
    }

    public static float trailLengthMultiplier() {
        return trailLengthMultiplier(System.nanoTime());
    }

    /** Smoothly advances the visual day time between network samples. */
    public static float interpolatedTimeOfDay(long dayTime, float partialTick) {
        long now = System.nanoTime();
        boolean activeNow = isActiveAt(now);
        double rawTarget = dayTime + partialTick;

        synchronized (VISUAL_CLOCK_LOCK) {
            // Velocity is in day-time ticks per game tick; outside fast-forward it is the normal
            // rate of 1.
            double targetVelocity = activeNow ? Math.max(1, stepTicks) : 1.0;
            double targetTime = rawTarget;
            if (activeNow && hasPacketAnchor) {
                // Extrapolates from the last packet at 50 ms per tick, e.g. a packet at 6000 with
                // step 20 gives a target of 6040 after 100 ms.
                double packetAgeTicks = Math.max(0.0, (now - packetAnchorNanos) / NANOS_PER_GAME_TICK);
                targetTime = packetDayTime + packetAgeTicks * targetVelocity;
            }

            // Snaps on the first call (NaN) or after a large jump such as a time command.
            if (Double.isNaN(visualDayTime) || Math.abs(targetTime - visualDayTime) > HARD_RESET_DISTANCE) {
                visualDayTime = targetTime;
                visualVelocity = targetVelocity;
                lastVisualNanos = now;
                return wrapDayTime(visualDayTime);
            }

            long elapsedNanos = Math.max(0L, now - lastVisualNanos);
            double elapsedTicks = Math.min(MAX_FRAME_TICKS, elapsedNanos / NANOS_PER_GAME_TICK);
            double elapsedSeconds = elapsedTicks / 20.0;
            lastVisualNanos = now;

            if (elapsedTicks > 0.0) {
                // With one tick elapsed (0.05 s), velocity closes about 59% of its gap and
                // position about 30%.
                double velocityBlend = 1.0 - Math.exp(-VELOCITY_RESPONSE * elapsedSeconds);
                visualVelocity += (targetVelocity - visualVelocity) * velocityBlend;
                visualDayTime += visualVelocity * elapsedTicks;

                double positionBlend = 1.0 - Math.exp(-POSITION_RESPONSE * elapsedSeconds);
                visualDayTime += (targetTime - visualDayTime) * positionBlend;
            }

            return wrapDayTime(visualDayTime);
        }
    }

    private static boolean isActiveAt(long now) {
        return active && now - lastPacketNanos < PACKET_TIMEOUT_NANOS;
    }

    private static float wrapDayTime(double dayTime) {
        // Java's % keeps the sign, so -100 becomes -100 and is shifted to 23900.
        double wrapped = dayTime % DAY_TICKS;
        if (wrapped < 0.0) {
            wrapped += DAY_TICKS;
        }
        return (float) wrapped;
    }

    private static float trailLengthMultiplier(long now) {
        if (active) {
            float activeMultiplier = speedMultiplier(stepTicks);
            long elapsed = now - lastPacketNanos;
            // Full length while packets are fresh; after the timeout it fades over 1.8 s from the
            // last step's length.
            if (elapsed < PACKET_TIMEOUT_NANOS) {
                return activeMultiplier;
            }

            return fade(activeMultiplier, elapsed - PACKET_TIMEOUT_NANOS);
        }

        // fadeStartNanos of 0 means no fade was ever started.
        if (fadeStartNanos == 0L || fadeStartMultiplier <= 0.0f) {
            return 0.0f;
        }

        return fade(fadeStartMultiplier, now - fadeStartNanos);
    }

    private static float speedMultiplier(int step) {
        // Step 1 is normal speed and gets no trail; step 25 gives 2.5.
        if (step <= 1) {
            return 0.0f;
        }

        return Math.min(MAX_SPEED_MULTIPLIER, step / (float) BASE_STEP_TICKS);
    }

    private static float fade(float startMultiplier, long elapsedNanos) {
        float progress = Math.max(0.0f, Math.min(1.0f, elapsedNanos / (float) TRAIL_FADE_NANOS));
        // Smoothstep 3p² − 2p³ eases both ends; at p = 0.5 the length is halved.
        float smoothProgress = progress * progress * (3.0f - 2.0f * progress);
        return startMultiplier * (1.0f - smoothProgress);
    }
}
