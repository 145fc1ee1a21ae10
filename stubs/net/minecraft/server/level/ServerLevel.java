// Stand-in for Minecraft's ServerLevel: a Level that knows its server, players and saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements net.minecraft.world.level.WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final long seed;
    private final Set<String> scheduledTicks = new HashSet<>();
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { this(server, dimension, 0L); }
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) { super(false, dimension); this.server = server; this.seed = seed; }
    @Override public MinecraftServer getServer() { return server; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    @Override public long getSeed() { return seed; }
    @Override public ServerLevel getLevel() { return this; }
    public Entity getEntity(UUID id) { for (Entity e : entities) if (!e.isRemoved() && e.getUUID().equals(id)) return e; return null; }
    @Override public List<ServerPlayer> players() { List<ServerPlayer> out = new ArrayList<>(); for (Entity e : entities) if (!e.isRemoved() && e instanceof ServerPlayer p) out.add(p); return out; }
    public Iterable<Entity> getAllEntities() { List<Entity> out = new ArrayList<>(); for (Entity e : entities) if (!e.isRemoved()) out.add(e); return out; }
    /**
     * Nothing is sent and the count is always 0, while the game sends to nearby players and counts
     * them.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return false; }
    private final StructureManager structureManager = new StructureManager(this);
    private final StructureTemplateManager templateManager = new StructureTemplateManager();
    public StructureManager structureManager() { return structureManager; }
    public StructureTemplateManager getStructureManager() { return templateManager; }
    @Override public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    public PoiManager getPoiManager() { return new PoiManager(blocks); }
    /**
     * Always null here, with no search, unlike the game.
     */
    public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos pos, int radius, boolean skipKnown) { return null; }
    /**
     * Nothing is forced and the result is always true, while the game reports whether the forced
     * state changed.
     */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) { return true; }
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }
    public Entity getEntityOrPart(int id) { return getEntity(id); }
    public boolean areEntitiesLoaded(long chunkPos) { return true; }
    public boolean isNaturalSpawningAllowed(net.minecraft.world.level.ChunkPos pos) { return true; }
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }
    @Override public boolean addFreshEntity(Entity entity) { if (entity == null || entities.contains(entity) || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false; return super.addFreshEntity(entity); }
    public net.minecraft.server.ServerScoreboard getScoreboard() { return server.getScoreboard(); }
    /**
     * The delay is ignored and the tick never runs. Only getBlockTicks can report that it was
     * scheduled.
     */
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { scheduledTicks.add(pos.asLong() + "|" + System.identityHashCode(block)); }
    @Override public LevelTickAccess<Block> getBlockTicks() { return (pos, block) -> scheduledTicks.contains(pos.asLong() + "|" + System.identityHashCode(block)); }
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000; }
    /**
     * Always null here, with no capability lookup, unlike the game.
     */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) { return null; }
    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
