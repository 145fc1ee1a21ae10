/*
 * Appends support columns beneath a structure's floor after its blocks are processed.
 * finalizeProcessing picks, for each world x,z column, the lowest qualifying entry within the
 * allowed local y band and outside the optional open z span. columnBelow then walks down from it
 * through air and replaceable blocks, producing fill entries whose state foundationMaterial
 * derives from the floor. fillBelow reuses the same walk to write straight into a level.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Connects the lowest full-block floor, slab, stair or solid block entity of
 * each column to the terrain below. Existing terrain wins: a column stops at
 * the first non-replaceable block or block entity, and a column that reaches
 * the minimum build height or leaves the bounding box without meeting one is
 * not filled at all.
 */
public final class SolidFoundationProcessor
        extends StructureProcessor {
    /**
     * max_base_y is limited to 0..8 and defaults to 0. The span fields default to -1, which
     * disables the span.
     */
    public static final MapCodec<SolidFoundationProcessor> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.intRange(0, 8)
                            .optionalFieldOf("max_base_y", 0)
                            .forGetter(p -> p.maxBaseY),
                    Codec.INT
                            .optionalFieldOf("open_span_start", -1)
                            .forGetter(p -> p.openSpanStart),
                    Codec.INT
                            .optionalFieldOf("open_span_end", -1)
                            .forGetter(p -> p.openSpanEnd)
            ).apply(
                    instance,
                    SolidFoundationProcessor::new
            ));

    /**
     * Only local y 0 entries can be floors, and no span is left open.
     */
    public static final SolidFoundationProcessor INSTANCE =
            new SolidFoundationProcessor(0, -1, -1);

    /**
     * Highest local y, inclusive, at which an entry can still be a floor; negative local y is
     * always skipped.
     */
    private final int maxBaseY;
    /**
     * Local z range [openSpanStart, openSpanEnd) that never gets columns; a negative start
     * disables it.
     */
    private final int openSpanStart;
    private final int openSpanEnd;

    public SolidFoundationProcessor(
            int maxBaseY,
            int openSpanStart,
            int openSpanEnd
    ) {
        this.maxBaseY = maxBaseY;
        this.openSpanStart = openSpanStart;
        this.openSpanEnd = openSpanEnd;
    }

    @Override
    public List<StructureTemplate.StructureBlockInfo> finalizeProcessing(
            ServerLevelAccessor level,
            BlockPos offset,
            BlockPos pieceOrigin,
            List<StructureTemplate.StructureBlockInfo> original,
            List<StructureTemplate.StructureBlockInfo> processed,
            StructurePlaceSettings settings
    ) {
        // Maps each world column to the lowest qualifying entry found so far.
        Map<Long, StructureTemplate.StructureBlockInfo> bases =
                new HashMap<>();
        BoundingBox box = settings.getBoundingBox();
        // Entries are paired by index: the local position comes from the template entry, and the
        // world position and state from the processed one.
        for (int i = 0;
             i < Math.min(original.size(), processed.size());
             i++) {
            BlockPos local = original.get(i).pos();
            // && binds tighter than ||, so the span applies only when openSpanStart is
            // non-negative. With (1, 1, 2), local z 1 is skipped and z 2 is kept.
            if (local.getY() < 0
                    || local.getY() > maxBaseY
                    || openSpanStart >= 0
                    && local.getZ() >= openSpanStart
                    && local.getZ() < openSpanEnd) {
                continue;
            }
            StructureTemplate.StructureBlockInfo block = processed.get(i);
            BlockPos pos = block.pos();
            // Only x and z are checked here; the vertical limit is applied as columnBelow walks
            // down.
            if (box != null && (
                    pos.getX() < box.minX()
                            || pos.getX() > box.maxX()
                            || pos.getZ() < box.minZ()
                            || pos.getZ() > box.maxZ()
            )) {
                continue;
            }
            BlockState state = block.state();
            // Full collision blocks, slabs, stairs and block entities with some collision shape
            // qualify; plants and other partial blocks do not.
            if (!state.isCollisionShapeFullBlock(level, pos)
                    && !(state.getBlock() instanceof SlabBlock)
                    && !(state.getBlock() instanceof StairBlock)
                    && !(
                    state.hasBlockEntity()
                            && !state.getCollisionShape(level, pos).isEmpty()
            )) {
                continue;
            }
            // Y is zeroed so every height in one column shares a key, and a lower entry replaces a
            // higher one.
            long column = BlockPos.asLong(pos.getX(), 0, pos.getZ());
            StructureTemplate.StructureBlockInfo previous =
                    bases.get(column);
            if (previous == null
                    || pos.getY() < previous.pos().getY()) {
                bases.put(column, block);
            }
        }

        List<StructureTemplate.StructureBlockInfo> result =
                new ArrayList<>(processed);
        for (StructureTemplate.StructureBlockInfo base : bases.values()) {
            result.addAll(columnBelow(
                    level, base.pos(), base.state(), box
            ));
        }
        return result;
    }

    /**
     * Collects one fill entry per air or replaceable cell, starting just below base.
     */
    static List<StructureTemplate.StructureBlockInfo> columnBelow(
            ServerLevelAccessor level,
            BlockPos base,
            BlockState floor,
            BoundingBox box
    ) {
        BlockState fill = foundationMaterial(floor);
        List<StructureTemplate.StructureBlockInfo> column =
                new ArrayList<>();
        BlockPos.MutableBlockPos below = base.below().mutable();
        while (below.getY() >= level.getMinBuildHeight()
                && (box == null || box.isInside(below))) {
            BlockState existing = level.getBlockState(below);
            // A block entity or a non-replaceable block ends the walk and keeps the cells
            // collected so far. If the first cell is already solid, the column is empty.
            if (existing.hasBlockEntity()
                    || !existing.isAir() && !existing.canBeReplaced()) {
                return column;
            }
            column.add(new StructureTemplate.StructureBlockInfo(
                    below.immutable(), fill, null
            ));
            below.move(0, -1, 0);
        }
        // Reaching the minimum build height or leaving the box without meeting terrain discards
        // the whole column.
        return List.of();
    }

    /**
     * Nothing is written when columnBelow returns an empty list.
     */
    public static void fillBelow(
            WorldGenLevel level,
            BlockPos base,
            BlockState floor,
            BoundingBox box
    ) {
        for (StructureTemplate.StructureBlockInfo block :
                columnBelow(level, base, floor, box)) {
            // Flag 2: send to clients without neighbour updates.
            level.setBlock(block.pos(), block.state(), 2);
        }
    }

    private static BlockState foundationMaterial(BlockState floor) {
        // Checks run in order, so a block entity yields cobblestone even if a later check would
        // match.
        if (floor.hasBlockEntity()) {
            return Blocks.COBBLESTONE.defaultBlockState();
        }
        if (floor.is(BlockTags.DIRT)
                || floor.is(Blocks.MOSS_BLOCK)
                || floor.is(Blocks.DIRT_PATH)
                || floor.is(Blocks.FARMLAND)) {
            return Blocks.DIRT.defaultBlockState();
        }
        if (floor.getBlock() instanceof FallingBlock) {
            return Blocks.STONE.defaultBlockState();
        }
        if (floor.getBlock() instanceof SlabBlock
                || floor.getBlock() instanceof StairBlock) {
            // The suffix _slab or _stairs is stripped from the registry path. cobblestone_stairs
            // gives cobblestone, but oak_slab gives oak, which is unregistered, so the registry's
            // default air is returned and cobblestone is used.
            ResourceLocation id =
                    BuiltInRegistries.BLOCK.getKey(floor.getBlock());
            String path =
                    id.getPath().replaceFirst("_(slab|stairs)$", "");
            Block material = BuiltInRegistries.BLOCK.get(
                    ResourceLocation.fromNamespaceAndPath(
                            id.getNamespace(), path
                    )
            );
            return material == Blocks.AIR
                    ? Blocks.COBBLESTONE.defaultBlockState()
                    : material.defaultBlockState();
        }
        // Other floors are repeated, with waterlogging cleared so the fill carries no water.
        return floor.hasProperty(BlockStateProperties.WATERLOGGED)
                ? floor.setValue(
                BlockStateProperties.WATERLOGGED,
                false
        )
                : floor;
    }

    @Override
    protected StructureProcessorType<?> getType() {
        return ModFeatures.SOLID_FOUNDATION_PROCESSOR.get();
    }
}
