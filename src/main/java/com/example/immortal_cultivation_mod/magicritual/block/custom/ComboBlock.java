/*
 * Marker block one pixel tall that stores a combo_type block state and owns a ComboBlockEntity.
 * The state value chooses which table ComboBlockEntity.getPattern returns, and the default state
 * is FOG.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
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
 * The old combo marker of a finished formation. Nearby Magic Centers find it with its circles and
 * migrate the formation into themselves.
 */
public class ComboBlock extends Block implements EntityBlock {
    public static final EnumProperty<ComboType> COMBO_TYPE = EnumProperty.create("combo_type", ComboType.class);
    /**
     * Full 16x16 footprint, 1/16 of a block high; used for the outline and for targeting the
     * marker.
     */
    private static final VoxelShape SHAPE = box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);

    public ComboBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(COMBO_TYPE, ComboType.FOG));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(COMBO_TYPE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ComboBlockEntity(pos, state);
    }
}
