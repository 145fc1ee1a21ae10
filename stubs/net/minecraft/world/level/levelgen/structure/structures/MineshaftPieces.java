// Stand-in for Minecraft's MineshaftPieces: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The piece type passed up is null in every constructor here, so getType gives null; Minecraft
 * gives each mineshaft piece class its own piece type.
 */
public class MineshaftPieces {
    abstract static class MineShaftPiece extends StructurePiece {
        protected final MineshaftStructure.Type type;
        MineShaftPiece(StructurePieceType pieceType, int genDepth, MineshaftStructure.Type type, BoundingBox box) { super(pieceType, genDepth, box); this.type = type; }
    }
    public static class MineShaftCorridor extends MineShaftPiece {
        public MineShaftCorridor(int genDepth, BoundingBox box, MineshaftStructure.Type type) { super(null, genDepth, type, box); }
    }
    public static class MineShaftCrossing extends MineShaftPiece {
        public MineShaftCrossing(int genDepth, BoundingBox box, MineshaftStructure.Type type) { super(null, genDepth, type, box); }
    }
    public static class MineShaftRoom extends MineShaftPiece {
        public MineShaftRoom(int genDepth, BoundingBox box, MineshaftStructure.Type type) { super(null, genDepth, type, box); }
    }
    public static class MineShaftStairs extends MineShaftPiece {
        public MineShaftStairs(int genDepth, BoundingBox box, MineshaftStructure.Type type) { super(null, genDepth, type, box); }
    }
}
