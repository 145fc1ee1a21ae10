// Stand-in for Minecraft's BlockGetter: only what this project calls, with plain behaviour.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

public interface BlockGetter extends LevelHeightAccessor {
    default BlockEntity getBlockEntity(BlockPos pos) { return null; }
    default BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    /**
     * Always reports a miss at the end point; Minecraft traces the line through block shapes.
     */
    default BlockHitResult clip(ClipContext context) { return BlockHitResult.miss(context.getTo(), Direction.UP, BlockPos.containing(context.getTo())); }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
}
