package com.example.immortal_cultivation_mod.worldgen;

/**
 * Per-thread scope around abandoned spirit mine generation; mineshaft pieces created inside it are
 * marked as spirit-mine pieces. Scopes may nest.
 */
public final class AbandonedSpiritMineGeneration {
    /**
     * A one-element array lets each thread change its depth in place, without calling set() on the
     * ThreadLocal.
     */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private AbandonedSpiritMineGeneration() {}

    public static void begin() {
        DEPTH.get()[0]++;
    }

    public static void end() {
        int[] depth = DEPTH.get();
        // Never goes below zero, so an unmatched end() cannot leave the next begin() still
        // inactive.
        if (depth[0] > 0) depth[0]--;
    }

    public static boolean isActive() {
        return DEPTH.get()[0] > 0;
    }
}
