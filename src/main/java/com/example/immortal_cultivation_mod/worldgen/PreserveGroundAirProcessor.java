/*
 * Structure processor that drops air blocks from the template's bottom layer, so placement leaves
 * whatever already occupies that layer instead of replacing it with air. Every other block passes
 * through unchanged.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class PreserveGroundAirProcessor extends StructureProcessor {
    public static final PreserveGroundAirProcessor INSTANCE = new PreserveGroundAirProcessor();
    /**
     * The processor has no configuration, so the codec always decodes to the shared INSTANCE.
     */
    public static final MapCodec<PreserveGroundAirProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

    private PreserveGroundAirProcessor() {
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
        // Skip air in the template's bottom layer so the existing ground stays intact
        if (originalInfo.pos().getY() == 0 && currentInfo.state().isAir()) {
            // Returning null skips this block. The height test uses the template-relative original
            // position, while the air test uses the current state, so air produced by an earlier
            // processor is skipped too.
            return null;
        }
        return currentInfo;
    }

    @Override
    protected StructureProcessorType<?> getType() {
        // Returns the registered processor type.
        return ModFeatures.PRESERVE_GROUND_AIR_PROCESSOR.get();
    }
}
