/*
 * Eases a look pitch toward a clamped target and splits that pitch across two neck bones and the
 * head.
 */
package com.example.immortal_cultivation_mod.physics;

import net.minecraft.util.Mth;

/** Eases the dragon's vertical look and spreads it over the neck and head bones. */
public final class DragonLookPose {
    public static float advance(float current, float desired) {
        if (!Float.isFinite(current)) current = 0;
        desired = Float.isFinite(desired) ? Mth.clamp(desired, -40, 50) : 0;
        float difference = desired - current;
        // Within 0.02 of the target the value snaps to it, so easing ends exactly; otherwise it
        // moves a quarter of the gap, capped at 4 degrees.
        if (Math.abs(difference) < 0.02F) return desired;
        return current + Mth.clamp(difference * 0.25F, -4, 4);
    }

    public static float rotation(String bone, float pitch) {
        float amount = -pitch;
        // The three shares sum to 1, so pitch -40 turns the head 16 degrees and the whole chain
        // 40.
        return amount * switch (bone) {
            case "neck_1" -> 0.25F;
            case "neck_2" -> 0.35F;
            case "head" -> 0.4F;
            default -> 0;
        };
    }

    private DragonLookPose() {}
}
