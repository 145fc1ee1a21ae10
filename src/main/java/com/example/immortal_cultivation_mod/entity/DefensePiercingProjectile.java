/*
 * Marks projectile entities that ignore part of a target's defense and scale shield damage. The
 * static helpers resolve both values from a DamageSource by checking its direct entity.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.companion.XuanjinCombat;

import net.minecraft.world.damagesource.DamageSource;

public interface DefensePiercingProjectile {
    /** Fraction of the target's defense that is bypassed, clamped to 0..1 by callers. */
    float defenseBypass();

    /** Multiplier applied to shield damage; defaults to 1.0. */
    default float shieldDamageMultiplier() {
        return 1.0F;
    }

    static DefensePiercingProjectile from(DamageSource source) {
        return source != null && source.getDirectEntity() instanceof DefensePiercingProjectile p ? p : null;
    }

    static float defenseBypass(DamageSource source) {
        DefensePiercingProjectile p = from(source);
        // Non-projectile sources fall back to XuanjinCombat.penetration. A projectile's own value
        // is clamped here, so 1.4 becomes 1.0 and -0.2 becomes 0.
        return p == null ? XuanjinCombat.penetration(source) : Math.max(0.0F, Math.min(1.0F, p.defenseBypass()));
    }

    static float shieldMultiplier(DamageSource source) {
        DefensePiercingProjectile p = from(source);
        // Negative multipliers clamp to 0, and there is no upper bound, so 2.5 stays 2.5.
        return p == null ? 1.0F : Math.max(0.0F, p.shieldDamageMultiplier());
    }
}
