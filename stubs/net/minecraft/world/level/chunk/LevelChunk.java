// Stand-in for Minecraft's LevelChunk: only what this project calls, with plain behaviour.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunk extends ChunkAccess {
    public enum EntityCreationType { IMMEDIATE, QUEUED, CHECK }
    private final Level level;
    public LevelChunk(Level level, ChunkPos pos) { super(pos); this.level = level; }
    public Level getLevel() { return level; }
    /**
     * Reads and writes go through the Level here; Minecraft's LevelChunk keeps its own block
     * storage.
     */
    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    @Override public FluidState getFluidState(BlockPos pos) { return level.getFluidState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType type) {
        BlockEntity existing = level.getBlockEntity(pos);
        if (existing != null || type != EntityCreationType.IMMEDIATE) return existing;
        BlockState state = getBlockState(pos);
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) return null;
        BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
        if (created != null) level.setBlockEntity(created);
        return created;
    }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return level.blockEntitiesIn(chunkPos.x, chunkPos.z); }
    /**
     * isMoving is ignored and the old state is always returned; Minecraft's version returns null
     * when the state is unchanged.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) { BlockState old = level.getBlockState(pos); level.setBlock(pos, state, 3); return old; }
    public FullChunkStatus getFullStatus() { return FullChunkStatus.FULL; }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    @Override public int getMaxBuildHeight() { return level.getMaxBuildHeight(); }
    /**
     * New sections are built on every call, where Minecraft returns the chunk's stored array.
     */
    @Override public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(level, chunkPos, getSectionYFromSectionIndex(i));
        return sections;
    }
}
