// Stand-in for Minecraft's WorldGenLevel: only what this project calls, with plain behaviour.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    /**
     * Always 0 here, not the world seed.
     */
    default long getSeed() { return 0L; }
}
