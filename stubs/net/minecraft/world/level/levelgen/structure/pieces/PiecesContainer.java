// Stand-in for Minecraft's PiecesContainer: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public record PiecesContainer(List<StructurePiece> pieces) {
    public PiecesContainer(List<? extends StructurePiece> pieces, boolean copy) { this(List.copyOf(pieces)); }
    public boolean isEmpty() { return pieces.isEmpty(); }
    /**
     * An empty list gives a one-block box at the origin; Minecraft throws IllegalStateException
     * when there are no pieces.
     */
    public BoundingBox calculateBoundingBox() { BoundingBox box = null; for (StructurePiece p : pieces) { BoundingBox b = p.getBoundingBox(); box = box == null ? new BoundingBox(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()) : box.encapsulate(b); } return box == null ? new BoundingBox(0, 0, 0, 0, 0, 0) : box; }
}
