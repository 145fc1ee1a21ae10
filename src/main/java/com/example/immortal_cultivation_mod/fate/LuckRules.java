/*
 * Pure formulas for Luck clamped to 0–100: tier names, rare-chance scaling, theft amount and
 * karma, misfortune chance, and the avoidance and ward reductions of a chance.
 */
package com.example.immortal_cultivation_mod.fate;

public final class LuckRules {
    private LuckRules() {
    }

    public static int clamp(int luck) {
        return Math.max(0, Math.min(100, luck));
    }

    public static String state(int luck) {
        int n = clamp(luck);
        return n <= 10 ? "forsaken" : n <= 25 ? "cursed" : n <= 40 ? "unlucky"
                : n <= 59 ? "ordinary" : n <= 74 ? "fortunate" : n <= 89 ? "great"
                : n <= 99 ? "favored" : "destined";
    }

    public static double rareMultiplier(int luck) {
        int n = clamp(luck);
        // The two pieces meet at 75 (1.25). Luck 0 gives 0.50 and Luck 100 gives 1.60.
        return n <= 75 ? 0.50 + n * 0.01 : 1.25 + (n - 75) * 0.014;
    }

    public static double rareChance(double base, int luck) {
        // A base at or outside 0–1 is clamped, not scaled. Scaled results are capped at 0.95.
        return base <= 0 || base >= 1 ? Math.max(0, Math.min(1, base))
                : Math.min(0.95, base * rareMultiplier(luck));
    }

    public static double opportunityChance(int luck) {
        return rareChance(0.12, luck);
    }

    public static int theftAmount(int caster, int target, boolean boss) {
        if (target <= 26 || caster >= 95) return 0;
        // Target 60: floor(35 × 0.20) = 7. Target 27: floor(0.4) = 0, raised to the minimum of 2.
        int amount = Math.max(2, Math.min(12, (int) Math.floor((target - 25) * 0.20)));
        if (boss) amount = Math.floorDiv(amount, 2);
        // The caps keep the caster at or below 95 and the target at or above 25. A boss gives
        // half, rounded down, e.g. 7 becomes 3.
        return Math.max(0, Math.min(amount, Math.min(95 - caster, target - 25)));
    }

    public static int theftKarma(int amount, int targetBefore) {
        // Amount 7 from Luck 80 gives 15 + 21 + 10 = 46.
        return amount <= 0 ? 0 : 15 + amount * 3
                + (targetBefore >= 100 ? 40 : targetBefore >= 90 ? 20 : targetBefore >= 75 ? 10 : 0);
    }

    public static double misfortuneChance(int luck) {
        // The curve is continuous: 0.80 up to Luck 5, 0.50 at 15, 0.24 at 30, 0.10 at 50, and 0.02
        // at 100.
        int n = clamp(luck);
        if (n <= 5) return 0.80;
        if (n <= 15) return 0.80 - (n - 5) * 0.03;
        if (n <= 30) return 0.50 - (n - 15) * (0.26 / 15);
        if (n <= 50) return 0.24 - (n - 30) * 0.007;
        return Math.max(0.02, 0.10 - (n - 50) * 0.0016);
    }

    public static double avoidanceChance(double base, int severity) {
        if (base <= 0) return 0;
        // Severity 2 keeps 80%, 1 keeps 65%, and any other value keeps 50%. The result is at least
        // 0.01 but never above base.
        return Math.min(base, Math.max(0.01, base * (severity == 2 ? 0.80 : severity == 1 ? 0.65 : 0.50)));
    }

    public static double misfortuneWardChance(double base) {
        if (base <= 0) return 0;
        return Math.min(1, base * 0.75);
    }

    public static boolean rescueEligible(int victim, int attacker) {
        // Both values are clamped before a strict comparison, so equal Luck is not eligible.
        return clamp(victim) > clamp(attacker);
    }
}
