/*
 * Iterator over the blocks whose centres lie inside an AABB, clamped to 64 blocks horizontally and
 * 128 vertically around the box centre. It walks one column at a time, top to bottom, then jumps a
 * fixed stride to the next column, starting at a column chosen from the seed. The constructor
 * fixes all bounds and the stride.
 */
package com.example.immortal_cultivation_mod.spell;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** Visits every block in the clamped bounds once, column by column, with a seed-dependent column order. */
final class SpellFractureTraversal implements Iterator<BlockPos> {
    /**
     * next returns this same object each time, so callers must copy it before keeping it.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxY;
    private final int width;
    private final int columns;
    private final int stride;
    private int column;
    private int visited;
    private int y;

    SpellFractureTraversal(final AABB bounds, final long seed) {
        final BlockPos center = BlockPos.containing(bounds.getCenter());
        // ceil(min − 0.5) is the lowest block whose centre is inside the box; for minX = −16 it
        // gives −16, and ceil(15.5) − 1 gives 15 at the top.
        this.minX = Math.max(center.getX() - 64, (int) Math.ceil(bounds.minX - 0.5));
        this.minY = Math.max(center.getY() - 128, (int) Math.ceil(bounds.minY - 0.5));
        this.minZ = Math.max(center.getZ() - 64, (int) Math.ceil(bounds.minZ - 0.5));
        final int maxX = Math.min(center.getX() + 64,
            (int) Math.ceil(bounds.maxX - 0.5) - 1);
        this.maxY = Math.min(center.getY() + 128,
            (int) Math.ceil(bounds.maxY - 0.5) - 1);
        final int maxZ = Math.min(center.getZ() + 64,
            (int) Math.ceil(bounds.maxZ - 0.5) - 1);
        this.width = Math.max(0, maxX - minX + 1);
        // An empty vertical range forces zero columns, so hasNext is false at once and next never
        // divides by a zero width.
        final int depth = maxY < minY ? 0 : Math.max(0, maxZ - minZ + 1);
        this.columns = width * depth;

        // Stride near the golden ratio, coprime with the column count so every column is reached once.
        int step = Math.max(1, (int) (columns * 0.61803398875));
        // For 1,024 columns, the step starts at 632, which shares a factor of 8 with 1,024; the
        // loop moves on to 633, which shares none.
        while (gcd(step, Math.max(1, columns)) != 1) {
            step++;
        }
        stride = step;
        // The seed only sets the starting column; the stride is the same for every seed.
        column = Math.floorMod(seed, Math.max(1, columns));
        y = maxY;
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            final int remainder = a % b;
            a = b;
            b = remainder;
        }
        return a;
    }

    @Override
    public boolean hasNext() {
        return visited < columns;
    }

    @Override
    public BlockPos next() {
        if (!hasNext()) throw new NoSuchElementException();
        // The column index is split into x and z using width; y runs from maxY down to minY.
        cursor.set(minX + column % width, y, minZ + column / width);
        if (--y < minY) {
            y = maxY;
            visited++;
            // A step that shares no factor with the column count visits every column exactly once
            // before returning to the start.
            column = (column + stride) % columns;
        }
        return cursor;
    }
}
