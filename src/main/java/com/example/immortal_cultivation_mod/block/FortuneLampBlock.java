/*
 * Provides a lamp block that a spirit stone lights with 15 fuel, held in the `AGE_15` property.
 * While it is lit, a tick scheduled every 1500 game ticks gives each player within 16 blocks an
 * anchor deadline and, when their luck is below 65, adds one luck at most once per
 * `LuckSystem.DAY`. Each tick spends one fuel and schedules the next. At zero fuel the lamp goes
 * dark without rescheduling, so one lighting covers 16 ticks, the last at 24000 game ticks.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.fate.LuckSystem;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FortuneLampBlock extends Block {
    /**
     * The outline is a union of four boxes in sixteenths of a block, stacked from the base up to
     * 15.6.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(3.5, 0, 3.5, 12.5, 3.7, 12.5),
            Block.box(4.3, 3.7, 4.3, 11.7, 11.3, 11.7),
            Block.box(2.8, 11.3, 2.8, 13.2, 13.8, 13.2),
            Block.box(6.6, 13.8, 7.6, 9.4, 15.6, 8.4));

    public static final MapCodec<FortuneLampBlock> CODEC = simpleCodec(FortuneLampBlock::new);

    public FortuneLampBlock(Properties properties) {
        super(properties);
        // A placed lamp starts unlit with zero fuel.
        registerDefaultState(stateDefinition.any()
                .setValue(BlockStateProperties.LIT, false)
                .setValue(BlockStateProperties.AGE_15, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.LIT, BlockStateProperties.AGE_15);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only a spirit stone on an unlit lamp is accepted; a lit lamp cannot be refuelled until
        // it goes dark.
        if (!stack.is(ModItems.SPIRIT_STONE.get()) || state.getValue(BlockStateProperties.LIT)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The block change and the tick scheduling happen only on the server; `sidedSuccess` still
        // reports success on the client.
        if (!level.isClientSide) {
            if (!player.isCreative()) {
                stack.shrink(1);
            }
            // Lighting always sets fuel to the maximum of 15, whatever it was before.
            level.setBlock(pos, state.setValue(BlockStateProperties.LIT, true)
                    .setValue(BlockStateProperties.AGE_15, 15), Block.UPDATE_ALL);
            level.scheduleTick(pos, this, 1500);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A tick that reaches an unlit lamp does nothing and schedules nothing.
        if (!state.getValue(BlockStateProperties.LIT)) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            CompoundTag data = LuckSystem.data(player);
            // 256 is 16 squared, so this compares the player's squared distance to the block
            // centre against a 16-block radius.
            if (player.distanceToSqr(pos.getCenter()) <= 256.0) {
                // The deadline is 1600 ticks ahead, 100 more than the 1500-tick interval, so a
                // player who stays in range keeps an unexpired anchor between ticks.
                data.putLong("LampAnchorUntil", level.getGameTime() + 1600L);
                if (LuckSystem.luck(player) < 65
                        && level.getGameTime() >= data.getLong("NextLampGain")) {
                    LuckSystem.change(player, 1);
                    data.putLong("NextLampGain", level.getGameTime() + LuckSystem.DAY);
                }
            }
        }
        int fuel = state.getValue(BlockStateProperties.AGE_15);
        // Fuel counts down 15, 14, … 1, 0 across ticks; only the tick that reads 0 turns the lamp
        // off, and that tick still applies the player effects above.
        level.setBlock(pos, fuel == 0
                ? state.setValue(BlockStateProperties.LIT, false)
                : state.setValue(BlockStateProperties.AGE_15, fuel - 1), Block.UPDATE_ALL);
        if (fuel > 0) {
            level.scheduleTick(pos, this, 1500);
        }
    }
}
