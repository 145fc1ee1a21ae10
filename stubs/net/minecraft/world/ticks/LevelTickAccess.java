// Stand-in for Minecraft's LevelTickAccess: only what this project calls, with plain behaviour.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface LevelTickAccess<T> {
    boolean hasScheduledTick(BlockPos pos, T type);
}
