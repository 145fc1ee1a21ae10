/*
 * Block entity with no stored data; the pattern tables are static constants. Each pattern lists
 * four circles two blocks from the marker: FOG and INVERTED on the x and z axes, FORCEFIELD on the
 * diagonals.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Marks an old combo; getPattern gives the circles each combo type stood on, as offsets from the
 * marker before rotation.
 */
public class ComboBlockEntity extends BlockEntity {
    private static final PatternEntry[] FOG = {
            new PatternEntry(2, 0, CircleType.REGENERATION), new PatternEntry(-2, 0, CircleType.REGENERATION),
            new PatternEntry(0, 2, CircleType.REGENERATION), new PatternEntry(0, -2, CircleType.REGENERATION)};
    private static final PatternEntry[] INVERTED = {
            new PatternEntry(2, 0, CircleType.ATTACK), new PatternEntry(-2, 0, CircleType.ATTACK),
            new PatternEntry(0, 2, CircleType.DEFENSE), new PatternEntry(0, -2, CircleType.DEFENSE)};
    private static final PatternEntry[] FORCEFIELD = {
            new PatternEntry(2, 2, CircleType.DEFENSE), new PatternEntry(-2, 2, CircleType.DEFENSE),
            new PatternEntry(2, -2, CircleType.DEFENSE), new PatternEntry(-2, -2, CircleType.DEFENSE)};

    public ComboBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COMBO_BE.get(), pos, state);
    }

    /**
     * Returns a fresh copy of the array, so a caller can reorder or overwrite entries without
     * changing the shared table; the record entries themselves are immutable.
     */
    public static PatternEntry[] getPattern(ComboType type) {
        return switch (type) {
            case FOG -> FOG.clone();
            case INVERTED -> INVERTED.clone();
            case FORCEFIELD -> FORCEFIELD.clone();
        };
    }

    /**
     * dx and dz are horizontal block offsets from the marker. For example, INVERTED puts attack
     * circles at x ±2 and defense circles at z ±2.
     */
    public record PatternEntry(int dx, int dz, CircleType type) {
    }
}
