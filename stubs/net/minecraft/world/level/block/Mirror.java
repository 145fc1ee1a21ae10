// Stand-in for Minecraft's Mirror: only what this project calls, with plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;
    public Rotation getRotation(Direction direction) {
        Direction.Axis axis = direction.getAxis();
        return (this == LEFT_RIGHT && axis == Direction.Axis.Z) || (this == FRONT_BACK && axis == Direction.Axis.X) ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
    public Direction mirror(Direction direction) { return getRotation(direction) == Rotation.CLOCKWISE_180 ? direction.getOpposite() : direction; }
}
