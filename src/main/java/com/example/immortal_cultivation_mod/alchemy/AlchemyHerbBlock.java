/*
 * Defines a small plant block that can only sit on a block in the vanilla dirt tag and has a 10 by
 * 12 by 10 pixel outline.
 */
package com.example.immortal_cultivation_mod.alchemy;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import com.mojang.serialization.MapCodec;

/**
 * A wild alchemy herb: grows only on dirt-like soil, breaks when the soil goes, and drops itself.
 */
public class AlchemyHerbBlock extends BushBlock {
    /**
     * BushBlock requires a codec. simpleCodec rebuilds the block from its properties alone, which
     * fits because this class holds no other state.
     */
    public static final MapCodec<AlchemyHerbBlock> CODEC = simpleCodec(AlchemyHerbBlock::new);
    /**
     * box works in pixel units, so 3 to 13 centres the outline with 10 pixels of width and gives
     * it a height of 12 of 16 pixels.
     */
    private static final VoxelShape SHAPE = box(3.0, 0.0, 3.0, 13.0, 12.0, 13.0);

    public AlchemyHerbBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BushBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        // BushBlock checks this against the block below, both when the herb is placed and when it
        // later decides whether it can stay.
        return state.is(BlockTags.DIRT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
