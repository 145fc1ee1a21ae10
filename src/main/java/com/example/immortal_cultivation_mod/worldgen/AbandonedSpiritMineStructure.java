/*
 * Generates a vanilla mineshaft under its own codec and structure type, then raises the finished
 * layout. findGenerationPoint wraps the vanilla search in AbandonedSpiritMineGeneration.begin and
 * end. It then shifts both the resulting pieces and the start position up by two, so they stay
 * aligned with each other.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Subclass of vanilla Mineshaft that generates inside an abandoned spirit mine generation scope,
 * raises the result by two blocks, and declares a spirit-specific minecart loot table.
 */
public final class AbandonedSpiritMineStructure extends MineshaftStructure {
    /**
     * Reads the usual structure settings plus a mineshaft_type field; the getter reads mineType,
     * which is why the subclass keeps its own copy of the type.
     */
    public static final MapCodec<AbandonedSpiritMineStructure> CODEC =
        RecordCodecBuilder.mapCodec(instance -> instance.group(
            settingsCodec(instance),
            Type.CODEC.fieldOf("mineshaft_type").forGetter(structure -> structure.mineType)
        ).apply(instance, AbandonedSpiritMineStructure::new));

    /**
     * Names the chests/abandoned_spirit_mine loot table in this mod's namespace.
     */
    public static final ResourceKey<LootTable> MINECART_LOOT = ResourceKey.create(
        Registries.LOOT_TABLE,
        ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "chests/abandoned_spirit_mine")
    );

    private final Type mineType;

    public AbandonedSpiritMineStructure(StructureSettings settings, Type mineType) {
        super(settings, mineType);
        this.mineType = mineType;
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // begin is paired with end in the finally block, so the matching end runs even if the
        // vanilla search throws or finds nothing.
        AbandonedSpiritMineGeneration.begin();
        try {
            // Optional.map runs eagerly, so the pieces are offset before end is called; when
            // vanilla finds no point the empty result passes through unchanged.
            return super.findGenerationPoint(context).map(original -> {
                StructurePiecesBuilder pieces = original.getPiecesBuilder();
                // Raise every piece, and the start position with them, by two blocks.
                pieces.offsetPiecesVertically(2);
                // Either.right hands over the already built pieces rather than a generator
                // callback, so the raised layout is used as is.
                return new GenerationStub(
                    original.position().above(2),
                    Either.right(pieces)
                );
            });
        } finally {
            AbandonedSpiritMineGeneration.end();
        }
    }

    @Override
    public StructureType<?> type() {
        // Reports the type registered in ModFeatures instead of the vanilla mineshaft type.
        return ModFeatures.ABANDONED_SPIRIT_MINE.get();
    }
}
