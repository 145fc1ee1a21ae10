/*
 * Structure processor that fixes the axis and left/right connection flags of LONG_TABLE blocks
 * when a template is placed mirrored or rotated. Other blocks pass through unchanged. For a long
 * table, it rebuilds the state from the template's original state, maps its directions through the
 * placement's mirror and rotation, and keeps the placed position and block entity data.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class LongTableConnectionProcessor extends StructureProcessor {
    public static final LongTableConnectionProcessor INSTANCE = new LongTableConnectionProcessor();
    /**
     * The processor has no configuration, so the codec always decodes to the shared INSTANCE.
     */
    public static final MapCodec<LongTableConnectionProcessor> CODEC = MapCodec.unit(() -> INSTANCE);
    private static final ResourceLocation LONG_TABLE =
            ResourceLocation.fromNamespaceAndPath("ultramarine", "long_table");

    private LongTableConnectionProcessor() {
    }

    @Override
    public StructureTemplate.StructureBlockInfo processBlock(
            LevelReader level,
            BlockPos structureOrigin,
            BlockPos pieceOrigin,
            StructureTemplate.StructureBlockInfo originalInfo,
            StructureTemplate.StructureBlockInfo currentInfo,
            StructurePlaceSettings settings
    ) {
        // The block is identified by its registry key in the original template state. Because the
        // result is built from originalInfo's state, any state change an earlier processor made to
        // this block is replaced.
        if (!LONG_TABLE.equals(BuiltInRegistries.BLOCK.getKey(originalInfo.state().getBlock()))) {
            return currentInfo;
        }

        // Mirror is applied first, then rotation, to match how the placement settings transform
        // the template.
        UnaryOperator<Direction> transform = direction ->
                settings.getRotation().rotate(settings.getMirror().mirror(direction));
        BlockState corrected = transformConnections(originalInfo.state(), transform);
        return new StructureTemplate.StructureBlockInfo(
                currentInfo.pos(),
                corrected,
                currentInfo.nbt()
        );
    }

    /**
     * Returns the source unchanged unless the block has "axis", "left" and "right" properties and
     * the axis value is a Direction.Axis. The left side is EAST for axis X and NORTH for any other
     * axis; the right side is the opposite.
     */
    private static BlockState transformConnections(BlockState source, UnaryOperator<Direction> directionTransform) {
        Property<?> axisProperty = source.getBlock().getStateDefinition().getProperty("axis");
        Property<?> leftProperty = source.getBlock().getStateDefinition().getProperty("left");
        Property<?> rightProperty = source.getBlock().getStateDefinition().getProperty("right");
        if (axisProperty == null || leftProperty == null || rightProperty == null) {
            return source;
        }

        Object axisValue = source.getValues().get(axisProperty);
        if (!(axisValue instanceof Direction.Axis sourceAxis)) {
            return source;
        }

        Direction sourceLeft = sourceAxis == Direction.Axis.X ? Direction.EAST : Direction.NORTH;
        Direction sourceRight = sourceAxis == Direction.Axis.X ? Direction.WEST : Direction.SOUTH;

        // The new axis comes from where the left side points after the transform. Example: axis X
        // with CLOCKWISE_90 turns EAST into SOUTH, giving axis Z.
        Direction targetAxisDirection = directionTransform.apply(sourceLeft);
        BlockState transformed = setValue(source, axisProperty, targetAxisDirection.getAxis());
        // Both flags are cleared before reapplying, so an old flag cannot stay on the wrong side.
        transformed = setValue(transformed, leftProperty, false);
        transformed = setValue(transformed, rightProperty, false);

        // Re-apply each connection on the side it faces after rotation and mirroring
        if (Boolean.TRUE.equals(source.getValues().get(leftProperty))) {
            // Continuing the example, SOUTH is neither EAST nor NORTH, so the former left
            // connection is set as right.
            transformed = addConnection(transformed, directionTransform.apply(sourceLeft), leftProperty, rightProperty);
        }
        if (Boolean.TRUE.equals(source.getValues().get(rightProperty))) {
            transformed = addConnection(transformed, directionTransform.apply(sourceRight), leftProperty, rightProperty);
        }
        return transformed;
    }

    private static BlockState addConnection(
            BlockState state,
            Direction direction,
            Property<?> leftProperty,
            Property<?> rightProperty
    ) {
        // EAST and NORTH count as left; every other direction sets the right property.
        boolean isLeft = direction == Direction.EAST || direction == Direction.NORTH;
        return setValue(state, isLeft ? leftProperty : rightProperty, true);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState setValue(BlockState state, Property<?> property, Comparable value) {
        return state.setValue((Property) property, value);
    }

    @Override
    protected StructureProcessorType<?> getType() {
        // Returns the registered processor type.
        return ModFeatures.LONG_TABLE_CONNECTION_PROCESSOR.get();
    }
}
