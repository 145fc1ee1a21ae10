// Stand-in for Minecraft's ServerChunkCache: only what this project calls, with plain behaviour.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    public ServerChunkCache(ServerLevel level) { this.level = level; this.chunkMap = new ChunkMap(level); }
    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return level.getChunk(chunkX, chunkZ); }
    /**
     * Nothing is sent to clients here, unlike the game.
     */
    public void blockChanged(BlockPos pos) {}
    /**
     * Tickets are ignored in this stub, so they keep no chunks loaded, unlike the game.
     */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {}
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {}
    private final RandomState randomState = new RandomState();
    /** The level's generator; its biome source answers the level's biome. */
    private final ChunkGenerator generator = new ChunkGenerator() {
        private final BiomeSource biomeSource = new BiomeSource() {
            @Override public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) { return level.getBiome(new BlockPos(QuartPos.toBlock(x), QuartPos.toBlock(y), QuartPos.toBlock(z))); }
        };
        @Override public BiomeSource getBiomeSource() { return biomeSource; }
    };
    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
    /**
     * The stub has no light engine and returns null.
     */
    public LevelLightEngine getLightEngine() { return null; }
}
