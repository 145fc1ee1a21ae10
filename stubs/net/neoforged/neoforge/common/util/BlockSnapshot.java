// Stand-in for NeoForge's BlockSnapshot: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dim; private final LevelAccessor level; private final BlockPos pos; private final BlockState state;
    private BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state) { this.dim = dim; this.level = level; this.pos = pos.immutable(); this.state = state; }
    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) { return new BlockSnapshot(dim, level, pos, level.getBlockState(pos)); }
    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
    public ResourceKey<Level> getDimension() { return dim; }
    /**
     * Always writes the state back; NeoForge also restores block entity data and skips changed
     * blocks unless forced.
     */
    public boolean restore() { return level.setBlock(pos, state, 3); }
}
