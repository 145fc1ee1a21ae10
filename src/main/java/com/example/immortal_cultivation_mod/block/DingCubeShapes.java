/*
 * Builds two fixed hull shapes, each as the union of many axis-aligned boxes. The boxes are given
 * in sixteenths of a block, as Block.box takes them, so 16 units make one block. Coordinates below
 * 0 or above 16 reach into neighbouring cells. Each method ORs its list of boxes into one
 * VoxelShape and then optimizes it. The class holds no state, and every call builds a fresh shape.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds only static factory methods. Being final, it cannot be subclassed.
 */
final class DingCubeShapes {
    /**
     * Returns the smaller hull. Its boxes span -4 to 20 on x and z and 0 to 24 on y. In blocks
     * that is -0.25 to 1.25 across and 1.5 tall, so it overhangs the anchor cell by a quarter
     * block on every side and reaches half a block into the cell above.
     */
    static VoxelShape iron() {
        // The boxes may overlap or touch, because the union absorbs shared volume. For example,
        // Block.box(-2, 0, -2, 2, 2, 4) covers x from -0.125 to 0.125, y from 0 to 0.125 and z
        // from -0.125 to 0.25 in block units. optimize() returns an equivalent shape rebuilt from
        // merged boxes, and the enclosed volume stays the same.
        return Shapes.or(
                Block.box(-2, 0, -2, 2, 2, 4),
                Block.box(12, 0, -2, 18, 8, 4),
                Block.box(-2, 0, 12, 4, 8, 16),
                Block.box(14, 0, 12, 18, 8, 16),
                Block.box(-2, 2, 0, 4, 8, 4),
                Block.box(0, 2, 10, 4, 8, 12),
                Block.box(12, 2, 12, 14, 8, 16),
                Block.box(-2, 4, -2, 12, 18, 0),
                Block.box(-4, 4, 0, -2, 18, 16),
                Block.box(4, 4, 0, 12, 8, 18),
                Block.box(18, 4, 0, 20, 18, 16),
                Block.box(-2, 4, 4, 4, 8, 10),
                Block.box(12, 4, 4, 18, 8, 12),
                Block.box(-2, 4, 10, 0, 18, 12),
                Block.box(-2, 4, 16, 4, 18, 18),
                Block.box(12, 4, 16, 18, 18, 18),
                Block.box(0, 6, -4, 2, 18, -2),
                Block.box(14, 6, -4, 16, 18, -2),
                Block.box(-4, 6, -2, -2, 18, 0),
                Block.box(18, 6, -2, 20, 18, 0),
                Block.box(-4, 6, 16, -2, 18, 18),
                Block.box(18, 6, 16, 20, 18, 18),
                Block.box(0, 6, 18, 2, 18, 20),
                Block.box(14, 6, 18, 16, 18, 20),
                Block.box(-2, 8, -4, 0, 18, -2),
                Block.box(2, 8, -4, 14, 18, -2),
                Block.box(16, 8, -4, 18, 18, 16),
                Block.box(12, 8, -2, 16, 18, 0),
                Block.box(-2, 8, 0, 0, 18, 10),
                Block.box(-2, 8, 12, 0, 18, 16),
                Block.box(4, 8, 16, 12, 24, 20),
                Block.box(-2, 8, 18, 0, 18, 20),
                Block.box(2, 8, 18, 4, 18, 20),
                Block.box(12, 8, 18, 14, 18, 20),
                Block.box(16, 8, 18, 18, 18, 20),
                Block.box(4, 18, -4, 12, 24, 0)).optimize();
    }

    /**
     * Returns the larger hull. x runs from -6 to 22, z from -10 to 26 and y from 0 to 32. In
     * blocks it spans -0.375 to 1.375 on x, -0.625 to 1.625 on z and two full blocks in height. It
     * therefore reaches into the cell above and into the neighbouring cells on all four sides.
     */
    static VoxelShape bronze() {
        // Uses the same union-then-optimize step as the smaller hull. Block.box(6, 30, 6, 12, 32,
        // 10) is the only piece that reaches 32, and it alone sets the top at exactly 2.0 blocks.
        // Pieces with z below 0 or above 16 lie outside the anchor's unit cube, so a test against
        // that cube alone would miss them.
        return Shapes.or(
                Block.box(4, 0, -4, 12, 12, 0),
                Block.box(-4, 0, 10, 2, 12, 14),
                Block.box(14, 0, 10, 20, 12, 14),
                Block.box(-2, 0, 14, 2, 18, 16),
                Block.box(14, 0, 14, 18, 18, 16),
                Block.box(6, 4, -6, 10, 28, -4),
                Block.box(4, 4, 0, 12, 12, 2),
                Block.box(2, 4, 12, 4, 12, 14),
                Block.box(12, 4, 12, 14, 12, 14),
                Block.box(-4, 4, 14, -2, 24, 16),
                Block.box(18, 4, 14, 20, 24, 16),
                Block.box(2, 8, -4, 4, 12, 12),
                Block.box(12, 8, -4, 14, 12, 12),
                Block.box(0, 8, -2, 2, 12, 10),
                Block.box(14, 8, -2, 16, 12, 10),
                Block.box(-2, 8, 0, 0, 12, 10),
                Block.box(16, 8, 0, 18, 12, 10),
                Block.box(-4, 8, 2, -2, 26, 10),
                Block.box(4, 8, 2, 12, 12, 20),
                Block.box(18, 8, 2, 20, 26, 10),
                Block.box(2, 8, 14, 4, 12, 20),
                Block.box(12, 8, 14, 14, 12, 20),
                Block.box(0, 8, 16, 2, 26, 18),
                Block.box(14, 8, 16, 16, 26, 18),
                Block.box(-2, 10, -4, 2, 22, -2),
                Block.box(14, 10, -4, 18, 22, -2),
                Block.box(-4, 10, -2, 0, 22, 0),
                Block.box(16, 10, -2, 20, 22, 0),
                Block.box(-4, 10, 0, -2, 24, 2),
                Block.box(18, 10, 0, 20, 24, 2),
                Block.box(-6, 10, 6, -4, 24, 10),
                Block.box(20, 10, 6, 22, 24, 10),
                Block.box(-4, 10, 16, 0, 22, 18),
                Block.box(16, 10, 16, 20, 22, 18),
                Block.box(-2, 10, 18, 2, 22, 20),
                Block.box(14, 10, 18, 18, 22, 20),
                Block.box(6, 10, 20, 10, 28, 22),
                Block.box(2, 12, -6, 6, 14, 0),
                Block.box(10, 12, -6, 14, 14, 0),
                Block.box(6, 12, -4, 10, 26, -2),
                Block.box(0, 12, -2, 2, 18, 2),
                Block.box(14, 12, -2, 16, 18, 2),
                Block.box(-2, 12, 0, 0, 14, 6),
                Block.box(16, 12, 0, 18, 14, 6),
                Block.box(-6, 12, 2, -4, 24, 6),
                Block.box(20, 12, 2, 22, 24, 6),
                Block.box(-6, 12, 10, 0, 14, 14),
                Block.box(16, 12, 10, 22, 14, 14),
                Block.box(2, 12, 16, 6, 14, 22),
                Block.box(10, 12, 16, 14, 14, 22),
                Block.box(6, 12, 18, 10, 26, 20),
                Block.box(2, 14, -6, 6, 24, -2),
                Block.box(10, 14, -6, 14, 24, -2),
                Block.box(2, 14, -2, 4, 28, 0),
                Block.box(12, 14, -2, 14, 28, 0),
                Block.box(-2, 14, 0, 0, 26, 4),
                Block.box(16, 14, 0, 18, 26, 4),
                Block.box(-6, 14, 10, -2, 24, 14),
                Block.box(18, 14, 10, 22, 24, 14),
                Block.box(-2, 14, 12, 0, 28, 14),
                Block.box(16, 14, 12, 18, 28, 14),
                Block.box(2, 14, 16, 4, 24, 22),
                Block.box(12, 14, 16, 14, 24, 22),
                Block.box(4, 14, 18, 6, 26, 22),
                Block.box(10, 14, 18, 12, 26, 22),
                Block.box(4, 18, -8, 12, 30, -6),
                Block.box(0, 18, -2, 2, 26, 0),
                Block.box(14, 18, -2, 16, 26, 0),
                Block.box(-2, 18, 14, 0, 26, 16),
                Block.box(16, 18, 14, 18, 26, 16),
                Block.box(4, 18, 22, 12, 30, 24),
                Block.box(0, 22, -4, 2, 24, -2),
                Block.box(14, 22, -4, 16, 24, -2),
                Block.box(-2, 22, -2, 0, 26, 0),
                Block.box(4, 22, -2, 12, 28, 0),
                Block.box(16, 22, -2, 18, 26, 0),
                Block.box(0, 22, 0, 2, 28, 2),
                Block.box(14, 22, 0, 16, 28, 2),
                Block.box(-2, 22, 4, 0, 28, 12),
                Block.box(16, 22, 4, 18, 28, 12),
                Block.box(0, 22, 14, 2, 28, 16),
                Block.box(14, 22, 14, 16, 28, 16),
                Block.box(-2, 22, 16, 0, 26, 18),
                Block.box(4, 22, 16, 12, 28, 18),
                Block.box(16, 22, 16, 18, 26, 18),
                Block.box(0, 22, 18, 2, 24, 20),
                Block.box(14, 22, 18, 16, 24, 20),
                Block.box(4, 24, -6, 6, 26, -2),
                Block.box(10, 24, -6, 12, 26, -2),
                Block.box(2, 24, -4, 4, 26, -2),
                Block.box(12, 24, -4, 14, 26, -2),
                Block.box(2, 24, 0, 14, 28, 2),
                Block.box(0, 24, 2, 4, 28, 4),
                Block.box(12, 24, 2, 16, 28, 4),
                Block.box(0, 24, 4, 2, 28, 14),
                Block.box(14, 24, 4, 16, 28, 14),
                Block.box(-4, 24, 10, -2, 26, 14),
                Block.box(18, 24, 10, 20, 26, 14),
                Block.box(2, 24, 12, 4, 26, 20),
                Block.box(12, 24, 12, 14, 26, 20),
                Block.box(4, 24, 14, 12, 28, 16),
                Block.box(4, 26, -10, 12, 30, -8),
                Block.box(4, 26, -6, 6, 28, -4),
                Block.box(10, 26, -6, 12, 28, -4),
                Block.box(-2, 26, 2, 0, 28, 4),
                Block.box(4, 26, 2, 12, 30, 14),
                Block.box(16, 26, 2, 18, 28, 4),
                Block.box(2, 26, 4, 4, 28, 18),
                Block.box(12, 26, 4, 14, 28, 18),
                Block.box(4, 26, 20, 6, 28, 22),
                Block.box(10, 26, 20, 12, 28, 22),
                Block.box(4, 26, 24, 12, 30, 26),
                Block.box(6, 28, 0, 10, 30, 2),
                Block.box(2, 28, 4, 4, 30, 12),
                Block.box(12, 28, 4, 14, 30, 12),
                Block.box(6, 28, 14, 10, 30, 16),
                Block.box(6, 30, 6, 12, 32, 10)).optimize();
    }
}
