/*
 * Runs after postProcess on each of the four listed mineshaft piece types and acts only on pieces
 * flagged as spirit mine. For every column where the piece overlaps the box being generated, it
 * reads the block one below the piece's lowest level. If that block qualifies, it is handed to
 * SolidFoundationProcessor.fillBelow together with the generation box.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.worldgen.AbandonedSpiritMinePiece;
import com.example.immortal_cultivation_mod.worldgen.SolidFoundationProcessor;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftPieces;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fills solid foundations below the floor of every spirit-mine piece type.
 */
@Mixin({
        MineshaftPieces.MineShaftCorridor.class,
        MineshaftPieces.MineShaftCrossing.class,
        MineshaftPieces.MineShaftRoom.class,
        MineshaftPieces.MineShaftStairs.class
})
public abstract class MineshaftFoundationMixin {
    @Inject(method = "postProcess", at = @At("TAIL"))
    private void immortalCultivation$supportMineFloor(
            WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox boundingBox, ChunkPos chunk, BlockPos origin,
            CallbackInfo ci) {
        Object piece = this;
        // Unflagged pieces, including those of ordinary mineshafts, return immediately.
        if (!(piece instanceof AbandonedSpiritMinePiece marked)
                || !marked.immortalCultivation$isAbandonedSpiritMine()) return;

        BoundingBox pieceBox = ((StructurePiece) piece).getBoundingBox();
        // The loop bounds are the overlap of the piece box and the generation box in x and z. If
        // the boxes do not overlap, the lower bound exceeds the upper one and no column runs.
        // Example: a piece spanning x 10..30 with a box spanning x 16..31 gives columns 16..30.
        for (int x = Math.max(pieceBox.minX(), boundingBox.minX());
             x <= Math.min(pieceBox.maxX(), boundingBox.maxX()); x++) {
            for (int z = Math.max(pieceBox.minZ(), boundingBox.minZ());
                 z <= Math.min(pieceBox.maxZ(), boundingBox.maxZ()); z++) {
                BlockPos floor = new BlockPos(x, pieceBox.minY() - 1, z);
                // A column can lie inside the box horizontally while the floor y lies outside it
                // vertically, and such columns are skipped so that no block outside the box is
                // read.
                if (!boundingBox.isInside(floor)) continue;
                BlockState state = level.getBlockState(floor);
                // Skip block entities and blocks without a full collision shape.
                if (state.hasBlockEntity()
                        || !state.isCollisionShapeFullBlock(level, floor)) continue;
                // Each qualifying column gets its own call, so one piece may trigger many fills.
                SolidFoundationProcessor.fillBelow(level, floor, state, boundingBox);
            }
        }
    }
}
