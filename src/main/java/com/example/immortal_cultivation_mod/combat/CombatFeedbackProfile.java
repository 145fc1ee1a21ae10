package com.example.immortal_cultivation_mod.combat;

import net.minecraft.util.Mth;

/** Pure, side/state-free equations for all hit and landing feedback. */
public final class CombatFeedbackProfile {
    public static final float HEAVY = 0.45F;
    public static final float MASSIVE = 0.80F;

    private CombatFeedbackProfile() {
    }

    /**
     * Returns 0 for non-finite or non-positive damage, otherwise a value in [0.12, 1]. Health
     * below 20 or non-finite is treated as 20. Example: 50 damage on 10,000 health gives
     * log1p(6.25)/log(101) ≈ 0.429, so 0.12 + 0.429 × 0.88 ≈ 0.50, which is heavy.
     */
    public static float hitIntensity(float damage, float maximumHealth) {
        if (!Float.isFinite(damage) || damage <= 0.0F) {
            return 0.0F;
        }
        float health = Float.isFinite(maximumHealth) ? Math.max(20.0F, maximumHealth) : 20.0F;
        // The absolute term grows logarithmically with raw damage so large hits
        // stay distinct even on high maximum health; the relative term is only
        // a capped floor based on the share of maximum health.
        double absolute = Math.log1p(damage / 8.0) / Math.log(101.0);
        // The share of health can lift intensity to at most 0.6, so it alone never reaches
        // massive.
        double relative = Math.min(0.6, damage / health * 0.80);
        return Mth.clamp((float) Math.max(0.12 + absolute * 0.88, relative),
            0.12F, 1.0F);
    }

    /**
     * Needs at least 4 air ticks, 2.5 blocks of descent and downward speed of 0.25 or more. A 2.5
     * block fall gives 0.18; 1.0 is reached at about 17.4 blocks.
     */
    public static float landingIntensity(double descent, double downwardSpeed, int airTicks) {
        if (!Double.isFinite(descent) || !Double.isFinite(downwardSpeed) || airTicks < 4
            || descent < 2.5 || downwardSpeed < 0.25) {
            return 0.0F;
        }
        return Mth.clamp((float) (0.18 + (descent - 2.5) * 0.055), 0.18F, 1.0F);
    }

    public static boolean heavy(float intensity) {
        return intensity >= HEAVY;
    }

    public static boolean massive(float intensity) {
        return intensity >= MASSIVE;
    }
}
