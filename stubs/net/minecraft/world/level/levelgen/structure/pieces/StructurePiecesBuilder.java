// Stand-in for Minecraft's StructurePiecesBuilder: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();
    public void addPiece(StructurePiece piece) { pieces.add(piece); }
    public void offsetPiecesVertically(int dy) { for (StructurePiece p : pieces) p.move(0, dy, 0); }
    public boolean isEmpty() { return pieces.isEmpty(); }
    public void clear() { pieces.clear(); }
    public PiecesContainer build() { return new PiecesContainer(new ArrayList<>(pieces)); }
}
