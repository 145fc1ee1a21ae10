/*
 * Four ship tiers, each with a level, dimension, top speed, energy capacity and border colour,
 * looked up by numeric level.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import net.minecraft.util.Mth;

public enum LingzhouTier {
    LOW(1, 100, 0.22D, 25_000, 0x66D9C7),
    MEDIUM(2, 200, 0.28D, 50_000, 0x62A8FF),
    HIGH(3, 400, 0.36D, 100_000, 0xD7A84A),
    SECT(4, 800, 0.46D, 250_000, 0xD985FF);

    private final int level;
    private final int dimension;
    private final double maximumSpeed;
    private final int energyCapacity;
    private final int borderColor;

    LingzhouTier(int level, int dimension, double maximumSpeed, int energyCapacity, int borderColor) {
        this.level = level;
        this.dimension = dimension;
        this.maximumSpeed = maximumSpeed;
        this.energyCapacity = energyCapacity;
        this.borderColor = borderColor;
    }

    public int level() { return level; }
    public int dimension() { return dimension; }
    /**
     * The number of zhenpan required equals the tier level.
     */
    public int requiredZhenpan() { return level; }
    public double maximumSpeed() { return maximumSpeed; }
    public int energyCapacity() { return energyCapacity; }
    public int borderColor() { return borderColor; }

    /**
     * Out-of-range levels are clamped: 0 or below gives LOW, 9 gives SECT, and 3 maps to index 2,
     * HIGH.
     */
    public static LingzhouTier byLevel(int level) {
        return values()[Mth.clamp(level, 1, values().length) - 1];
    }
}
