/*
 * Clamps a spell's charge scale to between 1.0 and 2.0 and derives the qi cost and damage from it.
 * A full charge doubles the cost and raises damage by half.
 */
package com.example.immortal_cultivation_mod.spell;

public final class SpellCharge {
    public static final float NORMAL = 1.0F;
    public static final float MAXIMUM = 2.0F;

    private SpellCharge() {
    }

    public static float clamp(float chargeScale) {
        // NaN or infinite scales count as a normal charge rather than being clamped.
        if (!Float.isFinite(chargeScale)) {
            return NORMAL;
        }
        return Math.max(NORMAL, Math.min(MAXIMUM, chargeScale));
    }

    public static boolean isFull(float chargeScale) {
        return clamp(chargeScale) >= MAXIMUM - 0.001F;
    }

    public static int qiCost(int baseCost, float chargeScale) {
        if (baseCost <= 0) {
            return 0;
        }
        // For example, base 3 at scale 1.5 costs round(4.5) = 5.
        return Math.max(1, Math.round(baseCost * clamp(chargeScale)));
    }

    public static float damageMultiplier(float chargeScale) {
        return 1.0F + 0.5F * (clamp(chargeScale) - NORMAL);
    }

    public static float damage(float baseDamage, float chargeScale) {
        return baseDamage * damageMultiplier(chargeScale);
    }
}
