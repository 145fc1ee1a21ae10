// Stand-in for Minecraft's StructureManager: only what this project calls, with plain behaviour.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * getStructureWithPieceAt tests only whole start bounding boxes in chunks within eight of pos,
 * unlike Minecraft, which checks individual pieces.
 */
public class StructureManager {
    private final Level level;
    public StructureManager(Level level) { this.level = level; }
    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> predicate) { List<StructureStart> out = new ArrayList<>(); if (level == null) return out; level.getChunk(pos.x, pos.z).getAllStarts().forEach((s, start) -> { if (predicate.test(s)) out.add(start); }); return out; }
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        if (level != null) for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) { StructureStart start = level.getChunk((pos.getX() >> 4) + dx, (pos.getZ() >> 4) + dz).getStartForStructure(structure); if (start != null && start.isValid() && start.getBoundingBox().isInside(pos)) return start; }
        return StructureStart.INVALID_START;
    }
}
