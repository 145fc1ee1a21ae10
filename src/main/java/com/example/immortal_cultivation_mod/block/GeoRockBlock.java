/*
 * A block that draws nothing itself and leaves its look to a GeckoLib block entity, with a SCALE
 * state from 1 to 5. Each placed block gets a GeoRockBlockEntity. Subclasses can use tryCycleScale
 * in their own interaction to step SCALE, and createScaledVariants to build one shape per SCALE
 * from a base shape. They then pick the shape at index SCALE - 1.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A block drawn only by its GeckoLib block entity; SCALE (1 to 5) enlarges the model and shape.
 */
public class GeoRockBlock extends Block implements EntityBlock {
    public static final IntegerProperty SCALE = IntegerProperty.create("scale", 1, 5);

    public GeoRockBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks start at the smallest size. SCALE must be added in
        // createBlockStateDefinition, or setValue here fails.
        registerDefaultState(stateDefinition.any().setValue(SCALE, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SCALE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE skips the baked block model, so only the block entity's renderer draws
        // anything.
        return RenderShape.INVISIBLE;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GeoRockBlockEntity(pos, state);
    }

    /**
     * A creative player sneaking with an empty hand steps SCALE to the next size, wrapping from 5
     * back to 1.
     */
    protected boolean tryCycleScale(BlockState state, Level level, BlockPos pos, Player player) {
        // Returning false lets the calling interaction go on to its other handling.
        if (!player.isCreative() || !player.isShiftKeyDown() || !player.getMainHandItem().isEmpty()) {
            return false;
        }
        // Only the server changes the state, and clients learn of it through the block update.
        // Both sides still return true, so they agree that the click was handled.
        if (!level.isClientSide) {
            // The modulo wraps the step: scale 3 becomes 3 % 5 + 1 = 4, and scale 5 becomes 0 + 1
            // = 1.
            level.setBlock(pos, state.setValue(SCALE, state.getValue(SCALE) % 5 + 1), Block.UPDATE_ALL);
        }
        return true;
    }

    /** The shape at each SCALE (index SCALE - 1), grown about the block's bottom centre. */
    protected static VoxelShape[] createScaledVariants(VoxelShape shape) {
        VoxelShape[] variants = new VoxelShape[5];
        for (int scale = 1; scale <= 5; scale++) {
            double s = scale;
            // A one-element array holds the running union, because the lambda cannot reassign a
            // local variable.
            VoxelShape[] scaled = { Shapes.empty() };
            // X and Z grow about the block centre 0.5, and Y grows from 0 so the base stays on the
            // floor. For example, a box from 0.25 to 0.75 at scale 2 spans 0.0 to 1.0.
            shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> scaled[0] = Shapes.or(scaled[0],
                    Shapes.box(0.5 + (minX - 0.5) * s, minY * s, 0.5 + (minZ - 0.5) * s,
                            0.5 + (maxX - 0.5) * s, maxY * s, 0.5 + (maxZ - 0.5) * s)));
            // optimize merges the unioned boxes into a simpler shape before it is stored.
            variants[scale - 1] = scaled[0].optimize();
        }
        return variants;
    }
}
