/*
 * Builds a circular ruin on void stone. It snaps the feature origin to a nearby 4-block grid point
 * whose surface is void stone. It rejects the spot if a ruin remembered for the same world seed,
 * or an amethyst core found in available chunks, lies within 500 blocks. Otherwise it lays a
 * ring-and-spoke platform, then a 7x7 dais with a core, then a half-built teleport formation one
 * block above, then broken pillars. All placement runs under one static lock because the
 * remembered-ruin map is shared mutable state, and a ruin is remembered only after its platform
 * placed at least one block.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.CircleType;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class VoidRuinFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Guards PLACED_RUINS_BY_SEED, a plain HashMap, when features are placed on several threads.
     */
    private static final Object PLACEMENT_LOCK = new Object();
    /**
     * Ruin centres grouped by world seed, so ruins of a world with another seed never block
     * placement here.
     */
    private static final Map<Long, List<BlockPos>> PLACED_RUINS_BY_SEED = new HashMap<>();
    /**
     * Step between candidate origins, shared by the origin snapping and the nearby-core scan, so
     * both use the same lattice of multiples of 4.
     */
    private static final int RUIN_SEARCH_GRID = 4;
    /**
     * Minimum horizontal distance between ruin centres, compared as a squared distance (250000).
     */
    private static final int MIN_RUIN_SPACING = 500;
    private static final BlockState FOUNDATION = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    private static final BlockState RUNE = Blocks.CRYING_OBSIDIAN.defaultBlockState();
    private static final BlockState CORE = Blocks.AMETHYST_BLOCK.defaultBlockState();
    /**
     * Twelve offsets in a 5x5 square around the formation centre, each with its circle type; only
     * a shuffled half of them is placed.
     */
    private static final FormationCell[] TELEPORT_PATTERN = {
            new FormationCell(-1, -2, CircleType.ATTACK),
            new FormationCell(1, -2, CircleType.ATTACK),
            new FormationCell(-2, -1, CircleType.DEFENSE),
            new FormationCell(0, -1, CircleType.REGENERATION),
            new FormationCell(2, -1, CircleType.DEFENSE),
            new FormationCell(-1, 0, CircleType.REGENERATION),
            new FormationCell(1, 0, CircleType.REGENERATION),
            new FormationCell(-2, 1, CircleType.DEFENSE),
            new FormationCell(0, 1, CircleType.REGENERATION),
            new FormationCell(2, 1, CircleType.DEFENSE),
            new FormationCell(-1, 2, CircleType.ATTACK),
            new FormationCell(1, 2, CircleType.ATTACK)
    };

    public VoidRuinFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Holding the lock across the whole placement makes the spacing check and rememberRuin one
        // atomic step, so two threads cannot both pass the check for nearby spots.
        synchronized (PLACEMENT_LOCK) {
            return placeLocked(context);
        }
    }

    private boolean placeLocked(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        BlockPos candidate = findSurface(level, context.origin());
        BlockPos origin = candidate == null ? null : findAlignedSurface(level, candidate);
        // The origin is the air block above the surface, and the ruin needs void stone directly
        // beneath it.
        if (origin == null || !level.getBlockState(origin.below()).is(ModBlocks.VOID_STONE.get())) {
            return false;
        }
        long worldSeed = level.getSeed();
        // The in-memory check is cheap and runs first; the world scan also finds cores of ruins
        // that are not in the remembered list.
        if (hasRememberedRuin(worldSeed, origin) || hasNearbyRuin(level, origin)) {
            return false;
        }

        // Radius is 9 to 12 and rotation is 0 to 3 quarter turns; both are reused by the formation
        // and the pillars so they line up with the platform.
        int radius = 9 + random.nextInt(4);
        int rotation = random.nextInt(4);
        boolean placed = placePlatform(level, origin, radius, rotation, random);
        if (!placed) {
            return false;
        }

        // The dais overwrites the central 7x7 of the platform regardless of what is there.
        prepareFormationDais(level, origin);
        placeHalfBuiltTeleportPattern(level, origin.above(), rotation, random);
        placeBrokenPillars(level, origin, radius, rotation, random);
        rememberRuin(worldSeed, origin);
        return true;
    }

    private static boolean hasRememberedRuin(long worldSeed, BlockPos center) {
        List<BlockPos> ruins = PLACED_RUINS_BY_SEED.get(worldSeed);
        if (ruins == null) {
            return false;
        }
        // Done in long so the squared distances of far-apart coordinates cannot overflow.
        long radiusSquared = (long) MIN_RUIN_SPACING * MIN_RUIN_SPACING;
        for (BlockPos ruin : ruins) {
            long dx = (long) ruin.getX() - center.getX();
            long dz = (long) ruin.getZ() - center.getZ();
            if (dx * dx + dz * dz <= radiusSquared) {
                return true;
            }
        }
        return false;
    }

    private static void rememberRuin(long worldSeed, BlockPos center) {
        // Stored immutable so a mutable position passed in cannot later change a remembered
        // centre.
        PLACED_RUINS_BY_SEED.computeIfAbsent(worldSeed, ignored -> new ArrayList<>()).add(center.immutable());
    }

    private static boolean placePlatform(WorldGenLevel level, BlockPos center, int radius, int rotation, RandomSource random) {
        boolean placed = false;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Squared distance; the cutoff r*r+r gives a slightly fuller disc, e.g. r=9 keeps
                // cells up to 90 rather than 81.
                int distance = x * x + z * z;
                if (distance > radius * radius + radius) {
                    continue;
                }
                int innerRadius = Math.max(4, radius - 4);
                // Outer band within 2r of r squared; for r=9 that is 63 to 99, clipped to 90 by
                // the disc cutoff.
                boolean outerRing = Math.abs(distance - radius * radius) <= radius * 2;
                // Inner band within r of innerRadius squared; for r=9, innerRadius is 5, so
                // squared distances 16 to 34.
                boolean innerRing = Math.abs(distance - innerRadius * innerRadius) <= radius;
                boolean spokes = x == 0 || z == 0 || Math.abs(x) == Math.abs(z);
                // Interior floor only inside (r-1) squared (64 for r=9), and each such cell
                // survives with chance 0.58; short-circuiting means the float is drawn only for
                // interior cells.
                boolean survivingFloor = distance < (radius - 1) * (radius - 1) && random.nextFloat() < 0.58F;
                // Breakage can remove any cell, even on rings or spokes: 19% on the outer ring,
                // 11% elsewhere.
                boolean broken = random.nextFloat() < (outerRing ? 0.19F : 0.11F);
                if ((!outerRing && !innerRing && !spokes && !survivingFloor) || broken) {
                    continue;
                }
                BlockPos pos = center.offset(x, 0, z);
                // Only replaceable blocks are overwritten, so the result is true only if at least
                // one block was placed.
                if (level.getBlockState(pos).canBeReplaced()) {
                    // Runes fall on every third step of |x|+|z|, shifted by rotation; e.g.
                    // rotation 1 at (2,0) gives 3, so that cell is a rune.
                    BlockState state = (spokes || innerRing) && (Math.abs(x) + Math.abs(z) + rotation) % 3 == 0 ? RUNE : FOUNDATION;
                    level.setBlock(pos, state, Block.UPDATE_CLIENTS);
                    SolidFoundationProcessor.fillBelow(level, pos, state, null);
                    placed = true;
                }
            }
        }
        return placed;
    }

    private static void prepareFormationDais(WorldGenLevel level, BlockPos center) {
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // Chebyshev distance from the centre, so 3 marks the square border.
                int edge = Math.max(Math.abs(x), Math.abs(z));
                // Rune border and centre cross on a 7x7 brick floor.
                BlockState state = edge == 3 || x == 0 || z == 0 ? RUNE : FOUNDATION;
                BlockPos floor = center.offset(x, 0, z);
                level.setBlock(floor, state, Block.UPDATE_CLIENTS);
                SolidFoundationProcessor.fillBelow(level, floor, state, null);
            }
        }
        // The core is set last so it replaces the rune the centre cross put there; hasNearbyRuin
        // looks for this block.
        level.setBlock(center, CORE, Block.UPDATE_CLIENTS);
    }

    private static void placeHalfBuiltTeleportPattern(WorldGenLevel level, BlockPos center, int rotation, RandomSource random) {
        // The centre here is origin.above(), so the magic centre sits on top of the core.
        level.setBlock(center, com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.MAGIC_CENTER_BLOCK.get()
                .defaultBlockState(), Block.UPDATE_CLIENTS);
        int[] order = new int[TELEPORT_PATTERN.length];
        for (int index = 0; index < order.length; index++) {
            order[index] = index;
        }
        // Fisher-Yates shuffle of the indices with the feature random, giving a random order of
        // distinct cells.
        for (int index = order.length - 1; index > 0; index--) {
            int swapWith = random.nextInt(index + 1);
            int swapped = order[index];
            order[index] = order[swapWith];
            order[swapWith] = swapped;
        }
        // Taking the first half of the shuffled order places 6 distinct cells out of 12.
        for (int index = 0; index < TELEPORT_PATTERN.length / 2; index++) {
            FormationCell cell = TELEPORT_PATTERN[order[index]];
            BlockPos offset = rotate(cell.x(), cell.z(), rotation);
            BlockState circle = com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.MAGIC_CIRCLE_BLOCK.get()
                    .defaultBlockState()
                    .setValue(MagicCircleBlock.CIRCLE_TYPE, cell.type());
            level.setBlock(center.offset(offset), circle, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Quarter turns about the centre; & 3 keeps any int in 0 to 3, e.g. (-1,-2) with rotation 1
     * becomes (2,0,-1).
     */
    private static BlockPos rotate(int x, int z, int rotation) {
        return switch (rotation & 3) {
            case 1 -> new BlockPos(-z, 0, x);
            case 2 -> new BlockPos(-x, 0, -z);
            case 3 -> new BlockPos(z, 0, -x);
            default -> new BlockPos(x, 0, z);
        };
    }

    private static BlockPos findSurface(WorldGenLevel level, BlockPos origin) {
        // Scans down from the origin height or 120, whichever is higher, capped at max height
        // minus 2 so the returned block above stays in range; returns null if the whole column is
        // air.
        int top = Math.min(level.getMaxBuildHeight() - 2, Math.max(origin.getY(), 120));
        int bottom = level.getMinBuildHeight() + 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(origin.getX(), top, origin.getZ());
        for (int y = top; y >= bottom; y--) {
            cursor.setY(y);
            if (!level.getBlockState(cursor).isAir()) {
                return cursor.above().immutable();
            }
        }
        return null;
    }

    private static BlockPos findAlignedSurface(WorldGenLevel level, BlockPos near) {
        // Rounds to the nearest multiple of 4, e.g. x=5 gives 4, x=6 gives 8, and x=-3 gives -4.
        int alignedX = Math.floorDiv(near.getX() + RUIN_SEARCH_GRID / 2, RUIN_SEARCH_GRID) * RUIN_SEARCH_GRID;
        int alignedZ = Math.floorDiv(near.getZ() + RUIN_SEARCH_GRID / 2, RUIN_SEARCH_GRID) * RUIN_SEARCH_GRID;
        // Rings 0 to 3 of grid points, nearest first, reach up to 12 blocks away and probe at most
        // 49 columns.
        for (int ring = 0; ring <= 3; ring++) {
            for (int gridX = -ring; gridX <= ring; gridX++) {
                for (int gridZ = -ring; gridZ <= ring; gridZ++) {
                    // For ring > 0 only the perimeter is probed, since inner points were already
                    // tried in earlier rings.
                    if (ring > 0 && Math.abs(gridX) != ring && Math.abs(gridZ) != ring) {
                        continue;
                    }
                    BlockPos candidate = findSurface(level, new BlockPos(
                            alignedX + gridX * RUIN_SEARCH_GRID,
                            near.getY(),
                            alignedZ + gridZ * RUIN_SEARCH_GRID
                    ));
                    if (candidate != null && level.getBlockState(candidate.below()).is(ModBlocks.VOID_STONE.get())) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static boolean hasNearbyRuin(WorldGenLevel level, BlockPos center) {
        // The minimum is floored to the grid so probes land on the same multiples of 4 as aligned
        // origins; the maximum needs no rounding because the loop stops at it.
        int minX = Math.floorDiv(center.getX() - MIN_RUIN_SPACING, RUIN_SEARCH_GRID) * RUIN_SEARCH_GRID;
        int minZ = Math.floorDiv(center.getZ() - MIN_RUIN_SPACING, RUIN_SEARCH_GRID) * RUIN_SEARCH_GRID;
        int maxX = center.getX() + MIN_RUIN_SPACING;
        int maxZ = center.getZ() + MIN_RUIN_SPACING;
        int radiusSquared = MIN_RUIN_SPACING * MIN_RUIN_SPACING;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x += RUIN_SEARCH_GRID) {
            for (int z = minZ; z <= maxZ; z += RUIN_SEARCH_GRID) {
                int dx = x - center.getX();
                int dz = z - center.getZ();
                if (dx * dx + dz * dz > radiusSquared) {
                    continue;
                }
                probe.set(x, center.getY(), z);
                // Only positions whose chunk the level reports as present are probed.
                if (!level.hasChunkAt(probe)) {
                    continue;
                }
                // Searches the top surface block and the 8 below it for an amethyst block.
                int top = Math.min(level.getMaxBuildHeight() - 1,
                        level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z));
                int bottom = Math.max(level.getMinBuildHeight(), top - 8);
                for (int y = top; y >= bottom; y--) {
                    probe.set(x, y, z);
                    // Any amethyst block counts, not only a ruin core.
                    if (level.getBlockState(probe).is(CORE.getBlock())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void placeBrokenPillars(WorldGenLevel level, BlockPos center, int radius, int rotation, RandomSource random) {
        // Corner anchors sit at radius minus 2, at least 5, e.g. 7 for r=9; side anchors sit at
        // the full radius.
        int edge = Math.max(5, radius - 2);
        int[][] anchors = {
                {edge, edge}, {-edge, edge}, {-edge, -edge}, {edge, -edge},
                {0, radius}, {radius, 0}, {0, -radius}, {-radius, 0}
        };
        for (int index = 0; index < anchors.length; index++) {
            // Each anchor is skipped with chance 0.32.
            if (random.nextFloat() < 0.32F) {
                continue;
            }
            // Adding rotation*2 shifts the index by 0, 2, 4 or 6 modulo 8; every anchor is still
            // visited once, only the random draws it receives change.
            int[] anchor = anchors[(index + rotation * 2) & 7];
            // Height 4 to 9, with a rune on the top block.
            int height = 4 + random.nextInt(6);
            for (int y = 1; y <= height; y++) {
                BlockPos pos = center.offset(anchor[0], y, anchor[1]);
                // Stops at the first non-replaceable block, leaving a shorter stump without its
                // rune cap.
                if (!level.getBlockState(pos).canBeReplaced()) {
                    break;
                }
                level.setBlock(pos, y == height ? RUNE : FOUNDATION, Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * One formation slot: its x and z offset from the formation centre and the circle type placed
     * there.
     */
    private record FormationCell(int x, int z, CircleType type) {
    }
}
