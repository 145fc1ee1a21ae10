/*
 * Advances one tick of vertical motion; callers feed the returned velocity back in next tick so
 * the acceleration accumulates, while a held step zeroes it.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.phys.Vec3;

/**
 * 压力雨每刻的竖直移动：被托住时停在原处，否则按 0.035 加速下落，下落速度最多 0.7。
 */
public final class PressureRainMotion {
    public record Step(Vec3 position, double velocity) {
    }

    private PressureRainMotion() {
    }

    public static Step advance(Vec3 position, double verticalVelocity, boolean held) {
        if (held) {
            return new Step(position, 0);
        }
        double fallingVelocity = Math.max(-0.70D, verticalVelocity - 0.035D);
        return new Step(position.add(0, fallingVelocity, 0), fallingVelocity);
    }
}
