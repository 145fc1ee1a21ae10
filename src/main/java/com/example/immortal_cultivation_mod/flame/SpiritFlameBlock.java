/*
 * Places a flame of one FlameKind that lies one pixel deep over its block and is drawn by its
 * block entity's renderer. The flame falls to air as soon as the block below stops giving a sturdy
 * top face. Living entities standing in it are burnt. SpiritFlameBurnEffect decides when the next
 * burn may land and is refreshed only after a hit succeeds, so the cooldown and the lingering
 * effect both live in that class. All timed upkeep runs through the server-side ticker of
 * SpiritFlameBlockEntity.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.block.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A placed special flame of one catalog kind. It needs a solid support, never spreads, expires
 * through its carrier's ticker, and burns what touches it at the kind's contact damage, at most
 * once per 20 ticks.
 */
public class SpiritFlameBlock extends Block implements EntityBlock {
    /**
     * Covers the full block area one pixel high; it serves as the outline shape.
     */
    private static final VoxelShape SHAPE = box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);
    private final FlameKind kind;

    public SpiritFlameBlock(BlockBehaviour.Properties properties, FlameKind kind) {
        super(properties);
        this.kind = kind;
    }

    public FlameKind kind() {
        return kind;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the block model, so the flame's look comes from a block
        // entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Support is only the upward face of the block directly below; walls or ceilings never
        // hold the flame.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Every neighbor update rechecks support, so breaking the block below turns the flame into
        // air.
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // The client, non-living entities, fire-immune ones and those immune to in-fire damage all
        // return before the cooldown is consulted.
        if (level.isClientSide || !(entity instanceof LivingEntity living) || living.fireImmune()
                || living.isInvulnerableTo(level.damageSources().inFire())) return;
        if (!SpiritFlameBurnEffect.ready(living)) return;
        // The burn is refreshed only when hurt returns true, so a blocked or cancelled hit leaves
        // no lingering effect.
        if (living.hurt(level.damageSources().inFire(), kind.contactDamagePerSecond())) {
            SpiritFlameBurnEffect.refresh(living, kind);
        }
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed flame gets its own SpiritFlameBlockEntity.
        return new SpiritFlameBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; the type check guarantees the cast below.
        if (level.isClientSide || type != ModBlockEntities.SPIRIT_FLAME.get()) return null;
        // The unchecked cast holds because type equals SPIRIT_FLAME, whose entities are
        // SpiritFlameBlockEntity.
        return (BlockEntityTicker<T>) (BlockEntityTicker<SpiritFlameBlockEntity>) SpiritFlameBlockEntity::serverTick;
    }
}
