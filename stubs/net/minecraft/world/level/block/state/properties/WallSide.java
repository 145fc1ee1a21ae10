// Stand-in for Minecraft's WallSide: only what this project calls, with plain behaviour.
package net.minecraft.world.level.block.state.properties;

public enum WallSide {
    NONE, LOW, TALL
}
