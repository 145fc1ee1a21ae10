/*
 * A multi-block cabinet whose placed block becomes the controller at COLUMN 0, ROW 0. setPlacedBy
 * fills in the other parts, each marked with its own COLUMN and ROW. partPos and controllerPos
 * convert between the controller and any part, so using any part reaches the controller's block
 * entity and opens the drawer under the hit point. Drawer movement goes through block events:
 * triggerEvent passes them to the block entity, and a client-only ticker animates it. Removing any
 * part clears all matching parts.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.screen.MedicineDrawerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A medicine cabinet of blockWidth x blockHeight blocks. The controller is the bottom block on the
 * left as seen from the front; COLUMN runs to the viewer's right (FACING counter-clockwise) and ROW
 * upwards. Only the controller carries the block entity; using any part opens the drawer under the
 * cursor.
 */
public class MedicineCabinetBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * COLUMN 0-1 and ROW 0-2 cover the LARGE variant's 2 x 3 blocks. SMALL only uses column 0 and
     * rows 0-1.
     */
    public static final IntegerProperty COLUMN = IntegerProperty.create("column", 0, 1);
    public static final IntegerProperty ROW = IntegerProperty.create("row", 0, 2);

    /**
     * Drawers form a grid of two columns per block width and two rows per block height, numbered
     * from the top row down, left to right as seen from the front.
     */
    public enum Variant {
        SMALL("medicine_cabinet_small", 1, 2),
        LARGE("medicine_cabinet_large", 2, 3);

        private final String modelName;
        private final int blockWidth;
        private final int blockHeight;

        Variant(String modelName, int blockWidth, int blockHeight) {
            this.modelName = modelName;
            this.blockWidth = blockWidth;
            this.blockHeight = blockHeight;
        }

        public String modelName() { return modelName; }
        /**
         * SMALL has 2 columns x 4 rows = 8 drawers, and LARGE has 4 x 6 = 24.
         */
        public int drawerCount() { return drawerColumns() * drawerRows(); }
        public int blockWidth() { return blockWidth; }
        public int blockHeight() { return blockHeight; }
        public int drawerColumns() { return blockWidth * 2; }
        public int drawerRows() { return blockHeight * 2; }
    }

    private final Variant variant;

    public MedicineCabinetBlock(BlockBehaviour.Properties properties, Variant variant) {
        super(properties);
        this.variant = variant;
        // The default state is the controller position, so the block the player places becomes the
        // controller.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(COLUMN, 0).setValue(ROW, 0));
    }

    public Variant variant() {
        return variant;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, COLUMN, ROW);
    }

    /** The front faces the placing player; placement fails unless every part's space is free. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos origin = context.getClickedPos();
        for (int column = 0; column < variant.blockWidth(); column++) {
            for (int row = 0; row < variant.blockHeight(); row++) {
                BlockPos part = partPos(origin, facing, column, row);
                // The clicked block is checked too. Returning null cancels placement when any part
                // would fall outside the world or onto a block that cannot be replaced.
                if (!context.getLevel().isInWorldBounds(part) || !context.getLevel().getBlockState(part).canBeReplaced(context)) return null;
            }
        }
        // COLUMN and ROW stay 0 here, so the placed block is the controller.
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Parts are only set on the server, and clients receive them through the block updates.
        if (level.isClientSide) return;
        Direction facing = state.getValue(FACING);
        for (int column = 0; column < variant.blockWidth(); column++) {
            for (int row = 0; row < variant.blockHeight(); row++) {
                if (column == 0 && row == 0) continue;
                // Every part copies the controller's FACING, which onRemove checks when it clears
                // the cabinet.
                level.setBlock(partPos(pos, facing, column, row), state.setValue(COLUMN, column).setValue(ROW, row), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The controller is found from this part's own COLUMN and ROW, so any part leads to the
        // one block entity.
        BlockPos controller = controllerPos(pos, state);
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(controller) instanceof MedicineCabinetBlockEntity cabinet) {
            int drawer = drawerAt(state, controller, hitResult.getLocation());
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, ignored) -> new MedicineDrawerMenu(containerId, inventory, cabinet, drawer),
                    Component.translatable("container.immortal_cultivation_mod.medicine_drawer", drawer + 1)));
        }
        // This returns SUCCESS on the client (arm swing) and CONSUME on the server, even when no
        // menu opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Breaking any part removes the whole cabinet; the controller drops every drawer's contents. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change to another state of the same block is not a removal and is skipped.
        if (!state.is(newState.getBlock())) {
            BlockPos controller = controllerPos(pos, state);
            // Other parts run this too but have no block entity. If a side part breaks first,
            // clearing the controller below runs the controller's own onRemove, which drops the
            // items.
            if (controller.equals(pos) && level.getBlockEntity(pos) instanceof MedicineCabinetBlockEntity cabinet) {
                Containers.dropContents(level, pos, cabinet);
            }
            Direction facing = state.getValue(FACING);
            for (int column = 0; column < variant.blockWidth(); column++) {
                for (int row = 0; row < variant.blockHeight(); row++) {
                    BlockPos part = partPos(controller, facing, column, row);
                    BlockState partState = level.getBlockState(part);
                    // Only the matching parts of this cabinet are cleared, which also stops the
                    // removal from recursing into blocks already gone.
                    if (!part.equals(pos) && partState.is(this) && partState.getValue(FACING) == facing
                            && partState.getValue(COLUMN) == column && partState.getValue(ROW) == row) {
                        level.setBlock(part, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
        // super must still run so the controller's block entity is removed.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The GeckoLib renderer of the block entity draws the whole cabinet.
        return RenderShape.INVISIBLE;
    }

    /** Drawers open and close through block events, whose id is the drawer and param the opener count. */
    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Only the controller has a block entity, so events at other parts return false. In
        // vanilla's server handling, false also stops the event being sent to clients.
        return blockEntity != null && blockEntity.triggerEvent(id, param);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the controller state gets a block entity, so there is a single inventory per
        // cabinet.
        return state.getValue(COLUMN) == 0 && state.getValue(ROW) == 0 ? new MedicineCabinetBlockEntity(pos, state) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the client ticks, because the ticker only animates drawers. The unchecked casts
        // rely on the type having just been compared with MEDICINE_CABINET.
        return level.isClientSide && type == ModBlockEntities.MEDICINE_CABINET.get()
                ? (BlockEntityTicker<T>) (BlockEntityTicker<MedicineCabinetBlockEntity>) (tickLevel, tickPos, tickState, cabinet) -> cabinet.clientTick()
                : null;
    }

    public static BlockPos partPos(BlockPos controller, Direction facing, int column, int row) {
        // Facing north, counter-clockwise is west (the viewer's right), so column 1, row 2 is one
        // block west and two blocks up.
        return controller.relative(facing.getCounterClockWise(), column).above(row);
    }

    public static BlockPos controllerPos(BlockPos pos, BlockState state) {
        // This is the inverse of partPos, because clockwise undoes counter-clockwise. The
        // north-facing part at column 1, row 2 steps one block east and two down to the
        // controller.
        return pos.relative(state.getValue(FACING).getClockWise(), state.getValue(COLUMN)).below(state.getValue(ROW));
    }

    /**
     * Picks the drawer under the hit point from its position across the cabinet front (measured to
     * the viewer's right) and its height above the controller's floor.
     */
    private int drawerAt(BlockState state, BlockPos controller, Vec3 hit) {
        Direction right = state.getValue(FACING).getCounterClockWise();
        // This places the origin on the controller's left edge as the viewer sees it. Facing
        // north, right is west (step -1), so originX is x + 1, the east edge.
        double originX = controller.getX() + 0.5D - right.getStepX() * 0.5D;
        double originZ = controller.getZ() + 0.5D - right.getStepZ() * 0.5D;
        // The offset from the origin is projected onto the right axis, so across runs from 0 to
        // blockWidth along the front.
        double across = (hit.x - originX) * right.getStepX() + (hit.z - originZ) * right.getStepZ();
        double up = hit.y - controller.getY();
        // Each drawer is half a block wide. LARGE with across 1.3 gives floor(1.3 / 2 * 4) = 2.
        // The clamp keeps edge hits, such as across = 2.0 giving 4, within the range 0 to 3.
        int column = Mth.clamp((int) Math.floor(across / variant.blockWidth() * variant.drawerColumns()), 0, variant.drawerColumns() - 1);
        // In LARGE, up 2.2 gives floor(2.2 / 3 * 6) = 4 from the bottom.
        int rowFromBottom = Mth.clamp((int) Math.floor(up / variant.blockHeight() * variant.drawerRows()), 0, variant.drawerRows() - 1);
        // Rows are flipped to count from the top, so that example gives drawer (6 - 1 - 4) * 4 + 2
        // = 6.
        return (variant.drawerRows() - 1 - rowFromBottom) * variant.drawerColumns() + column;
    }
}
