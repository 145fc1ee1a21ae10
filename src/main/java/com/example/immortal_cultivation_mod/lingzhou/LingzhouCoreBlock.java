/*
 * Block that creates a LingzhouCoreBlockEntity, opens it as a menu on the server when used with an
 * empty hand, and drops its stored items when replaced by a different block. The tier is fixed per
 * block instance, so each tier needs its own registered block.
 */
package com.example.immortal_cultivation_mod.lingzhou;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The core block of a Lingzhou ship; its tier sets the ship's size, speed, energy capacity and
 * required zhenpans. Using it opens the core menu.
 */
public class LingzhouCoreBlock extends Block implements EntityBlock {
    private final LingzhouTier tier;

    public LingzhouCoreBlock(BlockBehaviour.Properties properties, LingzhouTier tier) {
        super(properties);
        this.tier = tier;
    }

    public LingzhouTier tier() {
        return tier;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LingzhouCoreBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The menu is opened only on the server. The client still returns success so the arm swing
        // plays without opening anything locally.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof LingzhouCoreBlockEntity core) {
            serverPlayer.openMenu(core);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // state.is(newState.getBlock()) holds when only the block state changes, which keeps the
        // contents. Only replacement by another block drops them, and this happens before super
        // removes the block entity.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof LingzhouCoreBlockEntity core) {
            Containers.dropContents(level, pos, core);
            // Lets comparators reading this block update after its contents are dropped.
            level.updateNeighbourForOutputSignal(pos, this);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
