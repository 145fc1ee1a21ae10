// Stand-in for Minecraft's StructurePieceType: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure.pieces;

public interface StructurePieceType {
}
