// Stand-in for Minecraft's StructurePieceSerializationContext: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure.pieces;

public record StructurePieceSerializationContext() {
}
