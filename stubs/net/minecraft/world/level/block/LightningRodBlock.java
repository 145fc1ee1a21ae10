// Stand-in for Minecraft's LightningRodBlock: only what this project calls, with plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LightningRodBlock extends Block {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public LightningRodBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * Minecraft's rod also carries WATERLOGGED, which this state definition lacks.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(BlockStateProperties.FACING, POWERED); }
}
