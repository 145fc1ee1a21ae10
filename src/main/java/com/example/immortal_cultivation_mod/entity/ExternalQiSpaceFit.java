/*
 * Reduces an outward-Qi radius so the cone or blade fits the open space around a player. fit first
 * returns the radius unchanged if auto-fit is off. Otherwise it casts rays both ways along each
 * world axis from a point just below the eyes. It also returns the radius unchanged when no
 * ceiling or opposing wall pair encloses the player, or when the full size already fits. Otherwise
 * it binary-searches the largest radius that fits. fits converts a radius into a half-extent per
 * world axis and compares it against the clearance found on that axis.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ExternalQiSpaceFit {
    /**
     * Walls farther than this count as absent, because clearance reports infinity for a miss.
     */
    private static final double PROBE_DISTANCE = 6.0;
    /**
     * Subtracted from each clearance so the shape stops just short of the wall surface.
     */
    private static final double MARGIN = 0.08;

    private ExternalQiSpaceFit() {
    }

    public static double fit(ServerPlayer player, Vec3 forward, int stage,
                             double radius, boolean cone) {
        if (!QiInfusedWeapon.outwardQiAutoFitEnabled(player)) {
            return radius;
        }
        // Probing starts 0.42 below eye level, not at the eye itself.
        Vec3 center = player.getEyePosition().add(0.0, -0.42, 0.0);
        Vec3[] directions = {new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), new Vec3(0.0, 0.0, 1.0)};
        double[] positive = new double[3];
        double[] negative = new double[3];
        for (int i = 0; i < 3; i++) {
            positive[i] = clearance(player, center, directions[i]);
            negative[i] = clearance(player, center, directions[i].scale(-1.0));
        }
        // Only shrink when a ceiling or a pair of opposite walls encloses the player.
        boolean enclosed = Double.isFinite(positive[1])
                || (Double.isFinite(positive[0]) && Double.isFinite(negative[0]))
                || (Double.isFinite(positive[2]) && Double.isFinite(negative[2]));
        if (!enclosed) {
            return radius;
        }
        // Each axis is limited by its nearer wall, minus a small margin.
        double[] available = new double[3];
        for (int i = 0; i < 3; i++) {
            // With walls at 2.0 and 3.5 on x, available is 1.92. An axis open on both sides stays
            // infinite and never limits the fit.
            available[i] = Math.max(0.0, Math.min(positive[i], negative[i]) - MARGIN);
        }
        Vec3 axis = ExternalQiVfxShape.axis(forward, stage);
        // The cross product gives the direction across the blade's thickness, normal to both
        // forward and the blade axis.
        Vec3 perpendicular = forward.cross(axis).normalize();
        if (fits(radius, forward, axis, perpendicular, available, cone)) {
            return radius;
        }

        // The search never returns less than min(radius, 0.05). Fourteen halvings shrink the
        // interval to (radius − 0.05)/16384, and low always holds a value that fit or the floor.
        double low = 0.05;
        double high = radius;
        for (int iteration = 0; iteration < 14; iteration++) {
            double candidate = (low + high) * 0.5;
            if (fits(candidate, forward, axis, perpendicular, available, cone)) {
                low = candidate;
            } else {
                high = candidate;
            }
        }
        // The min covers a requested radius already below the 0.05 floor.
        return Math.min(radius, low);
    }

    private static boolean fits(double radius, Vec3 forward, Vec3 axis,
                                Vec3 perpendicular, double[] available, boolean cone) {
        for (int i = 0; i < 3; i++) {
            double direction = component(forward, i);
            double extent;
            if (cone) {
                // This is the cone's sideways spread seen on axis i. With forward along +x, it is
                // 0 on x and the full radius on y and z.
                extent = radius * Math.sqrt(Math.max(0.0, 1.0 - direction * direction));
            } else {
                // Blade reach along its axis, half thickness across it and a forward depth of
                // min(0.9, 0.22·radius) are projected onto axis i and summed. At radius 2 the
                // depth term is 0.44.
                extent = ExternalQiVfxShape.bladeReach(radius) * Math.abs(component(axis, i))
                        + ExternalQiVfxShape.halfThickness(radius)
                        * Math.abs(component(perpendicular, i))
                        + Math.min(0.9, radius * 0.22) * Math.abs(direction);
            }
            if (extent > available[i]) {
                return false;
            }
        }
        return true;
    }

    private static double component(Vec3 vector, int axis) {
        return axis == 0 ? vector.x : axis == 1 ? vector.y : vector.z;
    }

    private static double clearance(ServerPlayer player, Vec3 from, Vec3 direction) {
        ServerLevel level = player.serverLevel();
        // Points 0 through 6 along the ray are checked for loaded chunks. If any one is unloaded,
        // that direction counts as open.
        for (int step = 0; step <= PROBE_DISTANCE; step++) {
            if (!level.hasChunkAt(BlockPos.containing(
                    from.add(direction.scale(step))))) {
                return Double.POSITIVE_INFINITY;
            }
        }
        // Collision shapes are tested and fluids ignored. A hit gives the straight-line distance
        // to the contact point.
        BlockHitResult hit = level.clip(new ClipContext(
                from, from.add(direction.scale(PROBE_DISTANCE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY
                : from.distanceTo(hit.getLocation());
    }
}
