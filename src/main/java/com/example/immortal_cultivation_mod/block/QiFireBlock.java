package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.flame.SpiritFlameBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Blue Qi fire. It burns like any LingFireBlock but is drawn by the shared animated flame carrier,
 * which for Qi fire has no ticker and so never expires.
 */
public class QiFireBlock extends LingFireBlock implements EntityBlock {
    public QiFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block model is not drawn; the flame appears only through the renderer of its block
        // entity.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every Qi fire position gets its own flame carrier, which is what that renderer reads.
        return new SpiritFlameBlockEntity(pos, state);
    }
}
