package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Marks the heart of a spirit vein so spiritual sense can find it among loaded block entities. */
public class SpiritVeinCenterBlockEntity extends BlockEntity {
    public SpiritVeinCenterBlockEntity(BlockPos pos, BlockState state) {
        // Its type is registered as valid only on SPIRIT_VEIN_CENTER.
        super(ModBlockEntities.SPIRIT_VEIN_CENTER_BE.get(), pos, state);
    }
}
