// Stand-in for Minecraft's ChunkAccess: only what this project calls, with plain behaviour.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();
    private boolean unsaved;
    protected ChunkAccess(ChunkPos chunkPos) { this.chunkPos = chunkPos; }
    public ChunkPos getPos() { return chunkPos; }
    public abstract LevelChunkSection[] getSections();
    public int getSectionsCount() { return getHeight() >> 4; }
    public int getMinSection() { return getMinBuildHeight() >> 4; }
    public int getSectionIndex(int y) { return (y >> 4) - getMinSection(); }
    public int getSectionYFromSectionIndex(int index) { return index + getMinSection(); }
    public LevelChunkSection getSection(int index) { return getSections()[index]; }
    public StructureStart getStartForStructure(Structure structure) { return structureStarts.get(structure); }
    public void setStartForStructure(Structure structure, StructureStart start) { structureStarts.put(structure, start); unsaved = true; }
    public Map<Structure, StructureStart> getAllStarts() { return java.util.Collections.unmodifiableMap(structureStarts); }
    public void setAllStarts(Map<Structure, StructureStart> starts) { structureStarts.clear(); structureStarts.putAll(starts); unsaved = true; }
    public LongSet getReferencesForStructure(Structure structure) { return structureReferences.getOrDefault(structure, new LongOpenHashSet()); }
    public void addReferenceForStructure(Structure structure, long reference) { structureReferences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference); unsaved = true; }
    public Map<Structure, LongSet> getAllReferences() { return java.util.Collections.unmodifiableMap(structureReferences); }
    public void setAllReferences(Map<Structure, LongSet> references) { structureReferences.clear(); structureReferences.putAll(references); unsaved = true; }
    /**
     * Ignores the heightmap type and scans down for the first non-air block, where Minecraft reads
     * the stored heightmap of the given type.
     */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) { int top = getMinBuildHeight(); for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) if (!getBlockState(new net.minecraft.core.BlockPos(chunkPos.getMinBlockX() + (x & 15), y, chunkPos.getMinBlockZ() + (z & 15))).isAir()) return y + 1; return top; }
    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
    public boolean isUnsaved() { return unsaved; }
}
