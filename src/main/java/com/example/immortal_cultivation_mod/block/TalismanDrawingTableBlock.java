/*
 * A horizontally facing talisman drawing table backed by a TalismanDrawingTableBlockEntity. Its
 * facing comes from the placer, and rotate and mirror update it. The outline and collision both
 * return one of four shapes, precomputed at class load by rotating each box of the north shape.
 * Using it without an item opens the block entity's menu on the server. Replacing it with a
 * different block drops that block entity's contents.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class TalismanDrawingTableBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Static fields initialize in textual order, so NORTH_SHAPE must stay above the rotated shapes
     * that read it, or they would be built from null.
     */
    private static final VoxelShape NORTH_SHAPE = createNorthShape();
    private static final VoxelShape EAST_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.EAST);
    private static final VoxelShape SOUTH_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.SOUTH);
    private static final VoxelShape WEST_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.WEST);

    public TalismanDrawingTableBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // FACING is the horizontal direction the placing player is looking.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(final BlockState state, final Mirror mirror) {
        // The mirror is turned into a rotation relative to the current facing; e.g. FRONT_BACK on
        // an east-facing table gives a 180° turn, so it ends up facing west.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context
    ) {
        return shapeFor(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context
    ) {
        // Collision uses the same shape as the outline, so the raised parts above the top are
        // solid.
        return shapeFor(state.getValue(FACING));
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new TalismanDrawingTableBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final Player player,
            final BlockHitResult hitResult
    ) {
        // The menu opens only on the server and only when the block entity at pos is the table;
        // otherwise nothing opens, yet the use still reports success.
        if (!level.isClientSide
                && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof final TalismanDrawingTableBlockEntity table) {
            serverPlayer.openMenu(table);
        }
        // sidedSuccess gives SUCCESS on the client (hand swing) and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final BlockState newState,
            final boolean movedByPiston
    ) {
        // A state change of the same block, such as a new facing, keeps the contents; only a
        // different block drops them and notifies comparators.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof final TalismanDrawingTableBlockEntity table) {
            Containers.dropContents(level, pos, table);
            level.updateNeighbourForOutputSignal(pos, this);
        }
        // Called after dropping, because the base implementation removes the block entity from the
        // level.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    private static VoxelShape shapeFor(final Direction facing) {
        // FACING only holds horizontal values, and anything other than east, south or west falls
        // back to the north shape.
        return switch (facing) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    private static VoxelShape createNorthShape() {
        // Four corner legs, low side rails, a full-width top slab with a raised rim, and smaller
        // boxes on top, two of which reach 20 pixels, above one block.
        return Shapes.or(
                Block.box(0.500, 0.000, 0.500, 3.500, 10.500, 3.500),
                Block.box(12.500, 0.000, 0.500, 15.500, 10.500, 3.500),
                Block.box(0.500, 0.000, 12.500, 3.500, 10.500, 15.500),
                Block.box(12.500, 0.000, 12.500, 15.500, 10.500, 15.500),
                Block.box(2.750, 1.925, 0.925, 13.250, 3.175, 2.175),
                Block.box(2.750, 1.925, 13.825, 13.250, 3.175, 15.075),
                Block.box(0.925, 1.925, 2.750, 2.175, 3.175, 13.250),
                Block.box(13.825, 1.925, 2.750, 15.075, 3.175, 13.250),
                Block.box(0.000, 10.500, 0.000, 16.000, 12.700, 16.000),
                Block.box(0.000, 12.650, 0.000, 16.000, 13.650, 1.100),
                Block.box(0.000, 12.650, 14.900, 16.000, 13.650, 16.000),
                Block.box(0.000, 12.650, 0.550, 1.100, 13.650, 15.450),
                Block.box(14.900, 12.650, 0.550, 16.000, 13.650, 15.450),
                Block.box(10.400, 13.050, 9.900, 14.900, 15.150, 13.500),
                Block.box(10.800, 13.250, 3.150, 14.500, 15.150, 6.850),
                Block.box(0.500, 13.550, 8.400, 5.500, 16.550, 11.600),
                Block.box(1.450, 16.550, 9.500, 2.450, 20.000, 10.500),
                Block.box(3.450, 16.550, 9.500, 4.450, 20.000, 10.500)
        ).optimize();
    }

    private static VoxelShape rotateHorizontal(final VoxelShape source, final Direction facing) {
        if (facing == Direction.NORTH) {
            return source;
        }
        // A one-element array lets the lambda replace the accumulated union, since captured locals
        // must be effectively final.
        final VoxelShape[] rotated = new VoxelShape[]{Shapes.empty()};
        // Boxes arrive in block units from 0 to 1, so the rotations below mirror coordinates
        // around 1.0.
        source.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> {
            final VoxelShape box = switch (facing) {
                // A quarter turn clockwise seen from above, mapping (x, z) to (1 - z, x); e.g. x
                // 0.1..0.3 and z 0.2..0.4 become x 0.6..0.8 and z 0.1..0.3.
                case EAST -> Shapes.box(1.0D - maxZ, minY, minX, 1.0D - minZ, maxY, maxX);
                // A half turn mirrors both X and Z.
                case SOUTH -> Shapes.box(1.0D - maxX, minY, 1.0D - maxZ, 1.0D - minX, maxY, 1.0D - minZ);
                // A quarter turn the other way, mapping (x, z) to (z, 1 - x).
                case WEST -> Shapes.box(minZ, minY, 1.0D - maxX, maxZ, maxY, 1.0D - minX);
                // Copies the box unchanged so the switch stays exhaustive; north has already
                // returned above.
                case NORTH, UP, DOWN -> Shapes.box(minX, minY, minZ, maxX, maxY, maxZ);
            };
            // Each or builds a new union, and the combined shape is optimized once at the end.
            rotated[0] = Shapes.or(rotated[0], box);
        });
        return rotated[0].optimize();
    }
}
