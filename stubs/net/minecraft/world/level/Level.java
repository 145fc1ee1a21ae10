// Stand-in for Minecraft's Level: only what this project calls, with plain behaviour.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;
    protected long dayTime;

    protected Level() { this(false, OVERWORLD); }
    protected Level(boolean isClientSide, ResourceKey<Level> dimension) { this.isClientSide = isClientSide; this.dimension = dimension; }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    /**
     * This and the next two getters return null here, unlike a running Minecraft level.
     */
    public DimensionType dimensionType() { return null; }
    public RegistryAccess registryAccess() { return null; }
    public MinecraftServer getServer() { return null; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { this.dayTime = time; }
    public void setGameTime(long time) { this.gameTime = time; }
    public GameRules getGameRules() { return gameRules; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    private DamageSources damageSources;
    public DamageSources damageSources() { if (damageSources == null) damageSources = new DamageSources(registryAccess()); return damageSources; }
    public RecipeManager getRecipeManager() { return null; }
    public LevelTickAccess<Block> getBlockTicks() { return null; }

    // blocks
    public BlockState getBlockState(BlockPos pos) { BlockState s = blocks.get(pos); return s == null ? Blocks.AIR.defaultBlockState() : s; }
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (state == null || state.isAir()) blocks.remove(key); else blocks.put(key, state);
        if (old.getBlock() != state.getBlock()) { BlockEntity removed = blockEntities.remove(key); if (removed != null) removed.setRemoved(); }
        if (state.getBlock() instanceof EntityBlock entityBlock && !blockEntities.containsKey(key)) { BlockEntity created = entityBlock.newBlockEntity(key, state); if (created != null) { created.setLevel(this); blockEntities.put(key, created); } }
        BlockEntity current = blockEntities.get(key);
        if (current != null) current.setBlockState(state);
        if (old != state && (flags & 16) == 0 && recursionLeft > 0) state.updateNeighbourShapes(this, key, flags & -34, recursionLeft - 1);
        // Always true here; Minecraft returns false outside the build height or for an unchanged
        // state.
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    /**
     * isMoving is ignored; Minecraft adds flag 64 for it.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3); }
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null, 512); }
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) { return destroyBlock(pos, dropBlock, entity, 512); }
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) { BlockState state = getBlockState(pos); if (state.isAir()) return false; if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos), entity, net.minecraft.world.item.ItemStack.EMPTY); return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3, recursionLeft); }
    /**
     * Uses absolute values, so x or z of -30000000 is out here though Minecraft's lower bound is
     * inclusive.
     */
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000; }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public void setBlockEntity(BlockEntity blockEntity) { BlockPos key = blockEntity.getBlockPos().immutable(); blockEntity.setLevel(this); blockEntity.clearRemoved(); blockEntities.put(key, blockEntity); }
    public void removeBlockEntity(BlockPos pos) { BlockEntity removed = blockEntities.remove(pos); if (removed != null) removed.setRemoved(); }
    public Map<BlockPos, BlockEntity> blockEntitiesIn(int chunkX, int chunkZ) { Map<BlockPos, BlockEntity> m = new HashMap<>(); for (Map.Entry<BlockPos, BlockEntity> e : blockEntities.entrySet()) if ((e.getKey().getX() >> 4) == chunkX && (e.getKey().getZ() >> 4) == chunkZ) m.put(e.getKey(), e.getValue()); return m; }
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public void updateNeighborsAt(BlockPos pos, Block block) {}
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {}
    public void blockUpdated(BlockPos pos, Block block) {}
    public void blockEvent(BlockPos pos, Block block, int id, int param) { BlockState state = getBlockState(pos); if (state.is(block)) state.triggerEvent(this, pos, id, param); }
    public void levelEvent(int type, BlockPos pos, int data) {}
    public void levelEvent(Player player, int type, BlockPos pos, int data) {}
    public void scheduleTick(BlockPos pos, Block block, int delay) {}
    public boolean mayInteract(Player player, BlockPos pos) { return true; }
    /**
     * Ignores the heightmap type: blocks at y 63 and 70 give 71; an empty column gives the minimum
     * build height.
     */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) { int top = getMinBuildHeight(); for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) { BlockPos p = e.getKey(); if (p.getX() == x && p.getZ() == z && !e.getValue().isAir()) top = Math.max(top, p.getY() + 1); } return top; }
    public BlockPos getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }
    /**
     * Any set non-air block above, even glass, hides the sky here; Minecraft goes by sky light.
     */
    public boolean canSeeSky(BlockPos pos) { for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) { BlockPos p = e.getKey(); if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() > pos.getY() && !e.getValue().isAir()) return false; } return true; }
    /** The dimension's one biome (plains, nether wastes or the end), held in the biome registry. */
    @Override public Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        ResourceKey<net.minecraft.world.level.biome.Biome> key = NETHER.equals(dimension) ? net.minecraft.world.level.biome.Biomes.NETHER_WASTES : END.equals(dimension) ? net.minecraft.world.level.biome.Biomes.THE_END : net.minecraft.world.level.biome.Biomes.PLAINS;
        net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> biomes = (registryAccess() != null ? registryAccess() : RegistryAccess.EMPTY).registryOrThrow(Registries.BIOME);
        return biomes.getHolder(key).orElseGet(() -> biomes.register(key, new net.minecraft.world.level.biome.Biome(), net.minecraft.core.RegistrationInfo.BUILT_IN));
    }
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        // Samples the segment about every 0.1 blocks and treats each non-air cell as a full cube,
        // ignoring the block mode; Minecraft steps through each crossed cell and tests its real
        // shape.
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.1);
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            Vec3 point = new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t);
            BlockPos pos = BlockPos.containing(point);
            BlockState state = getBlockState(pos);
            // With Fluid.NONE any block holding a fluid is passed through, even a waterlogged
            // solid one.
            if (!state.isAir() && (context.fluid() != ClipContext.Fluid.NONE || state.getFluidState().isEmpty())) {
                // the hit lies where the line enters the block, on the face it crosses
                Vec3 at = new AABB(pos).clip(from, to).orElse(point);
                return new BlockHitResult(at, Direction.getNearest(at.x - pos.getX() - 0.5D, at.y - pos.getY() - 0.5D, at.z - pos.getZ() - 0.5D), pos, false);
            }
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    // chunks
    public LevelChunk getChunk(int chunkX, int chunkZ) { return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ))); }
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) { return getChunk(chunkX, chunkZ); }
    public ChunkAccess getChunk(BlockPos pos) { return getChunkAt(pos); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    /**
     * Chunks always count as present and loaded; getChunk creates empty ones on demand.
     */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
    public boolean hasChunkAt(BlockPos pos) { return true; }
    public boolean isLoaded(BlockPos pos) { return true; }

    // entities
    public boolean addFreshEntity(Entity entity) { if (entity == null || entities.contains(entity)) return false; entities.removeIf(Entity::isRemoved); entities.add(entity); return true; }
    public Entity getEntity(int id) { for (Entity e : entities) if (!e.isRemoved() && e.getId() == id) return e; return null; }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) { List<Entity> out = new ArrayList<>(); for (Entity e : new ArrayList<>(entities)) if (!e.isRemoved() && e != except && e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e); return out; }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) { List<T> out = new ArrayList<>(); for (Entity e : new ArrayList<>(entities)) if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box) && predicate.test(type.cast(e))) out.add(type.cast(e)); return out; }
    public List<? extends Player> players() { List<Player> out = new ArrayList<>(); for (Entity e : entities) if (!e.isRemoved() && e instanceof Player p) out.add(p); return out; }
    public Player getPlayerByUUID(UUID uuid) { for (Player p : players()) if (p.getUUID().equals(uuid)) return p; return null; }
    public Player getNearestPlayer(Entity entity, double maxDistance) { return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, false); }
    /**
     * creativePlayers is ignored; Minecraft always skips spectators, and creative players too when
     * it is true.
     */
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativePlayers) { Player best = null; double bestSq = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance; for (Player p : players()) { double d = p.distanceToSqr(x, y, z); if (d < bestSq) { bestSq = d; best = p; } } return best; }
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> predicate) { Player best = null; double bestSq = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance; for (Player p : players()) { double d = p.distanceToSqr(x, y, z); if (d < bestSq && predicate.test(p)) { bestSq = d; best = p; } } return best; }
    public void broadcastEntityEvent(Entity entity, byte state) {}
    public boolean noCollision(Entity entity) { return noCollision(entity.getBoundingBox()); }
    public boolean noCollision(Entity entity, AABB box) { return noCollision(box); }
    /** No set block's collision shape meets the box (unset positions are air). */
    public boolean noCollision(AABB box) {
        // Only block shapes count here; Minecraft also checks colliding entities and the world
        // border.
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos pos = e.getKey();
            if (pos.getX() + 1 < box.minX || pos.getX() > box.maxX || pos.getY() + 1 < box.minY || pos.getY() > box.maxY
                    || pos.getZ() + 1 < box.minZ || pos.getZ() > box.maxZ) continue;
            for (AABB part : e.getValue().getCollisionShape(this, pos).move(pos.getX(), pos.getY(), pos.getZ()).toAabbs())
                if (part.intersects(box)) return false;
        }
        return true;
    }
    /**
     * Always false; Minecraft scans the box for fluids.
     */
    public boolean containsAnyLiquid(AABB box) { return false; }

    // effects that do nothing here
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source) {}
    public void playSound(Entity entity, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) { return explode(source, null, null, x, y, z, radius, false, interaction); }
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) { return explode(source, null, null, x, y, z, radius, fire, interaction); }
    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, Vec3 pos, float radius, boolean fire, ExplosionInteraction interaction) { return explode(source, damageSource, calculator, pos.x, pos.y, pos.z, radius, fire, interaction); }
    /**
     * Only builds the explosion: no block or entity is hit. Every interaction but NONE maps to
     * DESTROY, where Minecraft picks by game rules or uses TRIGGER_BLOCK for TRIGGER.
     */
    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) { return new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY); }

    // weather and light
    public boolean isRaining() { return false; }
    public boolean isThundering() { return false; }
    public boolean isRainingAt(BlockPos pos) { return false; }
    public float getRainLevel(float partialTick) { return 0.0F; }
    public float getThunderLevel(float partialTick) { return 0.0F; }
    /**
     * Day is dayTime mod 24000 below 12000, e.g. 13000 is night; Minecraft uses sky darkness.
     */
    public boolean isDay() { return dayTime % 24000L < 12000L; }
    public boolean isNight() { return !isDay(); }
    /**
     * Block light is always 0 and sky light is 15 or 0 here, not Minecraft's propagated light.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY && canSeeSky(pos) ? 15 : 0; }
    public int getMaxLocalRawBrightness(BlockPos pos) { return canSeeSky(pos) ? 15 : 0; }
    public BlockPos getSharedSpawnPos() { return BlockPos.ZERO; }

    @Override public void close() {}
}
