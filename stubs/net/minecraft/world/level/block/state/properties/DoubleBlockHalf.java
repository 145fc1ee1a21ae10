// Stand-in for Minecraft's DoubleBlockHalf: only what this project calls, with plain behaviour.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER;
    public DoubleBlockHalf getOtherHalf() { return this == UPPER ? LOWER : UPPER; }
}
