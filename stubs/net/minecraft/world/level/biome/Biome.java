// Stand-in for Minecraft's Biome: only what this project calls, with plain behaviour.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    public enum Precipitation { NONE, RAIN, SNOW }
    private final MobSpawnSettings mobSettings = new MobSpawnSettings();
    /**
     * Always NONE here, unlike Minecraft.
     */
    public Precipitation getPrecipitationAt(BlockPos pos) { return Precipitation.NONE; }
    public MobSpawnSettings getMobSettings() { return mobSettings; }
    private final BiomeGenerationSettings generationSettings = new BiomeGenerationSettings();
    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }
}
