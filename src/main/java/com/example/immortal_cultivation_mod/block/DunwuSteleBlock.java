/*
 * A stele block that faces one horizontal direction and can be scaled; outline and collision both
 * come from a table of shapes built once per facing and scale. The north shape comes from
 * SteleModelShape and is rotated to the three other facings, and each rotated shape is expanded
 * into scale variants, all during static initialisation. Right-clicking first tries to cycle the
 * scale; otherwise, on the server, it reads the spell id stored in the GeoRockBlockEntity. It then
 * checks that the spell exists, that the player does not already know it and that the player meets
 * its level requirement, before handing off to ModPayloads. Each failed check shows a translated
 * message in the action bar.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DunwuSteleBlock extends GeoRockBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Static fields initialise in textual order, so NORTH_SHAPE must come before its rotations and
     * SCALED_SHAPES after all four.
     */
    private static final VoxelShape NORTH_SHAPE = createNorthShape();
    private static final VoxelShape EAST_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.EAST);
    private static final VoxelShape SOUTH_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.SOUTH);
    private static final VoxelShape WEST_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.WEST);
    /**
     * Row order must match the indices in shapeFor (north 0, east 1, south 2, west 3); the column
     * is scale - 1.
     */
    private static final VoxelShape[][] SCALED_SHAPES = {
            createScaledVariants(NORTH_SHAPE),
            createScaledVariants(EAST_SHAPE),
            createScaledVariants(SOUTH_SHAPE),
            createScaledVariants(WEST_SHAPE)
    };

    public DunwuSteleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // SCALE is added by the superclass's state definition, which createBlockStateDefinition
        // calls before adding FACING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SCALE, 1));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the opposite of the player's look, so a player looking north places a stele facing
        // south, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror implies for the current facing, which
        // then goes through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state.getValue(FACING), state.getValue(SCALE));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state.getValue(FACING), state.getValue(SCALE));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hitResult) {
        if (tryCycleScale(state, level, pos, player)) {
            // Scale cycling takes priority, so a click that changes the scale never starts spell
            // learning.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // The client only reports success; every learning check runs on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            if (level.getBlockEntity(pos) instanceof GeoRockBlockEntity stele) {
                // The id is normalised once and then used for the lookup, the known-spell check
                // and the learning request, so all three use the same form.
                String spellId = ModSpells.normalizeId(stele.steleSpellId());
                ModSpells.SpellDef spell = ModSpells.get(spellId);
                if (spell == null) {
                    serverPlayer.displayClientMessage(Component.translatable(
                            "message.immortal_cultivation_mod.dunwu_stele.empty"), true);
                    return InteractionResult.CONSUME;
                }
                ModAttachments.CultivationData data = ModAttachments.getData(serverPlayer);
                // Spells granted innately for the player's data count as already learned, just
                // like those in the known list.
                if (data.knownSpells().contains(spellId)
                        || ModSpells.isInnateKnown(spellId, data)) {
                    serverPlayer.displayClientMessage(Component.translatable(
                            "message.immortal_cultivation_mod.dunwu_stele.already_learned",
                            spell.name()), true);
                    return InteractionResult.CONSUME;
                }
                if (!ModSpells.meetsRequirement(data.cultivationLevel(), spell)) {
                    serverPlayer.displayClientMessage(Component.translatable(
                            "message.immortal_cultivation_mod.spell_requirement",
                            CultivationLevels.displayName(spell.requiredLevel())), true);
                    return InteractionResult.CONSUME;
                }
                // A false result means learning could not start for this player, reported with the
                // busy message.
                if (!ModPayloads.beginDunwuSteleLearning(serverPlayer, spellId)) {
                    serverPlayer.displayClientMessage(Component.translatable(
                            "message.immortal_cultivation_mod.dunwu_stele.busy"), true);
                }
            }
        }
        // Server clicks that reach here are all consumed, including when the player is not a
        // ServerPlayer or no stele entity is present.
        return InteractionResult.CONSUME;
    }

    private static VoxelShape shapeFor(Direction facing, int scale) {
        int direction = switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        // SCALE values start at 1, so scale 1 reads column 0; any facing that is not east, south
        // or west uses the north row.
        return SCALED_SHAPES[direction][scale - 1];
    }

    private static VoxelShape createNorthShape() {
        return SteleModelShape.north();
    }

    /**
     * Rotates each box about the block centre in the XZ plane, for example under EAST a slab
     * spanning x 0 to 1 at z 0 to 0.2 becomes x 0 to 0.2 spanning z 0 to 1.
     */
    private static VoxelShape rotateHorizontal(VoxelShape source, Direction facing) {
        if (facing == Direction.NORTH) return source;
        // A one-element array lets the lambda below replace the accumulated shape, which a plain
        // local variable would not allow.
        VoxelShape[] rotated = { Shapes.empty() };
        source.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> {
            VoxelShape box = switch (facing) {
                case EAST -> Shapes.box(minZ, minY, 1 - maxX, maxZ, maxY, 1 - minX);
                case SOUTH -> Shapes.box(1 - maxX, minY, 1 - maxZ, 1 - minX, maxY, 1 - minZ);
                case WEST -> Shapes.box(1 - maxZ, minY, minX, 1 - minZ, maxY, maxX);
                default -> Shapes.box(minX, minY, minZ, maxX, maxY, maxZ);
            };
            rotated[0] = Shapes.or(rotated[0], box);
        });
        // optimize merges the unioned boxes into a simpler shape before it is cached in the static
        // tables.
        return rotated[0].optimize();
    }
}
