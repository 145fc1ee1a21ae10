/*
 * A facing table whose block entity is a container that the server ticks and that opens a menu.
 * The client creates the entity but gets no ticker. On the server the ticker forwards each tick to
 * RestrictionTableBlockEntity.serverTick, and using the block with an empty hand opens the entity
 * as a menu for the player. When the table is replaced by a different block, its contents drop at
 * its position before the entity is removed.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The restriction table: a GeckoLib-drawn facing table whose block entity holds the weapon being
 * inscribed; using it opens the restriction menu.
 */
public class RestrictionTableBlock extends HorizontalFacingBlock implements EntityBlock {
    public RestrictionTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The model is drawn by the block entity renderer only. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RestrictionTableBlockEntity(pos, state);
    }

    /**
     * The type check protects the cast inside the lambda, because a ticker is returned only for
     * the table's own entity type.
     */
    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server tracks the puzzle session.
        return level.isClientSide || type != ModBlockEntities.RESTRICTION_TABLE.get() ? null
                : (tickLevel, pos, tickState, blockEntity) -> RestrictionTableBlockEntity.serverTick(tickLevel, pos,
                        (RestrictionTableBlockEntity) blockEntity);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The menu opens only on the server, and only when the entity at pos is a table. On the
        // client, sidedSuccess returns SUCCESS so the hand swings.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof RestrictionTableBlockEntity table) {
            serverPlayer.openMenu(table);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The weapon drops only when the block itself goes, not on a state change.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof RestrictionTableBlockEntity table) {
            Containers.dropContents(level, pos, table);
            // The contents were just emptied, so comparators reading this block are told to
            // update.
            level.updateNeighbourForOutputSignal(pos, this);
        }
        // super must run last: it removes the block entity, after which the contents could no
        // longer be dropped.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
