/*
 * Finds a spot for a single bridge piece over a narrow water crossing. findGenerationPoint draws
 * an element from the start pool, then tries two adjacent rotations at each search offset. For
 * each try, candidate rotates and centres the template, samples terrain under chosen rows through
 * the per-column cache in sample, and returns the water surface height on success. The first
 * candidate that also passes isValidBiome becomes one PoolElementStructurePiece, lifted so its
 * ground level sits two blocks above the water. If no offset and rotation fit, no structure is
 * generated.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Places the `bridge1` template across water. A few positions near the chunk centre and two
 * rotations are tried until one has water under the middle third of the template and land under
 * both ends, in a valid biome.
 */
public final class BridgeStructure extends Structure {
    public static final MapCodec<BridgeStructure> CODEC = simpleCodec(BridgeStructure::new);

    private static final ResourceLocation TEMPLATE_ID =
        ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "bridge1");
    private static final ResourceKey<StructureTemplatePool> START_POOL = ResourceKey.create(
        Registries.TEMPLATE_POOL,
        ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "bridge1/start_pool")
    );
    /**
     * Listed in clockwise order, so two consecutive entries are a quarter turn apart and give
     * perpendicular crossing directions.
     */
    private static final Rotation[] ROTATIONS = {
        Rotation.NONE,
        Rotation.CLOCKWISE_90,
        Rotation.CLOCKWISE_180,
        Rotation.COUNTERCLOCKWISE_90
    };
    /**
     * Chunk centre first, then six blocks to each side along X and Z; with two rotations each,
     * this gives at most ten candidates.
     */
    private static final int[][] SEARCH_OFFSETS = {
        {0, 0}, {-6, 0}, {6, 0}, {0, -6}, {0, 6}
    };
    /**
     * With nine probe rows there are 18 edge probes, so at least 15 must match (14 × 100 = 1400
     * falls short of 1440).
     */
    private static final int REQUIRED_SIDE_PERCENT = 80;

    public BridgeStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        Holder<StructureTemplatePool> pool = context.registryAccess()
            .registryOrThrow(Registries.TEMPLATE_POOL)
            .getHolderOrThrow(START_POOL);
        StructurePoolElement element = pool.value().getRandomTemplate(context.random());
        // An empty element means the pool drew nothing to place, so no structure is generated.
        if (element == EmptyPoolElement.INSTANCE) return Optional.empty();

        StructureTemplate template = context.structureTemplateManager().getOrCreate(TEMPLATE_ID);
        Vec3i size = template.getSize();
        // Width 3 is the least at which the centre column differs from both edge columns;
        // templates under 3 wide or 6 long are refused.
        if (size.getX() < 3 || size.getZ() < 6) return Optional.empty();

        ChunkPos chunk = context.chunkPos();
        int centerX = chunk.getMiddleBlockX();
        int centerZ = chunk.getMiddleBlockZ();
        // Random starting rotation; with two tries per offset, a start of 3 tries
        // COUNTERCLOCKWISE_90 and then wraps to NONE.
        int rotationStart = context.random().nextInt(ROTATIONS.length);
        // Shared across all offsets and rotations, so a column probed by several candidates is
        // sampled from the generator only once.
        Map<Long, TerrainSample> terrainCache = new HashMap<>();
        for (int[] offset : SEARCH_OFFSETS) {
            int candidateX = centerX + offset[0];
            int candidateZ = centerZ + offset[1];
            for (int index = 0; index < ROTATIONS.length / 2; index++) {
                Rotation rotation = ROTATIONS[(rotationStart + index) % ROTATIONS.length];
                Candidate candidate = candidate(
                    context, element, size, rotation, candidateX, candidateZ, terrainCache
                );
                // A terrain or biome mismatch moves on to the next rotation, then to the next
                // offset.
                if (candidate == null || !isValidBiome(context, candidate)) continue;

                PoolElementStructurePiece piece = new PoolElementStructurePiece(
                    context.structureTemplateManager(),
                    element,
                    candidate.templatePosition(),
                    element.getGroundLevelDelta(),
                    rotation,
                    candidate.boundingBox(),
                    JigsawStructure.DEFAULT_LIQUID_SETTINGS
                );
                // Two blocks above the water surface height, which is itself the first free Y
                // above the water.
                int placementHeight = candidate.surfaceHeight() + 2;
                // Moves the piece so its ground level lands on placementHeight; e.g. minY 0,
                // ground level delta 1 and surface 63 give placementHeight 65 and a move of 64.
                int verticalMove = placementHeight
                    - (piece.getBoundingBox().minY() + piece.getGroundLevelDelta());
                piece.move(0, verticalMove, 0);
                // The stub centre is the probed spot rather than the box centre, at the placement
                // height.
                BlockPos generationCenter = new BlockPos(candidateX, placementHeight, candidateZ);
                return Optional.of(new GenerationStub(
                    generationCenter,
                    builder -> builder.addPiece(piece)
                ));
            }
        }
        return Optional.empty();
    }

    private static Candidate candidate(
        GenerationContext context,
        StructurePoolElement element,
        Vec3i size,
        Rotation rotation,
        int candidateX,
        int candidateZ,
        Map<Long, TerrainSample> cache
    ) {
        // Box at the origin with this rotation, used only to find the rotated centre so the
        // template can be shifted to sit centred on the candidate point.
        BoundingBox zeroBox = element.getBoundingBox(
            context.structureTemplateManager(), BlockPos.ZERO, rotation
        );
        // Integer division truncates, so with an even span the centre is one of the two middle
        // blocks; e.g. minX 0 and maxX 9 give 4.
        int zeroCenterX = (zeroBox.minX() + zeroBox.maxX()) / 2;
        int zeroCenterZ = (zeroBox.minZ() + zeroBox.maxZ()) / 2;
        BlockPos templatePosition = new BlockPos(
            candidateX - zeroCenterX, 0, candidateZ - zeroCenterZ
        );
        // Recomputed at the shifted position; this box goes on the piece and into the biome check.
        BoundingBox box = element.getBoundingBox(
            context.structureTemplateManager(), templatePosition, rotation
        );

        // Width and length are in template space, before rotation; transform maps each local probe
        // into the world for the chosen rotation.
        int width = size.getX();
        int length = size.getZ();
        int centerLocalX = width / 2;
        // Rows from waterStart up to but excluding waterEnd must be water; e.g. length 30 gives
        // water rows 10 to 19, with rows 0 to 9 and 20 to 29 as land.
        int waterStart = length / 3;
        int waterEnd = length * 2 / 3;

        int sideMatches = 0;
        int sideChecks = 0;
        List<Integer> waterHeights = new ArrayList<>();
        List<LandProbe> landProbes = new ArrayList<>();

        // Each row's centre column must match exactly or the candidate fails at once, while the
        // two edge columns only add to the tally checked afterwards.
        for (int localZ : probeRows(length, waterStart, waterEnd)) {
            boolean waterSpan = localZ >= waterStart && localZ < waterEnd;
            TerrainKind expected = waterSpan ? TerrainKind.WATER : TerrainKind.LAND;
            BlockPos center = transform(templatePosition, rotation, centerLocalX, localZ);
            TerrainSample centerSample = sample(context, center, cache);
            if (centerSample.kind() != expected) return null;
            // Water rows collect surface heights to fix the water level; land rows keep their row
            // index so the deck height there can be looked up later.
            if (waterSpan) waterHeights.add(centerSample.surfaceHeight());
            else landProbes.add(new LandProbe(localZ, centerSample.surfaceHeight()));

            for (int localX : new int[] {0, width - 1}) {
                BlockPos side = transform(templatePosition, rotation, localX, localZ);
                TerrainSample sideSample = sample(context, side, cache);
                if (sideSample.kind() == expected) sideMatches++;
                sideChecks++;
            }
        }

        // Integer form of sideMatches / sideChecks being at least 80%, avoiding division.
        if (waterHeights.isEmpty() || sideMatches * 100 < sideChecks * REQUIRED_SIDE_PERCENT) {
            return null;
        }
        int waterMinimum = waterHeights.stream().min(Comparator.naturalOrder()).orElseThrow();
        int waterMaximum = waterHeights.stream().max(Comparator.naturalOrder()).orElseThrow();
        // The sampled water surface may vary by at most one block, so sloped or stepped water is
        // refused.
        if (waterMaximum - waterMinimum > 1) return null;
        // E.g. water heights 62, 62 and 63 give a surface height of 62.
        int surfaceHeight = median(waterHeights);

        // Land under each end row must lie no higher than one block above the deck there and no
        // lower than two blocks below the water surface.
        for (LandProbe probe : landProbes) {
            // E.g. water surface 63 at row 0 with deck 0 gives deckBlockY 62, so land there must
            // have its surface between 61 and 63; on a ramp row with deck 1 the upper limit rises
            // to 64.
            int deckY = deckHeight(probe.localZ(), length);
            int deckBlockY = surfaceHeight - 1 + deckY;
            if (probe.surfaceHeight() > deckBlockY + 1 || probe.surfaceHeight() < surfaceHeight - 2) {
                return null;
            }
        }
        return new Candidate(templatePosition, box, surfaceHeight);
    }

    /**
     * Nine rows in template space: both ends, the middle of each land third, the last land row
     * before and the first after the water, and the first, middle and last water rows. For length
     * 30 these are 0, 5, 9, 10, 14, 19, 20, 25 and 29; short templates repeat rows, and repeats
     * are counted again in the tally.
     */
    private static int[] probeRows(int length, int waterStart, int waterEnd) {
        return new int[] {
            0,
            waterStart / 2,
            waterStart - 1,
            waterStart,
            (waterStart + waterEnd - 1) / 2,
            waterEnd - 1,
            waterEnd,
            waterEnd + (length - waterEnd) / 2,
            length - 1
        };
    }

    private static BlockPos transform(
        BlockPos templatePosition, Rotation rotation, int localX, int localZ
    ) {
        // Rotates the local offset around the template origin, as template placement does, then
        // adds the template position; Y stays 0 because only the column is needed.
        return StructureTemplate.transform(
            new BlockPos(localX, 0, localZ), Mirror.NONE, rotation, BlockPos.ZERO
        ).offset(templatePosition);
    }

    private static TerrainSample sample(
        GenerationContext context, BlockPos pos, Map<Long, TerrainSample> cache
    ) {
        // Y is dropped from the key so every probe in the same column shares one sample.
        long key = BlockPos.asLong(pos.getX(), 0, pos.getZ());
        TerrainSample cached = cache.get(key);
        if (cached != null) return cached;

        // Heights come from the generator's world-surface heightmap and noise column, so the check
        // works before the chunk is built; since this is the first free Y, the top block is one
        // below it.
        int surfaceHeight = context.chunkGenerator().getFirstFreeHeight(
            pos.getX(), pos.getZ(), Heightmap.Types.WORLD_SURFACE_WG,
            context.heightAccessor(), context.randomState()
        );
        NoiseColumn column = context.chunkGenerator().getBaseColumn(
            pos.getX(), pos.getZ(), context.heightAccessor(), context.randomState()
        );
        BlockState top = column.getBlock(surfaceHeight - 1);
        TerrainKind kind;
        // Ice and frosted ice count as water, so frozen water still qualifies.
        if (top.getFluidState().is(FluidTags.WATER)
            || top.is(Blocks.ICE)
            || top.is(Blocks.FROSTED_ICE)) {
            kind = TerrainKind.WATER;
        } else if (!top.isAir() && top.getFluidState().isEmpty()) {
            kind = TerrainKind.LAND;
        } else {
            kind = TerrainKind.OTHER;
        }
        TerrainSample result = new TerrainSample(kind, surfaceHeight);
        cache.put(key, result);
        return result;
    }

    private static boolean isValidBiome(GenerationContext context, Candidate candidate) {
        BoundingBox box = candidate.boundingBox();
        int centerX = (box.minX() + box.maxX()) / 2;
        int centerZ = (box.minZ() + box.maxZ()) / 2;
        // Sampled at the box centre and at the water surface height, converted to the
        // quarter-resolution coordinates that biome lookups use.
        Holder<Biome> biome = context.biomeSource().getNoiseBiome(
            QuartPos.fromBlock(centerX),
            QuartPos.fromBlock(candidate.surfaceHeight()),
            QuartPos.fromBlock(centerZ),
            context.randomState().sampler()
        );
        // validBiome is the structure's configured biome test.
        return context.validBiome().test(biome);
    }

    private static int median(List<Integer> values) {
        List<Integer> sorted = values.stream().sorted().toList();
        // Index size / 2 gives the middle for an odd count and the upper middle for an even one;
        // candidate only calls this after checking the list is not empty.
        return sorted.get(sorted.size() / 2);
    }

    /**
     * Deck height at a template row: two over the water span, one on the ramps beside it, and
     * zero at the ends.
     */
    private static int deckHeight(int localZ, int length) {
        int waterStart = length / 3;
        int waterEnd = length * 2 / 3;
        // For length 30, waterStart is 10, waterEnd 20 and ramp 4, so rows 10 to 19 return 2, rows
        // 6 to 9 and 20 to 23 return 1, and the rest return 0; ramp never drops below 1.
        int ramp = Math.max(1, length / 6 - 1);
        if (localZ >= waterStart && localZ < waterEnd) return 2;
        if (localZ >= waterStart - ramp && localZ < waterEnd + ramp) return 1;
        return 0;
    }

    @Override
    public StructureType<?> type() {
        return ModFeatures.BRIDGE.get();
    }

    /**
     * OTHER marks columns that are neither water nor land, so they match no expected kind.
     */
    private enum TerrainKind {
        LAND,
        WATER,
        OTHER
    }

    /**
     * surfaceHeight is the first free Y of the sampled column.
     */
    private record TerrainSample(TerrainKind kind, int surfaceHeight) {
    }

    private record LandProbe(int localZ, int surfaceHeight) {
    }

    /**
     * Carries what findGenerationPoint needs to build the piece: the template position at Y 0, the
     * rotated box and the water surface height.
     */
    private record Candidate(BlockPos templatePosition, BoundingBox boundingBox, int surfaceHeight) {
    }
}
