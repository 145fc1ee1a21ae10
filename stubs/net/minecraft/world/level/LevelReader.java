// Stand-in for Minecraft's LevelReader: only what this project calls, with plain behaviour.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Every chunk counts as loaded, light is always 15, the sky is always visible, chunks and biomes
 * are null, and heightmap heights give the minimum build height, whereas a Minecraft level reports
 * its real terrain and light.
 */
public interface LevelReader extends BlockGetter, CollisionGetter {
    default boolean isClientSide() { return false; }
    default RegistryAccess registryAccess() { return null; }
    default <T> net.minecraft.core.HolderLookup<T> holderLookup(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) { return registryAccess().<T>lookupOrThrow(key); }
    default DimensionType dimensionType() { return null; }
    default int getSeaLevel() { return 63; }
    default boolean hasChunkAt(BlockPos pos) { return true; }
    default boolean hasChunk(int chunkX, int chunkZ) { return true; }
    default boolean isLoaded(BlockPos pos) { return true; }
    default ChunkAccess getChunk(int chunkX, int chunkZ) { return null; }
    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) { return getChunk(chunkX, chunkZ); }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    default boolean canSeeSky(BlockPos pos) { return true; }
    default Holder<Biome> getBiome(BlockPos pos) { return null; }
    default int getMaxLocalRawBrightness(BlockPos pos) { return 15; }
    default int getBrightness(LightLayer layer, BlockPos pos) { return 15; }
    default int getRawBrightness(BlockPos pos, int skyDarken) { return getMaxLocalRawBrightness(pos); }
    default boolean containsAnyLiquid(AABB box) { return false; }
    default int getHeight(Heightmap.Types type, int x, int z) { return getMinBuildHeight(); }
    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }
}
