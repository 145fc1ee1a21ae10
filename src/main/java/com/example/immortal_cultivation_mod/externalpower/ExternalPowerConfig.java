package com.example.immortal_cultivation_mod.externalpower;

import java.util.concurrent.atomic.AtomicBoolean;

/** Switches and tuning for external damage scaling; the switches can be flipped at runtime. */
public final class ExternalPowerConfig {
    /**
     * Not carried into Settings; read() copies only VANILLA and DEBUG.
     */
    public static final AtomicBoolean ENABLED = new AtomicBoolean(true);
    /** Plain vanilla damage is only rescaled after this explicit opt-in. */
    public static final AtomicBoolean VANILLA = new AtomicBoolean(false);
    public static final AtomicBoolean DEBUG = new AtomicBoolean(false);
    /** Ticks of quiet after which repeated hits stop counting as one burst. */
    private static final int BURST_WINDOW = 10;
    /**
     * Multipliers for attacks weaker than the target, indexed by how many tiers below it they are;
     * larger gaps use the last value.
     */
    private static final double[] BELOW = {1.0, 0.25, 0.05, 0.01, 0.004, 0.001};

    /** Damage score = 1 + log(damage / base) / log(factor): with (1, 10), 1 scores 1 and 100,000 scores 6. */
    public record Thresholds(double base, double factor) {}

    public record Settings(boolean vanilla, boolean debug, int burstWindow, Thresholds thresholds) {
        /** Each tier above the target adds a quarter of the damage; there is no upper cap. */
        public double multiplier(int gap) {
            // Gap 2 gives 1.5 and gap -1 gives 0.25. Any gap of -5 or lower gives 0.001.
            return gap >= 0 ? 1.0 + 0.25 * gap : BELOW[Math.min(-gap, BELOW.length - 1)];
        }
    }

    private ExternalPowerConfig() {}

    public static Settings defaults() { return new Settings(false, false, BURST_WINDOW, new Thresholds(1.0, 10.0)); }

    /**
     * A snapshot of the switches. Records compare by value, so equal switches leave the analyzer's
     * cached estimates valid.
     */
    public static Settings read() { return new Settings(VANILLA.get(), DEBUG.get(), BURST_WINDOW, new Thresholds(1.0, 10.0)); }
}
