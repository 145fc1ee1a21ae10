/*
 * Turns an anchor's motion into pitch and roll. Each advance call measures velocity from the
 * anchor's movement since the last call and smooths it to get acceleration. Two damped springs are
 * then driven toward angles proportional to that acceleration along forward and right.
 */
package com.example.immortal_cultivation_mod.physics;

import net.minecraft.world.phys.Vec3;

/** Smooth two-axis follow-through from anchor acceleration. */
public final class LanternSwing {
    public static final double MAX_ANGLE = 32;
    private Vec3 anchor;
    private Vec3 velocity = Vec3.ZERO;
    private double pitch, roll, pitchSpeed, rollSpeed, time;

    public double pitch() { return pitch; }
    public double roll() { return roll; }

    public void advance(double now, Vec3 next, Vec3 right, Vec3 forward) {
        double dt = now - time;
        // The first call, a clock going backwards, a gap over 0.25 seconds or a jump beyond 4
        // blocks (16 is squared distance) reset the state instead of measuring a huge velocity.
        if (anchor == null || dt < 0 || dt > 0.25 || next.distanceToSqr(anchor) > 16) {
            anchor = next;
            velocity = Vec3.ZERO;
            time = now;
            rollSpeed = pitchSpeed = roll = pitch = 0;
            return;
        }
        // A repeated timestamp returns before dividing by dt, leaving the angles unchanged.
        if (dt <= 1.0e-6) return;
        Vec3 measured = next.subtract(anchor).scale(1.0 / dt);
        Vec3 filtered = velocity.lerp(measured, 1.0 - Math.exp(-12.0 * dt));
        Vec3 acceleration = filtered.subtract(velocity).scale(1.0 / dt);
        double targetPitch = Math.clamp(-acceleration.dot(forward) * 2.6, -24, 24);
        double targetRoll = Math.clamp(acceleration.dot(right) * 2.6, -24, 24);
        // Substeps are at most 1/120 second; dt 0.05 gives 6 steps, keeping the spring stable on
        // long frames.
        int steps = Math.max(1, (int) Math.ceil(dt * 120));
        double step = dt / steps;
        for (int i = 0; i < steps; i++) {
            pitchSpeed += (32 * (targetPitch - pitch) - 4.8 * pitchSpeed) * step;
            rollSpeed += (32 * (targetRoll - roll) - 4.8 * rollSpeed) * step;
            pitch = Math.clamp(pitch + pitchSpeed * step, -MAX_ANGLE, MAX_ANGLE);
            roll = Math.clamp(roll + rollSpeed * step, -MAX_ANGLE, MAX_ANGLE);
        }
        anchor = next;
        velocity = filtered;
        time = now;
    }
}
