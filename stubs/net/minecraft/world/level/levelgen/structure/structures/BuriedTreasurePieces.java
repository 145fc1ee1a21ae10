// Stand-in for Minecraft's BuriedTreasurePieces: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class BuriedTreasurePieces {
    public static class BuriedTreasurePiece extends StructurePiece {
        /**
         * Passes a null piece type, unlike Minecraft's buried treasure type.
         */
        public BuriedTreasurePiece(BlockPos pos) { super(null, 0, new BoundingBox(pos)); }
    }
}
