package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The heart of a spirit vein: it raises the ambient qi around it and carries a block entity and a
 * point of interest so spiritual sense can find it.
 */
public class SpiritVeinCenterBlock extends Block implements EntityBlock {
    public SpiritVeinCenterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every placed vein center gets one; the entity stores nothing, and its presence is what
        // is searched for.
        return new SpiritVeinCenterBlockEntity(pos, state);
    }
}
