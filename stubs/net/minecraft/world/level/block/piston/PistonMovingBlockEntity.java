// Stand-in for Minecraft's PistonMovingBlockEntity: only what this project calls, with plain behaviour.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PistonMovingBlockEntity extends BlockEntity {
    private final BlockState movedState;
    /**
     * Takes a type, not Minecraft's direction and extending flags.
     */
    public PistonMovingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, BlockState movedState) { super(type, pos, state); this.movedState = movedState; }
    public BlockState getMovedState() { return movedState; }
}
