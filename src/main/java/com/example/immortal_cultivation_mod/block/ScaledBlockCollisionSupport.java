/*
 * Finds collision shapes of scaled GeoRockBlock anchors that reach outside their own block and
 * that the ordinary block collision scan would not pick up. findMissingCollisions walks the loaded
 * full chunks near the query box. collectChunkCollisions filters each chunk's block entities down
 * to rock anchors. vanillaCursorVisits decides whether the ordinary scan already covers an anchor.
 * Only a Level is scanned; any other collision getter gets an empty list.
 */
package com.example.immortal_cultivation_mod.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ScaledBlockCollisionSupport {
    /**
     * Widens the box before flooring, so a box edge lying exactly on a block boundary still counts
     * the block across it.
     */
    private static final double CURSOR_EPSILON = 1.0E-7D;
    /**
     * How far, in blocks, an anchor may sit horizontally from the query box and still be found; a
     * shape reaching further than this is not found.
     */
    private static final int MAX_HORIZONTAL_ANCHOR_DISTANCE = 6;

    private ScaledBlockCollisionSupport() {
    }

    public static List<Collision> findMissingCollisions(
            CollisionGetter collisionGetter,
            AABB queryBox,
            CollisionContext context,
            boolean onlySuffocatingBlocks
    ) {
        if (collisionGetter instanceof Level level) {
            // Only X and Z are widened because chunks are full-height columns. Example: minX 10.3
            // floors to 10, minus 6 gives 4, which lies in chunk 0.
            int minChunkX = SectionPos.blockToSectionCoord(Mth.floor(queryBox.minX) - MAX_HORIZONTAL_ANCHOR_DISTANCE);
            int maxChunkX = SectionPos.blockToSectionCoord(Mth.floor(queryBox.maxX) + MAX_HORIZONTAL_ANCHOR_DISTANCE);
            int minChunkZ = SectionPos.blockToSectionCoord(Mth.floor(queryBox.minZ) - MAX_HORIZONTAL_ANCHOR_DISTANCE);
            int maxChunkZ = SectionPos.blockToSectionCoord(Mth.floor(queryBox.maxZ) + MAX_HORIZONTAL_ANCHOR_DISTANCE);
            VoxelShape queryShape = Shapes.create(queryBox);
            List<Collision> collisions = new ArrayList<>();

            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    // Passing false skips unloaded chunks instead of loading them, and the null
                    // this returns fails the instanceof check below.
                    ChunkAccess chunk = level.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
                    if (chunk instanceof LevelChunk levelChunk) {
                        collectChunkCollisions(level, levelChunk, queryBox, queryShape, context, onlySuffocatingBlocks, collisions);
                    }
                }
            }

            return collisions;
        }

        return List.of();
    }

    // The anchor chunk provides the block entity; its visual shape can overlap several neighboring chunk sections.
    private static void collectChunkCollisions(
            Level level,
            LevelChunk chunk,
            AABB queryBox,
            VoxelShape queryShape,
            CollisionContext context,
            boolean onlySuffocatingBlocks,
            List<Collision> collisions
    ) {
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            if (!(blockEntity instanceof GeoRockBlockEntity) || blockEntity.isRemoved()) {
                continue;
            }

            BlockPos anchor = blockEntity.getBlockPos();
            BlockState state = chunk.getBlockState(anchor);
            // The block state is checked again because the block entity alone does not prove the
            // block still carries the SCALE property.
            if (!(state.getBlock() instanceof GeoRockBlock) || !state.hasProperty(GeoRockBlock.SCALE)) {
                continue;
            }
            if (vanillaCursorVisits(anchor, queryBox, state)) {
                // Entity movement asks the real anchor voxel itself, so its shape already belongs to getCollisions.
                continue;
            }
            if (onlySuffocatingBlocks && !state.isSuffocating(level, anchor)) {
                continue;
            }

            // The collision shape is local to its block, so it is moved by the anchor's
            // coordinates before it is tested against the world-space query shape.
            VoxelShape worldShape = state.getCollisionShape(level, anchor, context).move(anchor.getX(), anchor.getY(), anchor.getZ());
            if (worldShape.isEmpty() || !Shapes.joinIsNotEmpty(worldShape, queryShape, BooleanOp.AND)) {
                continue;
            }

            collisions.add(new Collision(anchor.immutable(), worldShape));
        }
    }

    /**
     * Copies the block cursor's range: the box widened by CURSOR_EPSILON, floored and grown by one
     * block on each side. Example: minX 0.5 and maxX 1.5 give x from -1 to 2. The anchor counts as
     * visited when it is strictly inside that range. It also counts when it lies on exactly one
     * outer layer and its state has a large collision shape.
     */
    private static boolean vanillaCursorVisits(BlockPos anchor, AABB queryBox, BlockState state) {
        int minX = Mth.floor(queryBox.minX - CURSOR_EPSILON) - 1;
        int maxX = Mth.floor(queryBox.maxX + CURSOR_EPSILON) + 1;
        int minY = Mth.floor(queryBox.minY - CURSOR_EPSILON) - 1;
        int maxY = Mth.floor(queryBox.maxY + CURSOR_EPSILON) + 1;
        int minZ = Mth.floor(queryBox.minZ - CURSOR_EPSILON) - 1;
        int maxZ = Mth.floor(queryBox.maxZ + CURSOR_EPSILON) + 1;

        int x = anchor.getX();
        int y = anchor.getY();
        int z = anchor.getZ();
        if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) {
            return false;
        }

        // Counts how many axes put the anchor on the outermost layer; an edge gives two and a
        // corner three, and both are reported as not visited.
        int boundaryCount = 0;
        if (x == minX || x == maxX) {
            boundaryCount++;
        }
        if (y == minY || y == maxY) {
            boundaryCount++;
        }
        if (z == minZ || z == maxZ) {
            boundaryCount++;
        }

        return boundaryCount == 0 || (boundaryCount == 1 && state.hasLargeCollisionShape());
    }

    /**
     * One found shape: the anchor position and its collision shape, already moved into world
     * coordinates.
     */
    public record Collision(BlockPos anchor, VoxelShape shape) {
    }
}
