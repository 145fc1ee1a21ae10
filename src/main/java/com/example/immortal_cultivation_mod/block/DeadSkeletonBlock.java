/*
 * A horizontally facing container block for the dead-ruin skeleton; its block entity holds the
 * loot and is drawn by an animated entity renderer instead of a block model. Using it on the
 * server first tells DeadRuinProtection the skeleton was opened and then opens the chest menu.
 * Replacing it with a different block spills the contents onto the ground.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.event.DeadRuinProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The dead cultivator's skeleton of a dead ruin: a loot container drawn by GeckoLib. Opening it
 * unlocks the ruin it lies in.
 */
public class DeadSkeletonBlock extends HorizontalFacingBlock implements EntityBlock {
    public DeadSkeletonBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked block model, so the block shows only what the block
        // entity renderer draws.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DeadSkeletonBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Acts only on the server, with a ServerPlayer and the expected block entity present; the
        // client side just reports success.
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof DeadSkeletonBlockEntity skeleton) {
            // Runs before openMenu because DeadRuinProtection sets the loot table, and the loot is
            // rolled when the container is first opened.
            DeadRuinProtection.skeletonOpened(serverLevel, pos, serverPlayer);
            serverPlayer.openMenu(skeleton);
        }
        // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The block check keeps the contents when only a property such as facing changes; the
        // comparator update lets neighbours re-read the container.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DeadSkeletonBlockEntity skeleton) {
            Containers.dropContents(level, pos, skeleton);
            level.updateNeighbourForOutputSignal(pos, this);
        }
        // super still has to run so that the block entity is removed with the block.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
