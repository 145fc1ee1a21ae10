/*
 * A flower-like plant block: it keeps BushBlock's placement and survival rules and adds only a
 * smaller fixed outline and the codec the block system asks every block for.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import com.mojang.serialization.MapCodec;

/** A spirit herb planted on soil like a flower; it has no growth stages. */
public class CultivationPlantBlock extends BushBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone, so the block must carry no other
     * constructor state.
     */
    public static final MapCodec<CultivationPlantBlock> CODEC = simpleCodec(CultivationPlantBlock::new);
    /**
     * Pixel units: a 10 by 10 footprint centred in the cell and 13 pixels tall, returned for every
     * state.
     */
    private static final VoxelShape SHAPE = box(3.0, 0.0, 3.0, 13.0, 13.0, 13.0);

    public CultivationPlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BushBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
