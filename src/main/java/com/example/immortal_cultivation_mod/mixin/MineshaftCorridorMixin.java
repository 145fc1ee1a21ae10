/*
 * Changes mineshaft corridors that belong to an abandoned spirit mine and leaves ordinary
 * mineshafts untouched. Each hook first checks the flag exposed through AbandonedSpiritMinePiece,
 * which MineshaftPieceMixin stores on mineshaft pieces. Marked corridors get the spirit-mine
 * minecart loot table instead of the vanilla one. After vanilla postProcess finishes, they are
 * also passed to AbandonedSpiritMineDecorator.decorateCorridor.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.worldgen.AbandonedSpiritMineDecorator;
import com.example.immortal_cultivation_mod.worldgen.AbandonedSpiritMinePiece;
import com.example.immortal_cultivation_mod.worldgen.AbandonedSpiritMineStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftPieces;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MineshaftPieces.MineShaftCorridor.class)
public abstract class MineshaftCorridorMixin {
    /**
     * Ordinal 0 selects the first ResourceKey<LootTable> parameter of createChest. Rewriting it at
     * the head lets vanilla chest creation run as usual, only with the other table.
     */
    @ModifyVariable(method = "createChest", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private ResourceKey<LootTable> immortalCultivation$useSpiritMineLoot(
            ResourceKey<LootTable> originalLoot) {
        // Assigning this to Object lets the instanceof check compile, since this mixin class does
        // not itself implement AbandonedSpiritMinePiece; the interface is added to the piece at
        // runtime by another mixin.
        Object piece = this;
        return piece instanceof AbandonedSpiritMinePiece marked
                && marked.immortalCultivation$isAbandonedSpiritMine()
                ? AbandonedSpiritMineStructure.MINECART_LOOT
                : originalLoot;
    }

    /**
     * Running at TAIL means the decorator works on blocks that vanilla has already placed, and it
     * receives the current generation bounding box.
     */
    @Inject(method = "postProcess", at = @At("TAIL"))
    private void immortalCultivation$addSpiritOreWalls(
            WorldGenLevel level, StructureManager structureManager,
            ChunkGenerator chunkGenerator, RandomSource random, BoundingBox boundingBox,
            ChunkPos chunkPos, BlockPos pos, CallbackInfo callback) {
        Object piece = this;
        if (piece instanceof AbandonedSpiritMinePiece marked
                && marked.immortalCultivation$isAbandonedSpiritMine()) {
            AbandonedSpiritMineDecorator.decorateCorridor(
                    level, (StructurePiece) piece, boundingBox);
        }
    }
}
