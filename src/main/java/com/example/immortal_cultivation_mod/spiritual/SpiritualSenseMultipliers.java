package com.example.immortal_cultivation_mod.spiritual;

import java.util.Map;

/**
 * Central spiritual-sense multipliers. Every rule is a named, independent
 * factor for detection and hiding.
 */
public final class SpiritualSenseMultipliers {
    private SpiritualSenseMultipliers() {
    }

    // Base detection and hiding values and the amount each point of Mental
    // Perception adds to them.
    public static final double DETECTION_BASE = 66.0D;
    public static final double DETECTION_PER_MENTAL = 15.0D;
    public static final double HIDING_BASE = 58.0D;
    public static final double HIDING_PER_MENTAL = 15.0D;

    public static final double DETECTION_REALM_MULTIPLIER_PER_STAGE = 1.12D;
    public static final double HIDING_REALM_MULTIPLIER_PER_STAGE = 1.12D;
    public static final double MIN_REALM_MULTIPLIER = 0.10D;
    public static final double MAX_REALM_MULTIPLIER = 10.0D;

    // Luck 50 gives a 1.0x multiplier; the result is clamped to the bounds below.
    public static final double LUCK_FOR_X1_HIDING = 50.0D;
    public static final double MIN_LUCK_MULTIPLIER = 0.10D;
    public static final double MAX_LUCK_MULTIPLIER = 2.0D;

    public static final double PERSISTENT_BONUS_PER_POINT = 0.01D;

    // Method proficiency bonus cap and logarithmic scale, plus the separate
    // Clear Heart Method multiplier.
    public static final double METHOD_PROFICIENCY_MAX_BONUS = 0.24D;
    public static final double METHOD_PROFICIENCY_LOG_SCALE = 0.055D;
    public static final double CLEAR_HEART_METHOD = 1.10D;

    // Area Expansion has less resolving power than a focused First Scan.
    public static final double EXPANSION_FOCUS_MIN = 0.76D;
    /**
     * Each focus MIN plus its RANGE adds up to 1.0.
     */
    public static final double EXPANSION_FOCUS_RANGE = 0.24D;
    public static final double SCAN_FOCUS_MIN = 0.82D;
    public static final double SCAN_FOCUS_RANGE = 0.18D;

    // Non-linear distance falloff.
    public static final double DISTANCE_EFFICIENCY_MIN = 0.38D;
    /**
     * As with the focus pairs, MIN plus RANGE is 1.0.
     */
    public static final double DISTANCE_EFFICIENCY_RANGE = 0.62D;
    public static final double DISTANCE_CURVE_POWER = 1.35D;

    // Direction and view tolerance for a directional check. Wall blocking is
    // handled by the separate material interference factors.
    public static final double DIRECTIONAL_AT_SAME_POINT = 1.45D;
    public static final double DIRECTIONAL_TIGHT_AIM = 1.55D;
    public static final double DIRECTIONAL_LOOSE_AIM = 1.16D;
    public static final double DIRECTIONAL_OUTSIDE_VIEW = 0.58D;

    public static final double NORMAL_SOLID_INTERFERENCE = 0.82D;
    public static final double DENSE_SOLID_INTERFERENCE = 0.62D;
    public static final double SPIRIT_BLOCKING_INTERFERENCE = 0.32D;

    public enum DetectionTarget {
        NORMAL_LIVING,
        HOSTILE,
        CULTIVATOR,
        DROPPED_TREASURE,
        SPIRITUAL_TREASURE_BLOCK,
        SPIRIT_VEIN,
        FORMATION,
        FORMATION_NODE,
        SOUL
    }

    public enum HidingSource {
        INVISIBLE,
        SNEAKING,
        UNDER_COVER,
        IN_WATER,
        DISGUISE_MASK,
        MUFFLE_TALISMAN,
        ACTIVELY_USING_QI,
        EXPOSED_BY_ACTION
    }

    /**
     * Every target is 1.00 here, so detection() stays neutral until one is tuned. Map.ofEntries
     * rejects duplicate keys when the class loads.
     */
    public static final Map<DetectionTarget, Double> DETECTION = Map.ofEntries(
        Map.entry(DetectionTarget.NORMAL_LIVING, 1.00D),
        Map.entry(DetectionTarget.HOSTILE, 1.00D),
        Map.entry(DetectionTarget.CULTIVATOR, 1.00D),
        Map.entry(DetectionTarget.DROPPED_TREASURE, 1.00D),
        Map.entry(DetectionTarget.SPIRITUAL_TREASURE_BLOCK, 1.00D),
        Map.entry(DetectionTarget.SPIRIT_VEIN, 1.00D),
        Map.entry(DetectionTarget.FORMATION, 1.00D),
        Map.entry(DetectionTarget.FORMATION_NODE, 1.00D),
        Map.entry(DetectionTarget.SOUL, 1.00D)
    );

    /**
     * Values above 1.0 strengthen hiding and values below 1.0 weaken it, as for qi use and
     * exposing actions.
     */
    public static final Map<HidingSource, Double> HIDING = Map.ofEntries(
        Map.entry(HidingSource.INVISIBLE, 1.70D),
        Map.entry(HidingSource.SNEAKING, 1.12D),
        Map.entry(HidingSource.UNDER_COVER, 1.10D),
        Map.entry(HidingSource.IN_WATER, 1.06D),
        Map.entry(HidingSource.DISGUISE_MASK, 1.38D),
        Map.entry(HidingSource.MUFFLE_TALISMAN, 1.10D),
        Map.entry(HidingSource.ACTIVELY_USING_QI, 0.70D),
        Map.entry(HidingSource.EXPOSED_BY_ACTION, 0.86D)
    );

    public static double detection(DetectionTarget target) {
        // An enum constant with no entry falls back to the neutral 1.0.
        return DETECTION.getOrDefault(target, 1.0D);
    }

    public static double hiding(HidingSource source) {
        return HIDING.getOrDefault(source, 1.0D);
    }

    /**
     * Bounded realm advantage that grows geometrically with the stage
     * difference rather than adding a flat percent.
     */
    public static double realmMultiplier(int stageDifference, double perStage) {
        // Per-stage factors below 1.0 are raised to 1.0, so they give a flat 1.0. A negative stage
        // difference shrinks the result instead. With 1.12, +5 stages gives about 1.76, while +21
        // gives about 10.8, which is clamped to 10.0.
        double value = Math.pow(Math.max(1.0D, perStage), stageDifference);
        return Math.max(MIN_REALM_MULTIPLIER, Math.min(MAX_REALM_MULTIPLIER, value));
    }

    public static double luckMultiplier(int luck) {
        // Negative luck counts as 0. Luck 25 gives 0.5 and luck 100 gives 2.0. Luck under 5 is
        // raised to 0.10, and luck over 100 is capped at 2.0.
        double value = Math.max(0, luck) / LUCK_FOR_X1_HIDING;
        return Math.max(MIN_LUCK_MULTIPLIER, Math.min(MAX_LUCK_MULTIPLIER, value));
    }
}
