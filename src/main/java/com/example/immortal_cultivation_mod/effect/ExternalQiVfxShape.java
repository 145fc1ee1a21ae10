/*
 * Shared geometry for external qi blade VFX. A blade is a crescent along an axis from its center,
 * parameterized by t in [-1, 1] and split into 36 sections that a 128-bit BladeMask can switch on
 * or off. Thickness, tip reach and taper all derive from radius. The axis comes from the forward
 * direction and a stage index cycled through three orientations.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.phys.Vec3;

/** Shared stable, outward-facing geometry for externally held qi blades. */
public final class ExternalQiVfxShape {
    /**
     * Caps only the radius term that widens the blade, so thickness stops growing beyond radius
     * 32.
     */
    public static final double MAX_RADIUS = 32.0D;
    /**
     * Every bit of both longs is set, covering all 128 possible sections.
     */
    public static final BladeMask ALL_SECTIONS = new BladeMask(-1L, -1L);

    /** Immutable 128-section bitmask split across two longs. */
    public record BladeMask(long low, long high) {
        /**
         * Sections 0-63 live in low and 64-127 in high; section 70 is bit 6 of high.
         */
        public boolean active(int section) {
            return section < 64 ? (low & (1L << section)) != 0L : (high & (1L << (section - 64))) != 0L;
        }

        public BladeMask without(int section) {
            return section < 64 ? new BladeMask(low & ~(1L << section), high)
                    : new BladeMask(low, high & ~(1L << (section - 64)));
        }

        public BladeMask with(int section) {
            return section < 64 ? new BladeMask(low | (1L << section), high)
                    : new BladeMask(low, high | (1L << (section - 64)));
        }

        public BladeMask and(BladeMask other) {
            return new BladeMask(low & other.low, high & other.high);
        }

        public boolean empty() {
            return low == 0L && high == 0L;
        }
    }

    private ExternalQiVfxShape() {
    }

    public static int sectionCount(double radius) {
        // Fixed section count regardless of blade length.
        return 36;
    }

    /**
     * Maps section index to its start in t: each of the 36 sections spans 2/36, so section 0
     * starts at -1 and section 18 at 0.
     */
    public static double particleStart(double radius, int particle) {
        return -1.0D + particle * 2.0D / sectionCount(radius);
    }

    public static double particleEnd(double radius, int particle) {
        return particleStart(radius, particle + 1);
    }

    /**
     * Inverse of particleStart: t = 0 gives section 18. t = 1 would give 36, so it is clamped to
     * 35.
     */
    public static int section(double radius, double t) {
        int count = sectionCount(radius);
        return Math.clamp((int)Math.floor((t + 1.0D) * count * 0.5D), 0, count - 1);
    }

    /**
     * For the 36 sections this gives the low 36 bits of low set and high left at 0.
     */
    public static BladeMask allSections(double radius) {
        int count = sectionCount(radius);
        long low = count >= 64 ? -1L : (1L << count) - 1L;
        long high = count == 128 ? -1L : count > 64 ? (1L << (count - 64)) - 1L : 0L;
        return new BladeMask(low, high);
    }

    public static boolean sectionActive(BladeMask mask, double radius, double t) {
        return mask.active(section(radius, t));
    }

    /**
     * Base 0.8 plus 0.1 per block of radius, scaled down linearly below radius 1. Radius 4 gives
     * 1.2, and radius 0.5 gives 0.85 × 0.5 = 0.425.
     */
    public static double halfThickness(double radius) {
        return (0.8D + Math.clamp(radius, 0.0D, MAX_RADIUS) * 0.1D) * Math.min(1.0D, Math.max(0.0D, radius));
    }

    public static double tipExtension(double radius) {
        return halfThickness(radius) * 2.0D;
    }

    /**
     * Radius 4 reaches 4 + 2.4 = 6.4.
     */
    public static double bladeReach(double radius) {
        return radius + tipExtension(radius);
    }

    /**
     * A parabola up to the shoulder at 0.6 × radius, where it reaches 1 - 0.36 = 0.64, matching
     * the start of the linear part. Example: radius 4, t = 0.5 gives distance 3.2, past the
     * shoulder at 2.4, so the taper is 0.64 × 3.2 / 4.0 = 0.512.
     */
    public static double bladeTaper(double radius, double t) {
        double reach = bladeReach(radius);
        double distance = Math.abs(t) * reach;
        double shoulder = radius * 0.6D;
        if (distance <= shoulder) {
            double span = distance / Math.max(0.001D, radius);
            return Math.max(0.0D, 1.0D - span * span);
        }
        // Linear falloff from the shoulder to the tip.
        return 0.64D * Math.clamp((reach - distance) / (reach - shoulder), 0.0D, 1.0D);
    }

    /**
     * World up crossed with forward. A near-vertical forward makes that cross product vanish, so
     * +X is used instead.
     */
    public static Vec3 right(Vec3 forward) {
        Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).cross(forward);
        return right.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.normalize();
    }

    /**
     * floorMod makes negative stages cycle too: 0 is right plus up, 1 is right minus up, and 2 is
     * plain right.
     */
    public static Vec3 axis(Vec3 forward, int stage) {
        Vec3 right = right(forward);
        Vec3 up = forward.cross(right).normalize();
        Vec3 axis = switch (Math.floorMod(stage, 3)) {
            case 0 -> right.add(up).normalize();
            case 1 -> right.subtract(up).normalize();
            default -> right;
        };
        return axis;
    }

    /**
     * At t = 0 the point is the center. At t = ±1 it is pulled back along forward by min(0.9, 0.22
     * × radius), which is 0.88 for radius 4.
     */
    public static Vec3 crescent(Vec3 center, Vec3 forward, Vec3 axis, double radius, double t) {
        t = Math.clamp(t, -1.0D, 1.0D);
        // The ends curve back against the forward direction, forming the crescent.
        Vec3 tip = center.add(axis.scale(t * bladeReach(radius)));
        return tip.subtract(forward.scale(Math.min(0.9D, radius * 0.22D) * t * t));
    }

    /**
     * Maps a qi type id to a packed RGB color; unrecognized types get the default.
     */
    public static int color(String type) {
        return switch (type) {
            case "method_qi_fire" -> 0xFF9655;
            case "method_qi_water" -> 0x66AFE8;
            case "method_qi_ice" -> 0xADEAF6;
            case "method_qi_thunder" -> 0xB5A2FA;
            case "method_qi_earth" -> 0xD7AC78;
            case "method_qi_metal" -> 0xF4D48A;
            case "method_qi_light" -> 0xFFE9AF;
            case "method_qi_dark" -> 0x9A84C9;
            case "method_qi_wood" -> 0x83DC9A;
            case "method_qi_wind" -> 0x8FE0C7;
            case "method_qi_blood" -> 0xE45B70;
            default -> 0x94D9E9;
        };
    }
}
