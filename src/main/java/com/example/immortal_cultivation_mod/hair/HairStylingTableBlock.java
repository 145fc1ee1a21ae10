/*
 * Gives a dressing-table block its shape and opens the hair menu. The hit shape is built once for
 * a table facing north and rotated into east, south and west when the class loads. getShape then
 * picks one of the four by FACING. useWithoutItem opens a HairMenu on the server, given the
 * table's position.
 */
package com.example.immortal_cultivation_mod.hair;

import com.example.immortal_cultivation_mod.block.HorizontalFacingBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A dressing table facing the player who placed it: four corner legs under the tabletop, and the
 * mirror on the far edge. Using it opens the hair menu bound to this table.
 */
public class HairStylingTableBlock extends HorizontalFacingBlock {
    /** Built for FACING north, which puts the mirror on the south edge. */
    private static final VoxelShape NORTH_SHAPE = Shapes.or(
            box(0.0, 0.0, 0.0, 2.0, 12.0, 2.0),
            box(14.0, 0.0, 0.0, 16.0, 12.0, 2.0),
            box(0.0, 0.0, 14.0, 2.0, 12.0, 16.0),
            box(14.0, 0.0, 14.0, 16.0, 12.0, 16.0),
            box(0.0, 12.0, 0.0, 16.0, 14.0, 16.0),
            box(2.0, 14.0, 14.0, 14.0, 30.0, 16.0)).optimize();
    /**
     * These fields must stay below NORTH_SHAPE: static fields load in order and rotate reads
     * NORTH_SHAPE, which would still be null if declared later.
     */
    private static final VoxelShape EAST_SHAPE = rotate(Direction.EAST);
    private static final VoxelShape SOUTH_SHAPE = rotate(Direction.SOUTH);
    private static final VoxelShape WEST_SHAPE = rotate(Direction.WEST);

    public HairStylingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Any value not matched here, which for a horizontal FACING means NORTH, uses the north
        // shape.
        return switch (state.getValue(FACING)) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // The menu gets the table's position, not its state, and its title is the block's
            // translation key.
            serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, owner) -> new HairMenu(id, inventory, pos),
                    Component.translatable("block.immortal_cultivation_mod.hair_styling_table")));
        }
        // Returns SUCCESS on the client, which swings the arm, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static VoxelShape rotate(Direction facing) {
        // A one-slot array lets the lambda replace the growing shape, since a captured local must
        // be effectively final.
        VoxelShape[] rotated = { Shapes.empty() };
        // forAllBoxes gives coordinates in block units from 0 to 1, so each mapping mirrors with
        // 1.0 minus a coordinate.
        NORTH_SHAPE.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> rotated[0] = Shapes.or(rotated[0], switch (facing) {
            // EAST, traced: the mirror's z from 14/16 to 1 becomes x from 0 to 2/16, the west
            // edge, opposite the facing.
            case EAST -> Shapes.box(1.0 - maxZ, minY, minX, 1.0 - minZ, maxY, maxX);
            // SOUTH mirrors both x and z, moving the mirror to the north edge.
            case SOUTH -> Shapes.box(1.0 - maxX, minY, 1.0 - maxZ, 1.0 - minX, maxY, 1.0 - minZ);
            // Reached only for WEST: the mirror's z from 14/16 to 1 becomes x from 14/16 to 1, the
            // east edge.
            default -> Shapes.box(minZ, minY, 1.0 - maxX, maxZ, maxY, 1.0 - minX);
        }));
        // Merges the rotated boxes back into as few as possible.
        return rotated[0].optimize();
    }
}
