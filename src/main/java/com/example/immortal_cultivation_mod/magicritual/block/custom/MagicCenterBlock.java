/*
 * Block side of the formation center. It creates and ticks a MagicCenterBlockEntity, opens that
 * entity as a menu on the server, gives no drops for temporary or trap centers, and has the entity
 * drop its contents when the block is replaced. The RADIUS state is bounded by the entity's
 * MIN_RADIUS and MAX_RADIUS constants.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The formation center. RADIUS seeds the center's radius when it is placed; opening it shows the
 * fuel and control menu.
 */
public class MagicCenterBlock extends Block implements EntityBlock {
    /**
     * The range comes from the entity's constants, so changing them changes the set of block
     * states. The default of 5 set in the constructor must lie inside that range, or setting it
     * fails.
     */
    public static final IntegerProperty RADIUS = IntegerProperty.create("radius",
            MagicCenterBlockEntity.MIN_RADIUS, MagicCenterBlockEntity.MAX_RADIUS);

    public MagicCenterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(RADIUS, 5));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(RADIUS);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MagicCenterBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only for the center's own entity type, so any other type gets null
        // and is never ticked through this block.
        if (type != ModBlockEntities.MAGIC_CENTER_BE.get()) return null;
        // The unchecked cast is sound because type was just compared with MAGIC_CENTER_BE.
        return (BlockEntityTicker<T>) (BlockEntityTicker<MagicCenterBlockEntity>) MagicCenterBlockEntity::tick;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // The menu is opened only on the server, and only when the entity is actually a center;
        // the client side just returns success.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof MagicCenterBlockEntity center) {
            // The center writes its client-side data itself (writeClientSideData), with the new menu.
            serverPlayer.openMenu(center);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** A temporary or trap center leaves no center behind, as it leaves none of its contents. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The block entity is an optional loot parameter. When it is absent or not a center, the
        // normal loot table applies.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof MagicCenterBlockEntity center
                && (center.isTemporary() || center.isStructureTrap())) {
            return List.of();
        }
        return super.getDrops(state, params);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof MagicCenterBlockEntity center) {
            // Runs before super.onRemove while the entity still exists. A change of state alone,
            // such as a new RADIUS, keeps the same block and skips this step.
            center.dropContents();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
