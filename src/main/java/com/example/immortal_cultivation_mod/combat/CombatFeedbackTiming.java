package com.example.immortal_cultivation_mod.combat;

/** Pure per-event timing used by the client camera and regression coverage. */
public final class CombatFeedbackTiming {
    public static final int IMPULSE_TICKS = 7;
    /**
     * Ticks that must pass after an impulse has decayed before another one may
     * start, so repeated hits never accumulate into a sustained shake.
     */
    public static final int QUIET_TICKS = 9;

    /**
     * MIN_VALUE marks no impulse yet, so the first trigger is always allowed and age is infinite.
     */
    private long start = Long.MIN_VALUE;
    private long nextAllowed = Long.MIN_VALUE;

    /**
     * Starts at most one shake and enforces the quiet interval. False means the
     * caller must leave any currently decaying impulse and its amplitude untouched.
     */
    public boolean trigger(long tick) {
        if (tick < nextAllowed) {
            return false;
        }
        this.start = tick;
        // After a trigger at tick 10 the next may start at 26 (10 + 7 + 9), matching the timing
        // test.
        this.nextAllowed = tick + IMPULSE_TICKS + QUIET_TICKS;
        return true;
    }

    public double age(long tick, double partial) {
        return start == Long.MIN_VALUE
            ? Double.POSITIVE_INFINITY : tick - start + partial;
    }

    public float value(long tick, double partial) {
        return decay(age(tick, partial), IMPULSE_TICKS);
    }

    public void clear() {
        start = nextAllowed = Long.MIN_VALUE;
    }

    /**
     * Quadratic ease-out: at half the lifetime the value is 0.25. Any non-finite, negative or
     * expired age gives 0, so NaN never reaches the camera.
     */
    public static float decay(double age, double lifetime) {
        if (!Double.isFinite(age) || age < 0.0 || age >= lifetime || lifetime <= 0.0) {
            return 0.0F;
        }
        double remaining = 1.0 - age / lifetime;
        return (float) (remaining * remaining);
    }

    /**
     * Same quadratic falloff by distance, and 0 at or beyond the radius.
     */
    public static float distanceWeight(double distance, double radius) {
        if (!Double.isFinite(distance) || distance < 0.0 || radius <= 0.0) {
            return 0.0F;
        }
        double remaining = Math.max(0.0, 1.0 - distance / radius);
        return (float) (remaining * remaining);
    }
}
