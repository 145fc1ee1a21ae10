package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.phys.Vec3;

/** Deterministic geometry and staging shared by combat impact VFX. */
public final class CombatImpactShapes {
    private CombatImpactShapes() {}

    /** Intensity from which an impact counts as massive and its stages are spread out in time. */
    private static final float MASSIVE = 0.8F;

    /** Impact stages in the order a massive hit shows them. */
    public enum Stage {
        /**
         * Delays are in ticks for massive hits. Tick 5 is skipped, so falling energy starts two
         * ticks after dust and not one.
         */
        FLASH(0.0D), SHOCKWAVE(1.0D), CRACK(2.0D), DEBRIS(3.0D), DUST(4.0D), FALLING_ENERGY(6.0D);

        private final double massiveDelay;

        Stage(double massiveDelay) {
            this.massiveDelay = massiveDelay;
        }
    }

    /** Orthonormal frame of an impact: forward along the attack, right and up span the hit plane. */
    public record Basis(Vec3 forward, Vec3 right, Vec3 up) {}

    public static Basis basis(Vec3 direction) {
        // A null, non-finite or near-zero direction (length under 1e-4) falls back to +Z, so
        // normalize never divides by zero.
        Vec3 forward = direction == null || !finite(direction) || direction.lengthSqr() < 1.0E-8D
                ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
        // A near-vertical attack takes world north as its reference instead of world up.
        Vec3 reference = Math.abs(forward.y) > 0.98D ? new Vec3(0.0D, 0.0D, 1.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        // Crossing with a reference almost parallel to forward would give a near-zero vector. The
        // 0.98 switch keeps the two well apart.
        Vec3 right = forward.cross(reference).normalize();
        // Right and forward are orthogonal unit vectors, so this is already unit length.
        // Normalizing again only trims rounding error.
        Vec3 up = right.cross(forward).normalize();
        return new Basis(forward, right, up);
    }

    /**
     * Rejects NaN and infinite components, which would otherwise spread through every derived
     * point.
     */
    public static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /** Point at the given angle on a circle around the centre in the plane across the attack. */
    public static Vec3 ringPoint(Vec3 center, Basis basis, double radius, double angle) {
        return center.add(basis.right().scale(Math.cos(angle) * radius)).add(basis.up().scale(Math.sin(angle) * radius));
    }

    /** Point past the target along the attack: its width plus the given distance behind the contact. */
    public static Vec3 behind(Vec3 center, Basis basis, double targetWidth, double distance) {
        return center.add(basis.forward().scale(targetWidth + distance));
    }

    /** Ticks a stage waits after impact; only massive hits stage their effects. */
    public static double delay(Stage stage, float strength) {
        // Below 0.8, every stage starts at tick 0 together.
        return strength >= MASSIVE ? stage.massiveDelay : 0.0D;
    }

    /** Ticks since the stage started; negative while it is still scheduled. */
    public static double elapsed(Stage stage, float strength, double age) {
        // For example, at age 2.5 with strength 0.9, CRACK has run for 0.5 ticks and DUST stands
        // at -1.5.
        return age - delay(stage, strength);
    }

    /** Seeded value in 0..1 that stays the same for one seed and index. */
    public static double variation(int seed, int index) {
        // The int seed and index widen to long before multiplying, so the products wrap in 64 bits
        // and not 32.
        long h = seed * 0x9E3779B97F4A7C15L + index * 0xC2B2AE3D27D4EB4FL;
        // Each shift-xor and multiply round spreads every input bit across the result, so
        // neighbouring indices give unrelated values.
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits times 2^-53 fill a double's mantissa. This gives a value in [0, 1) that
        // never reaches 1.
        return (h >>> 11) * 0x1.0p-53;
    }
}
