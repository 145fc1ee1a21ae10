/*
 * Supports targeting and using scaled ding blocks, whose shapes can reach into the ray's path from
 * an anchor block outside the ray's own bounds. findNearestScaledDing scans the block entities in
 * every loaded full chunk around a widened box over the ray. It clips the ray against each
 * ding-with-SCALE shape and keeps the closest hit within a distance cap. interact checks a
 * client-claimed hit point in stages: finite coordinates, then a loaded and in-border anchor, then
 * the ding state, then reach, then a server re-cast against the shape, then an ordinary world ray
 * for occlusion. Only after all of these pass does it call the block's use handler with the
 * server's own hit. The two methods share no state.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class ScaledDingInteractionSupport {
    /**
     * Blocks added to each side of the ray's X/Z bounds before converting to chunk coordinates, so
     * anchors just outside the ray's box are still scanned; e.g. a ray from x=30 to x=40 covers
     * blocks 24..46, which is chunks 1..2.
     */
    private static final int ANCHOR_SEARCH_MARGIN = 6;
    /**
     * Largest squared gap allowed between the claimed point and the server's re-cast hit, i.e.
     * half a block.
     */
    private static final double HIT_EPSILON_SQUARED = 0.25D;
    /**
     * Slack that stops a world hit at essentially the same distance as the ding hit from counting
     * as an occluder.
     */
    private static final double OCCLUSION_EPSILON_SQUARED = 1.0E-6D;
    /**
     * Added to the player's interaction range before squaring; a range of 4.5 allows 5.25 blocks,
     * i.e. a squared limit of 27.5625.
     */
    private static final double REACH_TOLERANCE = 0.75D;

    private ScaledDingInteractionSupport() {
    }

    /**
     * Finds the nearest scaled ding whose shape is hit by the ray, searching the block entities of all
     * loaded chunks around the ray bounds.
     */
    @Nullable
    public static BlockHitResult findNearestScaledDing(
            Level level,
            Vec3 start,
            Vec3 end,
            CollisionContext context,
            double maximumDistanceSquared
    ) {
        AABB rayBounds = new AABB(start, end);
        // Flooring before the int cast rounds negatives down (-0.5 becomes -1, not 0), and
        // blockToSectionCoord then divides by 16 with the same downward rounding.
        int minChunkX = SectionPos.blockToSectionCoord((int) Math.floor(rayBounds.minX) - ANCHOR_SEARCH_MARGIN);
        int maxChunkX = SectionPos.blockToSectionCoord((int) Math.floor(rayBounds.maxX) + ANCHOR_SEARCH_MARGIN);
        int minChunkZ = SectionPos.blockToSectionCoord((int) Math.floor(rayBounds.minZ) - ANCHOR_SEARCH_MARGIN);
        int maxChunkZ = SectionPos.blockToSectionCoord((int) Math.floor(rayBounds.maxZ) + ANCHOR_SEARCH_MARGIN);
        BlockHitResult nearest = null;
        // Starting at the cap means a hit farther than maximumDistanceSquared is never accepted;
        // with <= a later hit at an equal distance replaces an earlier one.
        double nearestDistanceSquared = maximumDistanceSquared;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Passing false means chunks are never loaded or generated here; absent chunks
                // come back as something other than a LevelChunk and are skipped below.
                ChunkAccess chunk = level.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
                if (!(chunk instanceof LevelChunk levelChunk)) {
                    continue;
                }

                for (BlockEntity blockEntity : levelChunk.getBlockEntities().values()) {
                    if (blockEntity.isRemoved()) {
                        continue;
                    }

                    BlockPos anchor = blockEntity.getBlockPos();
                    BlockState state = levelChunk.getBlockState(anchor);
                    // Only ding blocks that carry the GeoRockBlock.SCALE property take part; other
                    // block entities in the chunk are ignored.
                    if (!(state.getBlock() instanceof DingBlock)
                            || !state.hasProperty(GeoRockBlock.SCALE)) {
                        continue;
                    }

                    // Clipping with the anchor offsets the block-local shape into world space; a
                    // null result means the ray misses this ding.
                    BlockHitResult hit = state.getShape(level, anchor, context)
                            .clip(start, end, anchor);
                    if (hit == null) {
                        continue;
                    }

                    double distanceSquared = start.distanceToSqr(hit.getLocation());
                    if (distanceSquared <= nearestDistanceSquared) {
                        nearest = hit;
                        nearestDistanceSquared = distanceSquared;
                    }
                }
            }
        }

        // Null when no ding shape was hit within the distance cap.
        return nearest;
    }

    /**
     * Validates that the client-reported hit lies on a ding, is within reach and is not occluded,
     * then runs the ding's interaction. The hit face comes from the server-side ray, not from the client.
     */
    public static boolean interact(ServerPlayer player, BlockPos anchor, Vec3 claimedHit) {
        // NaN or infinite claims are rejected before any distance maths could be fed non-finite
        // values.
        if (!finite(claimedHit)) {
            return false;
        }

        Level level = player.serverLevel();
        // The state is only read for a loaded position inside the world border.
        if (!level.hasChunkAt(anchor) || !level.getWorldBorder().isWithinBounds(anchor)) {
            return false;
        }

        BlockState state = level.getBlockState(anchor);
        if (!(state.getBlock() instanceof DingBlock) || !state.hasProperty(GeoRockBlock.SCALE)) {
            return false;
        }

        Vec3 start = player.getEyePosition();
        // Reach is measured from the eye to the claimed point, not to the block position.
        double allowedReach = player.blockInteractionRange() + REACH_TOLERANCE;
        if (start.distanceToSqr(claimedHit) > allowedReach * allowedReach) {
            return false;
        }

        Vec3 ray = claimedHit.subtract(start);
        // A claim at the eye itself gives a ray that cannot be normalized.
        if (ray.lengthSqr() < 1.0E-8D) {
            return false;
        }

        // Extending the ray 0.08 blocks past the claim lets the clip reach a surface lying exactly
        // at the claimed point.
        Vec3 validationEnd = claimedHit.add(ray.normalize().scale(0.08D));
        VoxelShape shape = state.getShape(level, anchor, CollisionContext.of(player));
        BlockHitResult verifiedHit = shape.clip(start, validationEnd, anchor);
        // The server's own hit must land within half a block of the claim; its location and face,
        // not the client's, are used from here on.
        if (verifiedHit == null
                || verifiedHit.getLocation().distanceToSqr(claimedHit) > HIT_EPSILON_SQUARED) {
            return false;
        }

        // OUTLINE uses block outline shapes and fluids are ignored, matching how the ding's shape
        // was tested above.
        BlockHitResult normalHit = level.clip(new ClipContext(
                start,
                validationEnd,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player
        ));
        // Occluded only when the world ray stops at a different block strictly nearer than the
        // ding hit; e.g. a world hit at squared distance 9.0 against a ding hit at 9.0000005 gives
        // 9.000001, which is not smaller, so it passes.
        if (normalHit.getType() != HitResult.Type.MISS
                && !normalHit.getBlockPos().equals(anchor)
                && start.distanceToSqr(normalHit.getLocation()) + OCCLUSION_EPSILON_SQUARED
                < start.distanceToSqr(verifiedHit.getLocation())) {
            return false;
        }

        InteractionResult result = state.useWithoutItem(level, player, verifiedHit);
        // True only when the block's handler consumed the action.
        return result.consumesAction();
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
