// Stand-in for Minecraft's DoorHingeSide: only what this project calls, with plain behaviour.
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide {
    LEFT, RIGHT
}
