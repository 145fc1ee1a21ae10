// Stand-in for Minecraft's StructureStart: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));
    private final Structure structure;
    private final ChunkPos chunkPos;
    private int references;
    private final PiecesContainer pieceContainer;
    private BoundingBox cachedBoundingBox;
    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieceContainer) { this.structure = structure; this.chunkPos = chunkPos; this.references = references; this.pieceContainer = pieceContainer; }
    public BoundingBox getBoundingBox() { if (cachedBoundingBox == null) cachedBoundingBox = pieceContainer.calculateBoundingBox(); return cachedBoundingBox; }
    public boolean isValid() { return !pieceContainer.isEmpty(); }
    public List<StructurePiece> getPieces() { return pieceContainer.pieces(); }
    public ChunkPos getChunkPos() { return chunkPos; }
    public Structure getStructure() { return structure; }
    public int getReferences() { return references; }
    public void addReference() { references++; }
}
