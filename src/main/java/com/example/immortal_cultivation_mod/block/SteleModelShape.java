/*
 * Builds the north-facing outline of a stele as a union of stacked boxes in pixel units, where
 * Block.box divides by 16. The boxes rise from a wide base about 3.4 pixels tall, through a
 * narrower shaft, to a tapering cap just above 32 pixels, so the shape is about two blocks tall.
 * The base slightly overhangs the block on both X sides, from -0.34 to 16.745 pixels. optimize
 * merges the union into a simpler shape.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class SteleModelShape {
    private SteleModelShape() {
    }

    /**
     * Builds a new shape on every call rather than returning a cached one.
     */
    static VoxelShape north() {
        return Shapes.or(
                Block.box(-0.34, 0, 4.37, 16.745, 3.375, 11.63),
                Block.box(-0.34, 3.375, 4.19, 16.745, 3.75, 11.81),
                Block.box(-0.34, 3.75, 4.115, 16.745, 4.125, 11.885),
                Block.box(0.56, 4.125, 5.03, 15.8, 5.625, 10.97),
                Block.box(0.56, 5.625, 4.970, 15.8, 6, 11.030),
                Block.box(0.560, 6, 4.790, 15.800, 6.375, 11.210),
                Block.box(0.695, 6.375, 4.985, 15.665, 6.75, 11.015),
                Block.box(1.4, 6.75, 6.035, 14.6, 15.75, 9.965),
                Block.box(1.4, 15.75, 6.035, 14.66, 16.125, 9.965),
                Block.box(1.4, 16.125, 6.035, 14.6, 21.75, 9.965),
                Block.box(1.355, 21.750, 6.035, 14.600, 22.500, 9.965),
                Block.box(1.4, 22.5, 6.035, 14.6, 25.5, 9.965),
                Block.box(1.4, 25.5, 6.035, 14.63, 25.875, 9.965),
                Block.box(1.4, 25.875, 6.035, 14.66, 26.25, 9.965),
                Block.box(1.4, 26.25, 6.035, 14.6, 27, 9.965),
                Block.box(1.4, 27, 6.02, 14.6, 28.125, 9.98),
                Block.box(1.91, 28.125, 6.02, 14.09, 28.5, 9.98),
                Block.box(2.405, 28.5, 6.02, 13.595, 28.875, 9.98),
                Block.box(2.765, 28.875, 6.02, 13.235, 29.250, 9.980),
                Block.box(3.095, 29.250, 6.02, 12.905, 29.625, 9.980),
                Block.box(3.395, 29.625, 6.02, 12.605, 30.000, 9.980),
                Block.box(3.710, 30.000, 6.020, 12.290, 30.375, 9.980),
                Block.box(4.055, 30.375, 6.020, 11.945, 30.750, 9.980),
                Block.box(4.505, 30.750, 6.020, 11.495, 31.125, 9.980),
                Block.box(5.060, 31.125, 6.230, 10.940, 31.500, 9.770),
                Block.box(5.720, 31.500, 6.230, 10.280, 31.875, 9.770),
                Block.box(6.680, 31.875, 6.230, 9.320, 32.09991, 9.770)
        ).optimize();
    }
}
