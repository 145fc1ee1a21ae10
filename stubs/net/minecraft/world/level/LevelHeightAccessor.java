// Stand-in for Minecraft's LevelHeightAccessor: only what this project calls, with plain behaviour.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /**
     * Fixed here, not read from the level.
     */
    default int getMinBuildHeight() { return -64; }
    default int getMaxBuildHeight() { return 320; }
    default int getHeight() { return getMaxBuildHeight() - getMinBuildHeight(); }
}
