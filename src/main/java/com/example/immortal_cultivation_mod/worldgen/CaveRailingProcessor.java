/*
 * A processor that passes each block through, exposed as one shared object: the private
 * constructor leaves INSTANCE as the only instance, CODEC reads no fields and always decodes to
 * that instance, and getType returns the type registered in ModFeatures.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Structure processor that leaves every block unchanged.
 */
public final class CaveRailingProcessor extends StructureProcessor {
    public static final CaveRailingProcessor INSTANCE = new CaveRailingProcessor();
    public static final MapCodec<CaveRailingProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

    private CaveRailingProcessor() {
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
        // Returning the current info, not the original, keeps any changes made by processors that
        // ran before this one.
        return currentInfo;
    }

    @Override
    protected StructureProcessorType<?> getType() {
        return ModFeatures.CAVE_RAILING_PROCESSOR.get();
    }
}
