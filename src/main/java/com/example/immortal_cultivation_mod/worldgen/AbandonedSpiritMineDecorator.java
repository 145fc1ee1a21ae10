/*
 * Lines the stone walls of a mine corridor with spirit ore. decorateCorridor uses the corridor's
 * orientation to pick the two walls beside its long sides. decorateZWall and decorateXWall then
 * walk each wall block over the corridor's length and height. tryPlaceOre places ore only where
 * the wall lies inside the current generation box, faces air, passes a position hash and is
 * overworld base stone. The hash depends on position alone, so decorating the same corridor again
 * chooses the same blocks.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** Places spirit ore in the stone walls lining abandoned mine corridors. */
public final class AbandonedSpiritMineDecorator {
    /**
     * Compared with the low 16 bits of the position hash, so 5,571 in 65,536 wall positions,
     * roughly 8.5%, are chosen.
     */
    private static final int SPIRIT_ORE_THRESHOLD = 5_571;

    private AbandonedSpiritMineDecorator() {
    }

    public static void decorateCorridor(
        WorldGenLevel level,
        StructurePiece corridor,
        BoundingBox generationBox
    ) {
        Direction orientation = corridor.getOrientation();
        // Without an orientation the wall sides cannot be chosen, so the corridor is left
        // undecorated.
        if (orientation == null) return;

        BoundingBox corridorBox = corridor.getBoundingBox();
        // A corridor running along Z has its walls at the X just outside each side, minX - 1 and
        // maxX + 1, with minX and maxX as the matching columns inside; otherwise the walls sit
        // just outside minZ and maxZ in the same way.
        if (orientation.getAxis() == Direction.Axis.Z) {
            decorateZWall(level, generationBox, corridorBox.minX() - 1, corridorBox.minX(), corridorBox);
            decorateZWall(level, generationBox, corridorBox.maxX() + 1, corridorBox.maxX(), corridorBox);
        } else {
            decorateXWall(level, generationBox, corridorBox.minZ() - 1, corridorBox.minZ(), corridorBox);
            decorateXWall(level, generationBox, corridorBox.maxZ() + 1, corridorBox.maxZ(), corridorBox);
        }
    }

    private static void decorateZWall(
        WorldGenLevel level,
        BoundingBox generationBox,
        int wallX,
        int insideX,
        BoundingBox corridorBox
    ) {
        // Both mutable positions are reused for every block of the wall, so tryPlaceOre must not
        // keep them past its call.
        BlockPos.MutableBlockPos wallPos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos insidePos = new BlockPos.MutableBlockPos();
        for (int z = corridorBox.minZ(); z <= corridorBox.maxZ(); z++) {
            for (int y = corridorBox.minY(); y <= corridorBox.maxY(); y++) {
                wallPos.set(wallX, y, z);
                insidePos.set(insideX, y, z);
                tryPlaceOre(level, generationBox, wallPos, insidePos);
            }
        }
    }

    private static void decorateXWall(
        WorldGenLevel level,
        BoundingBox generationBox,
        int wallZ,
        int insideZ,
        BoundingBox corridorBox
    ) {
        BlockPos.MutableBlockPos wallPos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos insidePos = new BlockPos.MutableBlockPos();
        for (int x = corridorBox.minX(); x <= corridorBox.maxX(); x++) {
            for (int y = corridorBox.minY(); y <= corridorBox.maxY(); y++) {
                wallPos.set(x, y, wallZ);
                insidePos.set(x, y, insideZ);
                tryPlaceOre(level, generationBox, wallPos, insidePos);
            }
        }
    }

    private static void tryPlaceOre(
        WorldGenLevel level,
        BoundingBox generationBox,
        BlockPos wallPos,
        BlockPos insidePos
    ) {
        // Writes stay within the generation box, and the inside block must be air so ore appears
        // only where the corridor exposes the wall; both checks run before the hash and the wall
        // lookup.
        if (!generationBox.isInside(wallPos) || !level.getBlockState(insidePos).isAir()) return;
        if (!shouldPlaceSpiritOre(wallPos)) return;

        BlockState wallState = level.getBlockState(wallPos);
        // Only base overworld stone is replaced, so supports, planks or air in the wall line are
        // left alone.
        if (wallState.is(BlockTags.BASE_STONE_OVERWORLD)) {
            level.setBlock(wallPos, ModBlocks.SPIRIT_ORE.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private static boolean shouldPlaceSpiritOre(BlockPos pos) {
        // Mixes the packed position through xor, shift and multiply steps so neighbouring blocks
        // get unrelated results; no world seed enters, so each position gives the same answer in
        // every world.
        long hash = pos.asLong() ^ 0x6A09E667F3BCC909L;
        hash ^= hash >>> 33;
        hash *= 0xFF51AFD7ED558CCDL;
        hash ^= hash >>> 33;
        return (hash & 0xFFFFL) < SPIRIT_ORE_THRESHOLD;
    }
}
