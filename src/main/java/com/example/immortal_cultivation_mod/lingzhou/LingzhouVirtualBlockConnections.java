/*
 * Recomputes the connection shapes of a ship's stored blocks without touching the world. It runs
 * the vanilla updateShape against a proxy LevelAccessor whose block and fluid lookups read the
 * ship's position map. refresh first makes both halves of each door agree, then runs two passes
 * over the list, each built from the previous pass's output. removeAndUpdate deletes one block and
 * spreads that change outward breadth-first, dropping neighbours that become air or can no longer
 * survive. Both return new immutable lists, or the unchanged source, and never modify the input
 * list.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import com.example.immortal_cultivation_mod.compat.UltramarineDoorWallCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

final class LingzhouVirtualBlockConnections {
    private LingzhouVirtualBlockConnections() {
    }

    static List<LingzhouShipData.ShipBlock> refresh(Level backingLevel, List<LingzhouShipData.ShipBlock> source) {
        List<LingzhouShipData.ShipBlock> current = synchronizeDoorPairs(source);
        // Two passes let a state changed in pass one be seen by its neighbours in pass two; a
        // change that has to travel further than that is not carried on.
        for (int pass = 0; pass < 2; pass++) {
            // The map and proxy are rebuilt each pass, so lookups see the previous pass's states
            // rather than the ones being produced now.
            Map<BlockPos, LingzhouShipData.ShipBlock> map = LingzhouShipData.byPosition(current);
            LevelAccessor virtualLevel = virtualLevel(backingLevel, map);
            List<LingzhouShipData.ShipBlock> refreshed = new ArrayList<>(current.size());
            for (LingzhouShipData.ShipBlock block : current) {
                BlockState state = block.state();
                if (needsNeighborRefresh(state)) {
                    for (Direction direction : Direction.values()) {
                        BlockPos neighborPos = block.localPos().relative(direction);
                        LingzhouShipData.ShipBlock neighbor = map.get(neighborPos);
                        // Positions outside the ship count as air, so sides facing the exterior
                        // lose their connections.
                        BlockState neighborState = neighbor == null ? Blocks.AIR.defaultBlockState() : neighbor.state();
                        state = state.updateShape(direction, neighborState, virtualLevel, block.localPos(), neighborPos);
                    }
                    if (state.getBlock() instanceof WallBlock) {
                        // Walls get door connections from the compat hook after the six-direction
                        // update.
                        state = UltramarineDoorWallCompat.addVirtualDoorConnections(state, virtualLevel, block.localPos());
                    }
                }
                // Blocks outside the refreshed families pass through unchanged, each keeping its
                // block entity tag.
                refreshed.add(new LingzhouShipData.ShipBlock(block.localPos(), state, block.blockEntityTag()));
            }
            current = List.copyOf(refreshed);
        }
        return current;
    }

    private static List<LingzhouShipData.ShipBlock> synchronizeDoorPairs(List<LingzhouShipData.ShipBlock> source) {
        Map<BlockPos, LingzhouShipData.ShipBlock> map = LingzhouShipData.byPosition(source);
        List<LingzhouShipData.ShipBlock> synchronizedBlocks = new ArrayList<>(source.size());
        for (LingzhouShipData.ShipBlock block : source) {
            BlockState state = block.state();
            if (state.getBlock() instanceof DoorBlock && state.hasProperty(DoorBlock.HALF)) {
                DoubleBlockHalf half = state.getValue(DoorBlock.HALF);
                // Either half locates the lower half: a lower half at (0,1,0) uses itself, and an
                // upper half at (0,2,0) uses (0,1,0).
                BlockPos lowerPos = half == DoubleBlockHalf.LOWER ? block.localPos() : block.localPos().below();
                LingzhouShipData.ShipBlock lower = map.get(lowerPos);
                LingzhouShipData.ShipBlock upper = map.get(lowerPos.above());
                // Only an intact pair of the same door block with correctly ordered halves is
                // synchronised; anything else is left as it is.
                if (lower != null && upper != null
                        && lower.state().getBlock() == state.getBlock()
                        && upper.state().getBlock() == state.getBlock()
                        && lower.state().getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                        && upper.state().getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
                    // The lower half decides facing, hinge, open and powered; copying these onto
                    // the lower half itself changes nothing.
                    BlockState canonical = lower.state();
                    state = state
                            .setValue(DoorBlock.FACING, canonical.getValue(DoorBlock.FACING))
                            .setValue(DoorBlock.HINGE, canonical.getValue(DoorBlock.HINGE))
                            .setValue(DoorBlock.OPEN, canonical.getValue(DoorBlock.OPEN))
                            .setValue(DoorBlock.POWERED, canonical.getValue(DoorBlock.POWERED));
                }
            }
            synchronizedBlocks.add(new LingzhouShipData.ShipBlock(block.localPos(), state, block.blockEntityTag()));
        }
        return List.copyOf(synchronizedBlocks);
    }

    static List<LingzhouShipData.ShipBlock> removeAndUpdate(Level backingLevel,
                                                            List<LingzhouShipData.ShipBlock> source,
                                                            BlockPos removedPos) {
        // The linked map keeps the source order in the result; for a repeated position the later
        // entry wins.
        Map<BlockPos, LingzhouShipData.ShipBlock> blocks = new LinkedHashMap<>();
        for (LingzhouShipData.ShipBlock block : source) blocks.put(block.localPos(), block);
        // If no block is stored at that position, the same source list is returned.
        if (blocks.remove(removedPos) == null) return source;
        // The proxy reads this live map, so removals made later in the loop are visible to
        // updateShape and canSurvive.
        LevelAccessor virtualLevel = virtualLevel(backingLevel, blocks);
        ArrayDeque<BlockPos> removed = new ArrayDeque<>();
        removed.add(removedPos.immutable());
        while (!removed.isEmpty()) {
            BlockPos emptyPos = removed.removeFirst();
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = emptyPos.relative(direction);
                LingzhouShipData.ShipBlock neighbor = blocks.get(neighborPos);
                if (neighbor == null) continue;
                // Tells the neighbour that its side facing the emptied position now holds air.
                BlockState updated = neighbor.state().updateShape(
                        direction.getOpposite(),
                        Blocks.AIR.defaultBlockState(),
                        virtualLevel,
                        neighborPos,
                        emptyPos);
                // Removed neighbours are queued so their own neighbours get the same update, which
                // lets a chain of blocks that depended on one another drop together.
                if (updated.isAir() || !updated.canSurvive(virtualLevel, neighborPos)) {
                    blocks.remove(neighborPos);
                    removed.addLast(neighborPos.immutable());
                } else if (!updated.equals(neighbor.state())) {
                    blocks.put(neighborPos, new LingzhouShipData.ShipBlock(neighborPos, updated, neighbor.blockEntityTag()));
                }
            }
        }
        return List.copyOf(blocks.values());
    }

    /**
     * Only these block families are refreshed in refresh; doors are handled by the pair sync
     * instead.
     */
    private static boolean needsNeighborRefresh(BlockState state) {
        return state.getBlock() instanceof CrossCollisionBlock
                || state.getBlock() instanceof WallBlock
                || state.getBlock() instanceof FenceGateBlock
                || state.getBlock() instanceof StairBlock;
    }

    // Level view backed by the ship's block map; side effects are swallowed, everything else goes to the real level.
    private static LevelAccessor virtualLevel(Level backingLevel, Map<BlockPos, LingzhouShipData.ShipBlock> blocks) {
        return (LevelAccessor) Proxy.newProxyInstance(
                LevelAccessor.class.getClassLoader(),
                new Class<?>[]{LevelAccessor.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    // Only the single-argument position overloads are redirected; the fluid state
                    // comes from the stored block state, so waterlogged stored blocks report their
                    // fluid.
                    if (name.equals("getBlockState") && args != null && args.length == 1 && args[0] instanceof BlockPos pos) {
                        LingzhouShipData.ShipBlock block = blocks.get(pos);
                        return block == null ? Blocks.AIR.defaultBlockState() : block.state();
                    }
                    if (name.equals("getFluidState") && args != null && args.length == 1 && args[0] instanceof BlockPos pos) {
                        LingzhouShipData.ShipBlock block = blocks.get(pos);
                        return (block == null ? Blocks.AIR.defaultBlockState() : block.state()).getFluidState();
                    }
                    // The virtual view exposes no block entities.
                    if (name.equals("getBlockEntity")) return null;
                    if (name.equals("scheduleTick") || name.equals("blockUpdated")
                            || name.equals("neighborShapeChanged") || name.equals("playSound")
                            || name.equals("addParticle") || name.equals("levelEvent")
                            || name.equals("gameEvent")) return null;
                    if (name.equals("setBlock") || name.equals("removeBlock")
                            || name.equals("destroyBlock") || name.equals("addFreshEntity")) return false;
                    // Object methods are answered locally, so the proxy is never hashed or
                    // compared as if it were the backing level.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (name) {
                            case "toString" -> "LingzhouVirtualLevel";
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == (args == null ? null : args[0]);
                            default -> null;
                        };
                    }
                    // All other calls go to the real level; unwrapping InvocationTargetException
                    // rethrows the real level's own exception instead of the reflection wrapper.
                    try {
                        return method.invoke(backingLevel, args);
                    } catch (InvocationTargetException exception) {
                        throw exception.getCause();
                    }
                });
    }
}
