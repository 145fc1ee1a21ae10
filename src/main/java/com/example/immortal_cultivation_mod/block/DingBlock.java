/*
 * A cauldron block that faces one of four ways and can be scaled (SCALE comes from GeoRockBlock).
 * Its capacity, its lid and its hull all come from its registry path. It builds its hull shapes
 * lazily, 4 facings by 5 scales, from one north-facing base, and uses the same table for outline
 * and collision. Only the server ticks its DingBlockEntity. A use first goes to tryCycleScale; if
 * that does not take it, the server opens the forge menu.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The forging and alchemy cauldron. Like its model, the tier follows the registry name: 10
 * material slots for the lidless crude iron ding, 15 for bronze and 20 for the Three-Sun ding,
 * each with its own hull. The hull turns with FACING and grows with SCALE about the cell's bottom
 * centre, like the rendered model.
 */
public class DingBlock extends GeoRockBlock {
    /**
     * Vanilla's horizontal facing, so only N, E, S and W ever occur.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * First index is the facing (N, E, S, W), second is scale minus 1. Built on first use, once
     * the block is registered and its name known.
     */
    private VoxelShape[][] shapes;

    public DingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placed dings default to north at scale 1; SCALE exists because
        // super.createBlockStateDefinition added it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SCALE, 1));
    }

    public int materialSlots() {
        // The registry path is read on every call. Any path other than the two listed gives 20
        // slots.
        return switch (BuiltInRegistries.BLOCK.getKey(this).getPath()) {
            case "cu_tie_xiaoding" -> 10;
            case "qingtong_yinhuo_ding" -> 15;
            default -> 20;
        };
    }

    /** The crude iron ding has no lid, so it never plays open or close clips. */
    public boolean hasLid() {
        // Ties the lid to capacity: the 10-slot ding has no lid, while the 15- and 20-slot dings
        // have one.
        return materialSlots() > 10;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // super registers SCALE first, and FACING is added beside it.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placer: a player looking north places a ding that faces south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; SCALE is kept.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as a rotation of the current facing, so it goes through rotate
        // and changes only FACING.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    private VoxelShape shapeFor(BlockState state) {
        // Built once on the first shape query, then reused for every state of this block; this
        // relies on materialSlots returning the same value each time.
        if (shapes == null) {
            VoxelShape north = switch (materialSlots()) {
                case 10 -> DingCubeShapes.iron();
                case 15 -> DingCubeShapes.bronze();
                default -> SanyangDingShape.create();
            };
            // Holds scales 1 to 5 only, so SCALE must stay within that range for the lookup below.
            VoxelShape[][] built = new VoxelShape[4][5];
            for (int facing = 0; facing < 4; facing++) {
                VoxelShape rotated = rotate(north, facing);
                for (int scale = 1; scale <= 5; scale++) built[facing][scale - 1] = scale(rotated, scale);
            }
            // The field is assigned only after every entry is filled, so a half-built table is
            // never stored.
            shapes = built;
        }
        // Indexes facings clockwise, N=0, E=1, S=2, W=3, which matches the quarter turns that
        // rotate applies.
        int facing = switch (state.getValue(FACING)) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        // For example, SOUTH at scale 3 reads shapes[2][2].
        return shapes[facing][state.getValue(SCALE) - 1];
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DingBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; the type comparison makes the unchecked cast below hold.
        if (level.isClientSide || type != ModBlockEntities.DING.get()) return null;
        return (BlockEntityTicker<T>) (BlockEntityTicker<DingBlockEntity>) DingBlockEntity::serverTick;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hitResult) {
        // Scale cycling takes priority; when it handles the click, the menu does not open.
        if (tryCycleScale(state, level, pos, player)) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof DingBlockEntity ding) {
            // openMenu uses the block entity as the MenuProvider, which builds a DingMenu.
            serverPlayer.openMenu(ding);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Contents drop only when the block itself changes, not on a facing or scale change.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DingBlockEntity ding) {
            Containers.dropContents(level, pos, ding);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Quarter turns about the cell centre; 0 keeps north. */
    private static VoxelShape rotate(VoxelShape source, int quarterTurns) {
        // Turns are clockwise seen from above. One turn maps (x, z) to (1 − z, x), so a box at z 0
        // to 0.25 on the north edge ends up at x 0.75 to 1 on the east edge.
        if (quarterTurns == 0) return source;
        // A one-element array lets the lambda build up the union, because a lambda cannot reassign
        // a local variable.
        VoxelShape[] rotated = { Shapes.empty() };
        source.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> {
            VoxelShape box = switch (quarterTurns) {
                case 1 -> Shapes.box(1 - maxZ, minY, minX, 1 - minZ, maxY, maxX);
                case 2 -> Shapes.box(1 - maxX, minY, 1 - maxZ, 1 - minX, maxY, 1 - minZ);
                // Three quarter turns map (x, z) to (z, 1 − x).
                default -> Shapes.box(minZ, minY, 1 - maxX, maxZ, maxY, 1 - minX);
            };
            rotated[0] = Shapes.or(rotated[0], box);
        });
        // optimize merges the unioned boxes into a simpler shape for the many collision queries
        // that follow.
        return rotated[0].optimize();
    }

    /** Scales about the bottom centre of the cell, matching the renderer's transform. */
    private static VoxelShape scale(VoxelShape source, int scale) {
        // x and z scale about 0.5 and y scales from 0. At scale 2, a box at x 0.25 to 0.75 becomes
        // (0.25 − 0.5) × 2 + 0.5 = 0 to 1, and a height of 0.5 becomes 1.
        if (scale == 1) return source;
        VoxelShape[] scaled = { Shapes.empty() };
        source.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> scaled[0] = Shapes.or(scaled[0], Shapes.box(
                (minX - 0.5) * scale + 0.5, minY * scale, (minZ - 0.5) * scale + 0.5,
                (maxX - 0.5) * scale + 0.5, maxY * scale, (maxZ - 0.5) * scale + 0.5)));
        return scaled[0].optimize();
    }
}
