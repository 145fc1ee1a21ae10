/*
 * Makes BlockBehaviour's rotate and mirror remap the horizontal connection flags of the block
 * registered as ultramarine:carved_wooden_railing. For that block the result is replaced. Every
 * north, east, south and west boolean property is first cleared. Each one that was set on the
 * original state is then set at the direction the rotation or mirror maps it to. Other blocks fall
 * through to the normal behaviour.
 */
package com.example.immortal_cultivation_mod.mixin;

import java.util.function.UnaryOperator;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.class)
public abstract class UltramarineRailingTransformMixin {
    private static final ResourceLocation CARVED_WOODEN_RAILING =
            ResourceLocation.fromNamespaceAndPath("ultramarine", "carved_wooden_railing");
    private static final Direction[] HORIZONTAL_DIRECTIONS =
            {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    @Inject(method = "rotate",
            at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$rotateCarvedRailing(
            BlockState state, Rotation rotation, CallbackInfoReturnable<BlockState> callback) {
        if (isCarvedWoodenRailing(state)) {
            // rotation::rotate maps each Direction to its rotated one; for example, CLOCKWISE_90
            // turns NORTH into EAST.
            callback.setReturnValue(transformConnections(
                    state, rotation::rotate));
        }
    }

    @Inject(method = "mirror",
            at = @At("HEAD"), cancellable = true)
    private void immortalCultivation$mirrorCarvedRailing(
            BlockState state, Mirror mirror, CallbackInfoReturnable<BlockState> callback) {
        if (isCarvedWoodenRailing(state)) {
            callback.setReturnValue(transformConnections(
                    state, mirror::mirror));
        }
    }

    /**
     * The block is matched by registry key, so this is false unless a block with exactly that key
     * is registered.
     */
    private static boolean isCarvedWoodenRailing(BlockState state) {
        return CARVED_WOODEN_RAILING.equals(
                BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    private static BlockState transformConnections(
            BlockState source, UnaryOperator<Direction> directionTransform) {
        // Everything is cleared first because flags can swap places. Example with CLOCKWISE_90 and
        // only north set: all four are cleared, then north's true lands on east, leaving east
        // only.
        BlockState transformed = source;
        for (Direction direction : HORIZONTAL_DIRECTIONS) {
            BooleanProperty property = directionProperty(transformed, direction);
            if (property != null) transformed = transformed.setValue(property, false);
        }

        for (Direction direction : HORIZONTAL_DIRECTIONS) {
            BooleanProperty sourceProperty = directionProperty(source, direction);
            // The loop reads source, not transformed, so a flag this loop has already written is
            // never mistaken for an original connection.
            if (sourceProperty != null && source.getValue(sourceProperty)) {
                BooleanProperty targetProperty = directionProperty(
                        transformed, directionTransform.apply(direction));
                // If the block lacks the target property, that connection is dropped.
                if (targetProperty != null) transformed = transformed.setValue(targetProperty, true);
            }
        }
        return transformed;
    }

    private static BooleanProperty directionProperty(
            BlockState state, Direction direction) {
        // UP and DOWN map to null, so vertical directions never have a connection property.
        String name = switch (direction) {
            case NORTH -> "north";
            case EAST -> "east";
            case SOUTH -> "south";
            case WEST -> "west";
            default -> null;
        };
        if (name == null) return null;
        // getProperty returns null for an unknown name; a property with that name that is not
        // boolean is also treated as absent.
        Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
        return property instanceof BooleanProperty booleanProperty ? booleanProperty : null;
    }
}
