/*
 * Defines the thin floor block for one circle of a formation. Its blockstate records the circle
 * type, and each placed block gets a MagicCircleBlockEntity. Placing or removing the block itself
 * makes MagicCenterBlockEntity invalidate nearby blank centers.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A circle drawn on the ground; its type counts toward nearby Magic Centers, which are told to
 * rescan whenever a circle appears or goes.
 */
public class MagicCircleBlock extends Block implements EntityBlock {
    /**
     * Kept in the blockstate, so a circle's type changes through setValue on the state;
     * handlePlaceCircle in MagicRitualPayloads sets it when a circle is drawn.
     */
    public static final EnumProperty<CircleType> CIRCLE_TYPE = EnumProperty.create("circle_type", CircleType.class);
    /**
     * Pixel units: the full 16 by 16 footprint and 1 pixel tall, one sixteenth of a block,
     * returned for every state.
     */
    private static final VoxelShape SHAPE = box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);

    public MagicCircleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(CIRCLE_TYPE, CircleType.ATTACK));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The property has to be added here before the constructor's setValue on the default state
        // can use it.
        builder.add(CIRCLE_TYPE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Skipped when the old state was already this block, so swapping only the circle type, say
        // from ATTACK to another, triggers no invalidation; onRemove applies the same test to the
        // new state.
        if (!state.is(oldState.getBlock())) MagicCenterBlockEntity.invalidateNearbyBlankCenters(level, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        super.onRemove(state, level, pos, newState, movedByPiston);
        if (!state.is(newState.getBlock())) MagicCenterBlockEntity.invalidateNearbyBlankCenters(level, pos);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MagicCircleBlockEntity(pos, state);
    }
}
