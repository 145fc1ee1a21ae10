// Stand-in for Minecraft's Rotation: only what this project calls, with plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;
    public Rotation getRotated(Rotation other) { return values()[(ordinal() + other.ordinal()) % 4]; }
    public Direction rotate(Direction direction) {
        if (direction.getAxis() == Direction.Axis.Y) return direction;
        return switch (this) { case CLOCKWISE_90 -> direction.getClockWise(); case CLOCKWISE_180 -> direction.getOpposite(); case COUNTERCLOCKWISE_90 -> direction.getCounterClockWise(); default -> direction; };
    }
}
