/*
 * A GeoRockBlock that keeps the parent's SCALE property, adds a horizontal FACING, and turns a
 * placed scroll to face the player who places it. The default state pins SCALE to 1, and nothing
 * in this class changes it. Rotation and mirroring act only through FACING, so structure placement
 * turns the scroll like any horizontal block.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A realm spell scroll laid out as a GeckoLib block model (registry path ending in
 * "_spell_scroll_block"); it turns with FACING, which GeoRockBlockRenderer applies, and ignores SCALE.
 */
public class RealmSpellScrollBlock extends GeoRockBlock {
    /**
     * Vanilla's horizontal facing property allows only the four side directions.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public RealmSpellScrollBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The state definition holds the parent's SCALE as well as FACING, so the default state
        // sets both.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SCALE, 1));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces opposite the placer's look: a player looking north places a scroll facing south,
        // toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation that maps FACING to its mirrored direction, and
        // rotate then applies it.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // super adds SCALE. Without this call, the constructor's setValue for SCALE would throw,
        // because the property would not exist.
        super.createBlockStateDefinition(builder);
        builder.add(FACING);
    }
}
