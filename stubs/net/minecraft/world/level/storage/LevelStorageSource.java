// Stand-in for Minecraft's LevelStorageSource: only what this project calls, with plain behaviour.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
    public class LevelStorageAccess implements AutoCloseable {
        @Override public void close() {}
    }
}
