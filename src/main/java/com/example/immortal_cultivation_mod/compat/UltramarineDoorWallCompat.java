/*
 * Makes vanilla walls beside two tall "ultramarine" doors show a low side toward the door and a
 * raised post, even when the door's own block position is one block above or below the wall.
 * Placing, breaking or exploding such a door adds its position and dimension to a shared
 * concurrent set. The post-server-tick handler empties that set and rewrites the walls around each
 * queued door. Every 100 ticks each server player also scans a box around itself, so walls beside
 * doors that were already there get corrected too.
 */
package com.example.immortal_cultivation_mod.compat;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class UltramarineDoorWallCompat {
    private static final ResourceLocation CARVED_WOODEN_DOOR =
            ResourceLocation.fromNamespaceAndPath("ultramarine", "carved_wooden_door");
    private static final ResourceLocation SONG_WOODEN_DOOR =
            ResourceLocation.fromNamespaceAndPath("ultramarine", "song_wooden_door");
    /**
     * Only the four horizontal sides are listed, so wallProperty never reaches its throwing branch
     * when fed from this array.
     */
    private static final Direction[] HORIZONTAL_DIRECTIONS = {
            Direction.NORTH,
            Direction.EAST,
            Direction.SOUTH,
            Direction.WEST
    };
    /**
     * Doors waiting for a wall refresh, keyed by dimension and position; record equality means a
     * door queued twice before the tick ends is refreshed once.
     */
    private static final Set<PendingRefresh> PENDING_REFRESHES = ConcurrentHashMap.newKeySet();

    private UltramarineDoorWallCompat() {
    }

    /**
     * Checks each horizontal neighbour column for a tall door one block above or below, and
     * returns the wall state with a LOW side for each match and UP forced true if any matched. A
     * non-wall state comes back unchanged. Example: a wall with all sides NONE and a door block
     * just above its east neighbour becomes EAST_WALL LOW with UP true.
     */
    public static BlockState addVirtualDoorConnections(BlockState wallState, LevelReader level, BlockPos wallPos) {
        if (!(wallState.getBlock() instanceof WallBlock)) {
            return wallState;
        }

        BlockState result = wallState;
        boolean hasVirtualConnection = false;
        for (Direction direction : HORIZONTAL_DIRECTIONS) {
            BlockPos neighborPos = wallPos.relative(direction);
            // Tall doors extend into the neighbouring column above or below their own block position.
            if (!isTallDoor(level.getBlockState(neighborPos.above()))
                    && !isTallDoor(level.getBlockState(neighborPos.below()))) {
                continue;
            }

            hasVirtualConnection = true;
            EnumProperty<WallSide> property = wallProperty(direction);
            // Sides are only raised from NONE, so a LOW or TALL side already worked out by the
            // wall's own shape logic is left as it is.
            if (result.getValue(property) == WallSide.NONE) {
                result = result.setValue(property, WallSide.LOW);
            }
        }

        return hasVirtualConnection ? result.setValue(WallBlock.UP, true) : result;
    }

    /**
     * Compares the block's registry id with the two door ids; any other block, air included, gives
     * false.
     */
    public static boolean isTallDoor(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return CARVED_WOODEN_DOOR.equals(id) || SONG_WOODEN_DOOR.equals(id);
    }

    /**
     * LOWEST priority lets other listeners cancel first; the wall work is deferred to the end of
     * the server tick through the queue.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDoorPlaced(BlockEvent.EntityPlaceEvent event) {
        // Cancelled events and non-server levels are ignored.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (isTallDoor(event.getPlacedBlock())) {
            queueRefresh(level, event.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDoorBroken(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Uses the state carried by the event, which is the door that is being broken.
        if (isTallDoor(event.getState())) {
            queueRefresh(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Each affected position is checked against its current state, and every door found is
        // queued for the end of the tick.
        for (BlockPos pos : event.getAffectedBlocks()) {
            if (isTallDoor(level.getBlockState(pos))) {
                queueRefresh(level, pos);
            }
        }
    }

    @SubscribeEvent
    public static void processPendingRefreshes(ServerTickEvent.Post event) {
        if (PENDING_REFRESHES.isEmpty()) {
            return;
        }

        // Takes a snapshot and removes only those entries, so a refresh added while this loop runs
        // stays queued for the next tick.
        List<PendingRefresh> pending = List.copyOf(PENDING_REFRESHES);
        PENDING_REFRESHES.removeAll(pending);
        for (PendingRefresh refresh : pending) {
            ServerLevel level = event.getServer().getLevel(refresh.dimension());
            // Entries whose dimension no longer resolves or whose position is unloaded are dropped
            // without a refresh and are not retried.
            if (level != null && level.isLoaded(refresh.doorPos())) {
                refreshWallsAroundDoor(level, refresh.doorPos());
            }
        }
    }

    @SubscribeEvent
    public static void refreshNearbyExistingDoors(PlayerTickEvent.Post event) {
        // Only server players are handled, and only on every hundredth tick of that player's own
        // counter.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 100 != 0) {
            return;
        }

        ServerLevel level = player.serverLevel();
        BlockPos center = player.blockPosition();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans 17 × 33 × 33 = 18,513 positions centred on the player's block.
        for (int y = center.getY() - 8; y <= center.getY() + 8; y++) {
            for (int x = center.getX() - 16; x <= center.getX() + 16; x++) {
                for (int z = center.getZ() - 16; z <= center.getZ() + 16; z++) {
                    cursor.set(x, y, z);
                    if (isTallDoor(level.getBlockState(cursor))) {
                        // An immutable copy is needed because the cursor is changed on the next
                        // iteration.
                        refreshWallsAroundDoor(level, cursor.immutable());
                    }
                }
            }
        }
    }

    private static void queueRefresh(ServerLevel level, BlockPos doorPos) {
        PENDING_REFRESHES.add(new PendingRefresh(level.dimension(), doorPos.immutable()));
    }

    /**
     * Covers twelve positions: the four horizontal neighbours at the door's height and at one
     * block above and below it, so walls beside either half of the door are reached.
     */
    private static void refreshWallsAroundDoor(ServerLevel level, BlockPos doorPos) {
        for (int yOffset = -1; yOffset <= 1; yOffset++) {
            BlockPos visualSection = doorPos.offset(0, yOffset, 0);
            for (Direction direction : HORIZONTAL_DIRECTIONS) {
                refreshWall(level, visualSection.relative(direction));
            }
        }
    }

    /**
     * Recomputes every side with updateShape against the current neighbours, then adds the door
     * connections on top. Block states are shared instances, so != catches any property change,
     * and flag 3 both updates neighbours and syncs clients only when something changed.
     */
    private static void refreshWall(ServerLevel level, BlockPos wallPos) {
        BlockState original = level.getBlockState(wallPos);
        if (!(original.getBlock() instanceof WallBlock)) {
            return;
        }

        BlockState refreshed = original;
        for (Direction direction : HORIZONTAL_DIRECTIONS) {
            BlockPos neighborPos = wallPos.relative(direction);
            refreshed = refreshed.updateShape(direction, level.getBlockState(neighborPos), level, wallPos, neighborPos);
        }

        refreshed = addVirtualDoorConnections(refreshed, level, wallPos);
        if (refreshed != original) {
            level.setBlock(wallPos, refreshed, 3);
        }
    }

    /**
     * Maps a horizontal direction to its wall side property; a vertical direction throws.
     */
    private static EnumProperty<WallSide> wallProperty(Direction direction) {
        return switch (direction) {
            case NORTH -> WallBlock.NORTH_WALL;
            case EAST -> WallBlock.EAST_WALL;
            case SOUTH -> WallBlock.SOUTH_WALL;
            case WEST -> WallBlock.WEST_WALL;
            default -> throw new IllegalArgumentException("Wall connection direction must be horizontal");
        };
    }

    private record PendingRefresh(ResourceKey<Level> dimension, BlockPos doorPos) {
    }
}
