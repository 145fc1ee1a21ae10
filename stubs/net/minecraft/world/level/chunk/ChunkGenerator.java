// Stand-in for Minecraft's ChunkGenerator: only what this project calls, with plain behaviour.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    /**
     * Fixed values stand in for computed ones: free height is the minimum build height, sea level
     * 63, min Y -64, and the biome source null; Minecraft derives these from generator settings.
     */
    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) { return level.getMinBuildHeight(); }
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) { return new NoiseColumn(level.getMinBuildHeight(), new BlockState[0]); }
    public int getSeaLevel() { return 63; }
    public net.minecraft.world.level.biome.BiomeSource getBiomeSource() { return null; }
    public int getMinY() { return -64; }
}
