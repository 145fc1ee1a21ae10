/*
 * Holds the size, speed and damage rules for asteroids as constants and stateless static
 * functions. Speeds are kept in blocks per second and converted at 20 ticks per second. Damage
 * turns into lost size at 10,000 per unit, and non-finite inputs fall back to fixed results.
 */
package com.example.immortal_cultivation_mod.entity;

/** Shared constants and formulas for the asteroid entity and spell logic. */
public final class AsteroidMechanics {

    public static final float MIN_SIZE = 0.1F;
    public static final float MAX_SIZE = 5.0F;
    /**
     * Active sizes may shrink to 0.001, far below the 0.1 floor used for a set size.
     */
    public static final float MIN_ACTIVE_SIZE = 0.001F;
    public static final float BLOCKS_PER_SIZE = 10.0F;
    public static final double TICKS_PER_SECOND = 20.0D;
    public static final double DRIFT_SPEED_BLOCKS_PER_SECOND = 5.0D;
    /**
     * 5 blocks per second is 0.25 per tick; the impact and strong-hit speeds below become 0.3 and
     * 0.5 per tick.
     */
    public static final double DRIFT_SPEED_BLOCKS_PER_TICK = DRIFT_SPEED_BLOCKS_PER_SECOND / TICKS_PER_SECOND;
    public static final double IMPACT_THRESHOLD_BLOCKS_PER_SECOND = 6.0D;
    public static final double IMPACT_THRESHOLD_BLOCKS_PER_TICK = IMPACT_THRESHOLD_BLOCKS_PER_SECOND / TICKS_PER_SECOND;
    public static final double STRONG_HIT_SPEED_BLOCKS_PER_SECOND = 10.0D;
    public static final double STRONG_HIT_SPEED_BLOCKS_PER_TICK = STRONG_HIT_SPEED_BLOCKS_PER_SECOND / TICKS_PER_SECOND;
    public static final float COLLISION_DAMAGE_PER_BLOCK_PER_SECOND = 1000.0F;
    public static final float STRONG_HIT_DAMAGE_PER_SIZE = 1000.0F;
    /** Damage needed to remove one unit of asteroid size. */
    public static final float DAMAGE_PER_SIZE_LOST = 10_000.0F;

    private AsteroidMechanics() {
    }

    public static float clampSize(float size) {
        // Non-finite input returns the minimum, because NaN would otherwise pass straight through
        // Math.max and Math.min.
        if (!Float.isFinite(size)) {
            return MIN_SIZE;
        }
        return Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
    }

    public static float clampActiveSize(float size) {
        if (!Float.isFinite(size)) {
            return MIN_SIZE;
        }
        return Math.max(MIN_ACTIVE_SIZE, Math.min(MAX_SIZE, size));
    }

    /**
     * Size 2.5 gives 25 blocks; size 0 is raised to 0.001, giving 0.01 blocks.
     */
    public static float diameter(float size) {
        return clampActiveSize(size) * BLOCKS_PER_SIZE;
    }

    public static double blocksPerTick(double blocksPerSecond) {
        return blocksPerSecond / TICKS_PER_SECOND;
    }

    public static double blocksPerSecond(double blocksPerTick) {
        return blocksPerTick * TICKS_PER_SECOND;
    }

    public static boolean isDamagingImpact(double speedBlocksPerSecond) {
        return Double.isFinite(speedBlocksPerSecond)
                && speedBlocksPerSecond >= IMPACT_THRESHOLD_BLOCKS_PER_SECOND;
    }

    public static float collisionDamage(double speedBlocksPerSecond) {
        if (!Double.isFinite(speedBlocksPerSecond) || speedBlocksPerSecond <= 0.0D) {
            return 0.0F;
        }
        double damage = speedBlocksPerSecond * COLLISION_DAMAGE_PER_BLOCK_PER_SECOND;
        // 6 blocks per second gives 6,000 damage; the cap stops a huge speed from casting to float
        // infinity.
        return (float) Math.min(Float.MAX_VALUE, damage);
    }

    /**
     * A size-2 asteroid needs 2,000 damage in one hit for it to count as strong.
     */
    public static float strongHitThreshold(float preHitSize) {
        return clampActiveSize(preHitSize) * STRONG_HIT_DAMAGE_PER_SIZE;
    }

    public static boolean isStrongHit(float damage, float preHitSize) {
        return Float.isFinite(damage) && damage >= strongHitThreshold(preHitSize);
    }

    public static float sizeLost(float damage) {
        if (!Float.isFinite(damage) || damage <= 0.0F) {
            return 0.0F;
        }
        return damage / DAMAGE_PER_SIZE_LOST;
    }

    public static float sizeAfterDamage(float preHitSize, float damage) {
        // Size 2 hit for 5,000 loses 0.5 and keeps 1.5; anything left below 0.001 returns exactly
        // 0.
        float remaining = clampActiveSize(preHitSize) - sizeLost(damage);
        return remaining < MIN_ACTIVE_SIZE ? 0.0F : remaining;
    }
}
