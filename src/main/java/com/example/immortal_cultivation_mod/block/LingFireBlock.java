/*
 * A thin, fire-like block that only stays on a sturdy top face and removes itself when that
 * support goes. While an entity stands inside it, the server sets the entity alight and gives
 * living entities a hidden Qi burn effect. The block has no ticking of its own.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.effect.ModEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A cultivator's fire that never spreads or burns out: it stands on a solid top face, vanishes
 * when that support goes, and sets whatever walks into it alight with a Qi burn.
 */
public class LingFireBlock extends Block {
    /**
     * Block coordinates here are in sixteenths, so this is a one-pixel-thick layer across the
     * whole floor.
     */
    private static final VoxelShape SHAPE = box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);

    public LingFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Only the upward face of the block directly below counts as support.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // This runs on any neighbour change, whatever the direction. It checks the support again
        // and returns air when the support is gone, which deletes the fire.
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Effects are applied only on the server. Fire-immune entities get neither the burning nor
        // the Qi effect.
        if (level.isClientSide || entity.fireImmune()) return;
        entity.igniteForSeconds(5.0F);
        if (entity instanceof LivingEntity living) {
            // This lasts 100 ticks (5 s) at amplifier 0, is not ambient, shows no particles and
            // does show its icon. entityInside runs while the entity stays inside, so the effect
            // keeps being renewed.
            living.addEffect(new MobEffectInstance(ModEffects.QI_FIRE_BURN, 100, 0, false, false, true));
        }
    }
}
