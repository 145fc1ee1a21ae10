// Stand-in for Minecraft's ServerLevelAccessor: only what this project calls, with plain behaviour.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    /**
     * Always null in this stub.
     */
    default ServerLevel getLevel() { return null; }
}
