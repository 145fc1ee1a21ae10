/*
 * Decides when and where spirit flames of each FlameKind appear, driven by server events (entity
 * deaths, new lightning bolts, newly generated chunks) and by calls from weapon-lightning and
 * tribulation code. Deaths and the two public lightning entry points act at once. Lightning bolts
 * and new chunks are queued per level in PENDING and drained a few at a time in that level's
 * post-tick, outside the lock. Every chance is a deterministic roll of the world seed and a source
 * key, and most sources are claimed in FlameAcquisitionData so one place or event yields a flame
 * at most once. Each spawned flame carries its source key and kind in persistent data.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.block.LingFireBlock;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.spell.UndeadControl;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FlameAcquisition {
    /**
     * Persistent-data tag names written onto every flame by spawn; package-private, so other
     * classes in this package can read them.
     */
    static final String SOURCE_KEY = "icmFlameSource";
    static final String SOURCE_KIND = "icmFlameSourceKind";
    /**
     * Flag on the victim's persistent data, so a death event that fires again for the same entity
     * is not rolled a second time.
     */
    private static final String DEATH_CHECKED = "icmFlameDeathChecked";
    /**
     * Cap on the number of queued chunks and on queued lightning positions for each level;
     * anything past it is dropped, not deferred.
     */
    private static final int MAX_PENDING = 256;
    /**
     * Chunks drained per level tick; lightning is drained at up to four positions per tick, set
     * inline in onLevelTick.
     */
    private static final int CHUNKS_PER_TICK = 2;
    /**
     * Per-level work queues. Every read and write in this class holds the lock on this map, and a
     * level's entry is removed once both its queues are empty or the level unloads.
     */
    private static final Map<ServerLevel, Pending> PENDING = new HashMap<>();

    private FlameAcquisition() {}

    /**
     * The first matching test wins: dragon, then lizard, then an NPC of realm index 3 or higher
     * with either of two root ids (SOLAR), then an undead servant of realm index 3 or higher
     * (NETHER). Null means the death can drop nothing.
     */
    static FlameKind deathKind(LivingEntity entity) {
        if (entity instanceof CrimsonSkyFlameFloodDragonEntity) return FlameKind.DRAGON;
        if (entity instanceof CrimsonScaleFlameLizardEntity) return FlameKind.CRIMSON;
        if (entity instanceof CultivationNpc npc && CultivationLevels.getRealmIndex(npc.npcRealm()) >= 3) {
            List<String> roots = NpcProfile.spiritRootIds(npc.asNpcMob(), npc.npcArchetype());
            if (roots.contains("金") || roots.contains("火")) return FlameKind.SOLAR;
        }
        if (UndeadControl.isUndeadServantType(entity) && CultivationLevels.getRealmIndex(UndeadControl.levelFor(entity)) >= 3) return FlameKind.NETHER;
        return null;
    }

    /**
     * Returns the denominator passed to roll, so the chance is 1 in N: DRAGON 64, CRIMSON 20,
     * NETHER 10 when the victim is at least the given rank, otherwise 40, and SOLAR 40.
     */
    static int deathChance(LivingEntity victim, FlameKind kind) {
        if (kind == FlameKind.DRAGON) return 64;
        if (kind == FlameKind.CRIMSON) return 20;
        return kind == FlameKind.NETHER && UndeadControl.isAtLeastRank(victim, "飞僵") ? 10 : 40;
    }

    /**
     * Running at LOWEST priority and checking isCanceled means a death cancelled by any earlier
     * listener drops nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity victim = event.getEntity();
        FlameKind kind = deathKind(victim);
        // The kind is checked before the flag, so entities that can drop no flame never get the
        // tag.
        if (kind == null || victim.getPersistentData().getBoolean(DEATH_CHECKED)) return;
        victim.getPersistentData().putBoolean(DEATH_CHECKED, true);
        // Including the UUID fixes the outcome per entity and world seed: the same victim in the
        // same world always rolls the same result.
        String key = "death:" + kind.name() + ":" + victim.getUUID();
        if (roll(level.getSeed(), key, deathChance(victim, kind))) {
            spawn(level, victim.position().add(0, 0.3, 0), kind, key);
        }
    }

    /**
     * Only records the positions of newly created bolts, skipping bolts reloaded from disk;
     * spiritwood is checked later in onLevelTick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLightningJoined(EntityJoinLevelEvent event) {
        if (event.isCanceled() || event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LightningBolt)) return;
        synchronized (PENDING) {
            Pending pending = PENDING.computeIfAbsent(level, k -> new Pending());
            if (pending.lightning.size() < MAX_PENDING) pending.lightning.add(event.getEntity().position());
        }
    }

    /**
     * Queues only freshly generated Overworld or Nether chunks. It also requires that the chunk's
     * earth roll already succeeds or that the chunk has structure starts, since inspectNewChunk
     * can produce nothing for any other chunk.
     */
    @SubscribeEvent
    public static void onChunkLoaded(ChunkEvent.Load event) {
        if (!event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level) || !naturalDimension(level)) return;
        ChunkPos pos = event.getChunk().getPos();
        boolean mayHaveStructure = !event.getChunk().getAllStarts().isEmpty();
        if (!roll(level.getSeed(), chunkKey("earth", pos), 64) && !mayHaveStructure) return;
        synchronized (PENDING) {
            Pending pending = PENDING.computeIfAbsent(level, k -> new Pending());
            // The value is a retry count starting at 0; putIfAbsent leaves an already queued
            // chunk's count untouched.
            if (pending.chunks.size() < MAX_PENDING) pending.chunks.putIfAbsent(pos.toLong(), 0);
        }
    }

    /**
     * Pulls up to CHUNKS_PER_TICK chunks (oldest first) and four lightning positions under the
     * lock, then inspects them after releasing it.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        LinkedHashMap<Long, Integer> work = new LinkedHashMap<>();
        ArrayDeque<Vec3> lightning = new ArrayDeque<>();
        synchronized (PENDING) {
            Pending pending = PENDING.get(level);
            if (pending == null) return;
            Iterator<Map.Entry<Long, Integer>> it = pending.chunks.entrySet().iterator();
            while (it.hasNext() && work.size() < CHUNKS_PER_TICK) {
                var entry = it.next();
                work.put(entry.getKey(), entry.getValue());
                it.remove();
            }
            while (!pending.lightning.isEmpty() && lightning.size() < 4) lightning.add(pending.lightning.remove());
            // Dropping an idle level's entry keeps the map small; the next event recreates it.
            if (pending.chunks.isEmpty() && pending.lightning.isEmpty()) PENDING.remove(level);
        }
        for (var entry : work.entrySet()) {
            ChunkPos pos = new ChunkPos(entry.getKey());
            // getChunkNow does not load the chunk. A missing chunk is requeued at the end with its
            // count raised by one while the count is below 40, so a chunk gets at most 41 attempts
            // before it is dropped.
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
            if (chunk == null) {
                if (entry.getValue() < 40) {
                    synchronized (PENDING) {
                        Pending pending = PENDING.computeIfAbsent(level, k -> new Pending());
                        if (pending.chunks.size() < MAX_PENDING) pending.chunks.putIfAbsent(entry.getKey(), entry.getValue() + 1);
                    }
                }
                continue;
            }
            inspectNewChunk(level, chunk);
        }
        lightning.forEach(pos -> onWoodLightning(level, pos));
    }

    /**
     * Discards queued work so PENDING stops referencing a level that is going away.
     */
    @SubscribeEvent
    public static void onLevelUnloaded(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            synchronized (PENDING) { PENDING.remove(level); }
        }
    }

    /**
     * Only the Overworld and the Nether qualify; every other dimension is skipped by all callers.
     */
    private static boolean naturalDimension(ServerLevel level) {
        return level.dimension().equals(Level.OVERWORLD) || level.dimension().equals(Level.NETHER);
    }

    /**
     * Holds two independent chances per chunk: an EARTH flame at a lava vent, and for each
     * matching structure start a NETHER (tomb) or SOLAR (ruin) flame. For earth the roll comes
     * before the claim, so the claim is recorded only on success, and it is kept even when no vent
     * is found.
     */
    static void inspectNewChunk(ServerLevel level, LevelChunk chunk) {
        if (!naturalDimension(level)) return;
        String earthKey = chunkKey("earth", chunk.getPos());
        if (roll(level.getSeed(), earthKey, 64) && FlameAcquisitionData.get(level).claim(earthKey)) {
            BlockPos vent = findEarthVent(level, chunk);
            if (vent != null) spawn(level, Vec3.atBottomCenterOf(vent).add(0, 0.2, 0), FlameKind.EARTH, earthKey);
        }

        Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (var entry : chunk.getAllStarts().entrySet()) {
            StructureStart start = entry.getValue();
            if (!start.isValid()) continue;
            ResourceLocation id = structures.getKey(entry.getKey());
            boolean tomb = isTomb(id);
            boolean solarRuin = isSolarRuin(id);
            if (!tomb && !solarRuin) continue;
            String key = (tomb ? "tomb:" : "ruin:") + id + ":" + start.getChunkPos().toLong();
            // The claim is taken before the roll, so a failed roll is final for this structure
            // start; the chance is 1 in 12 for tombs and 1 in 16 for ruins.
            if (!FlameAcquisitionData.get(level).claim(key) || !roll(level.getSeed(), key, tomb ? 12 : 16)) continue;
            // 非本模组的遗迹须同时含有金属块与热源。
            boolean metalRequired = solarRuin && !id.getNamespace().equals("immortal_cultivation_mod");
            BlockPos room = findStructureRoom(chunk, start.getBoundingBox(), metalRequired);
            if (room != null) spawn(level, Vec3.atBottomCenterOf(room).add(0, 0.2, 0),
                    tomb ? FlameKind.NETHER : FlameKind.SOLAR, key);
        }
    }

    /**
     * Null-safe; matches exactly two structure paths in this mod's namespace.
     */
    static boolean isTomb(ResourceLocation id) {
        return id != null && id.getNamespace().equals("immortal_cultivation_mod")
                && (id.getPath().equals("tomb1") || id.getPath().equals("tomb2"));
    }

    /**
     * Matches any vanilla structure whose path starts with ruined_portal, or two of this mod's
     * structures; null-safe.
     */
    static boolean isSolarRuin(ResourceLocation id) {
        return id != null && ((id.getNamespace().equals("minecraft") && id.getPath().startsWith("ruined_portal"))
                || (id.getNamespace().equals("immortal_cultivation_mod") && (id.getPath().equals("dead_ruin1")
                || id.getPath().equals("daoist_temple"))));
    }

    /**
     * Samples 32 columns. x = (i*5)&15 visits all 16 columns twice, and z = (i*7/16 + i*3)&15, so
     * i = 3 gives x 15, z 10. For each column it scans upward for magma or lava with air above,
     * then checks the surface block, and returns the air position of the first hit.
     */
    private static BlockPos findEarthVent(ServerLevel level, LevelChunk chunk) {
        int minY = level.getMinBuildHeight() + 8;
        // 先在海平面以下寻找上方为空气的岩浆块或岩浆。
        int maxY = Math.min(minY + 111, level.getSeaLevel() - 8);
        for (int i = 0; i < 32; i++) {
            int x = chunk.getPos().getMinBlockX() + ((i * 5) & 15);
            int z = chunk.getPos().getMinBlockZ() + ((i * 7 / 16 + i * 3) & 15);
            for (int y = minY; y <= maxY; y++) {
                BlockPos lava = new BlockPos(x, y, z);
                if ((chunk.getBlockState(lava).is(Blocks.MAGMA_BLOCK)
                        || chunk.getBlockState(lava).getFluidState().is(FluidTags.LAVA))
                        && chunk.getBlockState(lava.above()).isAir()) return lava.above();
            }
            // 高出海平面 24 格以上的地表岩浆块也可作为裂口。
            int surfaceY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
            BlockPos surface = new BlockPos(x, surfaceY, z);
            if (surfaceY >= level.getSeaLevel() + 24 && chunk.getBlockState(surface).is(Blocks.MAGMA_BLOCK)
                    && chunk.getBlockState(surface.above()).isAir()) return surface.above();
        }
        return null;
    }

    /**
     * Scans the part of the structure's bounds inside this chunk, y then x then z, lowest first.
     * It returns the first air block that has air above and a sturdy top face below. Metal and
     * heat are tracked across the whole scanned volume, not at the chosen spot, and when both are
     * required a missing one yields null.
     */
    private static BlockPos findStructureRoom(LevelChunk chunk, BoundingBox bounds, boolean requireMetalFire) {
        int minX = Math.max(bounds.minX(), chunk.getPos().getMinBlockX());
        int maxX = Math.min(bounds.maxX(), chunk.getPos().getMaxBlockX());
        int minZ = Math.max(bounds.minZ(), chunk.getPos().getMinBlockZ());
        int maxZ = Math.min(bounds.maxZ(), chunk.getPos().getMaxBlockZ());
        int minY = Math.max(bounds.minY(), chunk.getMinBuildHeight());
        // Caps the scan at 48 layers. For bounds minY 60 and maxY 120 the scan runs from 60 to
        // 107, and the -2 keeps pos.above() inside build height.
        int maxY = Math.min(Math.min(bounds.maxY(), minY + 47), chunk.getMaxBuildHeight() - 2);
        BlockPos result = null;
        boolean metal = false;
        boolean fire = false;
        for (int y = minY; y <= maxY; y++) for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = chunk.getBlockState(pos);
            // Scanning continues after a result is found, because the metal and heat flags must
            // cover the whole volume.
            metal |= state.is(Blocks.GOLD_BLOCK) || state.is(Blocks.IRON_BLOCK) || state.is(Blocks.COPPER_BLOCK);
            fire |= isLightningHeat(state) || state.is(Blocks.MAGMA_BLOCK);
            if (result == null && state.isAir() && chunk.getBlockState(pos.above()).isAir()
                    && chunk.getBlockState(pos.below()).isFaceSturdy(chunk, pos.below(), Direction.UP)) result = pos;
        }
        return requireMetalFire && (!metal || !fire) ? null : result;
    }

    /**
     * Searches a 7×7 area from 2 above to 12 below the strike, top layer first, and only the first
     * log on a mature tree is considered. If that log has no open air nearby, nothing is claimed
     * and a later strike may try again. Otherwise the chunk of the log is claimed before the
     * 1-in-12 roll, so each chunk gets one wood roll ever.
     */
    static void onWoodLightning(ServerLevel level, Vec3 position) {
        if (!naturalDimension(level)) return;
        BlockPos base = BlockPos.containing(position);
        for (int y = 2; y >= -12; y--) for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            BlockPos log = base.offset(x, y, z);
            if (loaded(level, log) && level.getBlockState(log).is(ModBlocks.LINGMU_LOG.get())
                    && matureSpiritwood(level, log)) {
                BlockPos air = findOpenAirNear(level, log);
                if (air == null) return;
                String key = chunkKey("wood", new ChunkPos(log));
                if (!FlameAcquisitionData.get(level).claim(key)) return;
                if (roll(level.getSeed(), key, 12)) {
                    spawn(level, Vec3.atBottomCenterOf(air).add(0, 0.2, 0), FlameKind.WOOD, key);
                }
                return;
            }
        }
    }

    /**
     * Counts contiguous logs below and above the hit, each capped at 12 and stopped by unloaded
     * blocks, and needs at least 6 in total (2 below + hit + 3 above passes). It then needs 6
     * spiritwood leaves without PERSISTENT set in a 5×4×5 box around the top log.
     */
    static boolean matureSpiritwood(ServerLevel level, BlockPos hit) {
        int below = 0;
        int above = 0;
        while (below < 12 && loaded(level, hit.below(below + 1))
                && level.getBlockState(hit.below(below + 1)).is(ModBlocks.LINGMU_LOG.get())) below++;
        while (above < 12 && loaded(level, hit.above(above + 1))
                && level.getBlockState(hit.above(above + 1)).is(ModBlocks.LINGMU_LOG.get())) above++;
        if (below + above + 1 < 6) return false;
        BlockPos crown = hit.above(above);
        int leaves = 0;
        for (BlockPos leafPos : BlockPos.betweenClosed(crown.offset(-2, -1, -2), crown.offset(2, 2, 2))) {
            if (!loaded(level, leafPos)) continue;
            BlockState leaf = level.getBlockState(leafPos);
            if (leaf.is(ModBlocks.LINGMU_LEAVES.get()) && !leaf.getValue(LeavesBlock.PERSISTENT)
                    && ++leaves >= 6) return true;
        }
        return false;
    }


    /** 兵器雷只在击中点附近存在热源时才生成雷火。 */
    public static void onWeaponLightning(ServerLevel level, Vec3 position) {
        // Checks a 3×4×3 box, y from -2 to 1, and the first heat block found decides the outcome,
        // even if no flame results. There is no random roll here, and the key is per heat-block
        // position.
        BlockPos center = BlockPos.containing(position);
        for (int y = -2; y <= 1; y++) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos pos = center.offset(x, y, z);
            if (!loaded(level, pos) || !isLightningHeat(level.getBlockState(pos))) continue;
            String key = "thunder:" + pos.asLong();
            FlameAcquisitionData data = FlameAcquisitionData.get(level);
            // Only checks the claim; it is written after a successful spawn, so a strike whose
            // spawn fails or finds no open air leaves the position available.
            if (data.contains(key)) return;
            BlockPos air = findOpenAirNear(level, pos);
            if (air != null && spawn(level, Vec3.atBottomCenterOf(air).add(0, 0.2, 0), FlameKind.THUNDER, key))
                data.claim(key);
            return;
        }
    }

    /** 低于三重劫或威力不足 300 的兵器劫不参与掉率判定。 */
    public static void onPowerfulTribulationSurvived(ServerPlayer player, Vec3 impact, UUID lightningId,
                                                     int originalTier, double weaponPower) {
        // Also rejects dead or spectating players, a missing bolt id and a non-finite power. The
        // bolt id is claimed before the 1-in-512 roll, so each bolt is judged once.
        if (player == null || !player.isAlive() || player.isSpectator() || lightningId == null
                || originalTier < 3 || !Double.isFinite(weaponPower) || weaponPower < 300.0D) return;
        ServerLevel level = player.serverLevel();
        String key = "heavenly:" + lightningId;
        FlameAcquisitionData data = FlameAcquisitionData.get(level);
        if (!data.claim(key) || !roll(level.getSeed(), key, 512)) return;
        BlockPos air = findOpenAirNear(level, BlockPos.containing(impact));
        // The flame is raised 0.35 blocks here, where other sources use 0.2.
        if (air != null) spawn(level, Vec3.atBottomCenterOf(air).add(0, 0.35, 0), FlameKind.HEAVENLY, key);
    }

    /**
     * First tries the block directly above start. It then tries square rings at Chebyshev distance
     * 1, 2 and 3 around start, each at heights -1 to 3, and returns the first spot that is open
     * air.
     */
    static BlockPos findOpenAirNear(ServerLevel level, BlockPos start) {
        if (openAir(level, start.above())) return start.above();
        for (int distance = 1; distance <= 3; distance++) for (int y = -1; y <= 3; y++)
            for (int x = -distance; x <= distance; x++) for (int z = -distance; z <= distance; z++) {
                if (Math.max(Math.abs(x), Math.abs(z)) != distance) continue;
                BlockPos pos = start.offset(x, y, z);
                if (openAir(level, pos)) return pos;
            }
        return null;
    }

    /**
     * Requires two stacked air blocks, both within loaded chunks.
     */
    private static boolean openAir(ServerLevel level, BlockPos pos) {
        return loaded(level, pos) && loaded(level, pos.above())
                && level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir();
    }

    /**
     * Counts blocks in the fire tag, this mod's LingFireBlock, and any lava fluid state, flowing
     * or still.
     */
    static boolean isLightningHeat(BlockState state) {
        return state.is(BlockTags.FIRE) || state.getBlock() instanceof LingFireBlock
                || state.getFluidState().is(FluidTags.LAVA);
    }

    /**
     * Requires the position to be inside build height and the world border, and its chunk to be
     * already loaded; getChunkNow returns null rather than loading. The >> 4 shifts convert block
     * coordinates to chunk coordinates.
     */
    private static boolean loaded(ServerLevel level, BlockPos pos) {
        return !level.isOutsideBuildHeight(pos) && level.getWorldBorder().isWithinBounds(pos)
                && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * Refuses when the spot is unloaded or another flame of the same kind lies within the 16-block
     * cube centred on it. Returns true only after a flame was created and tagged, which
     * onWeaponLightning relies on before claiming.
     */
    private static boolean spawn(ServerLevel level, Vec3 position, FlameKind kind, String source) {
        if (!loaded(level, BlockPos.containing(position))) return false;
        if (!level.getEntitiesOfClass(SpiritFlameEntity.class, new AABB(position, position).inflate(8.0),
                flame -> flame.kind() == kind).isEmpty()) return false;
        SpiritFlameEntity flame = SpiritFlameEntity.spawn(level, position, kind);
        if (flame == null) return false;
        flame.getPersistentData().putString(SOURCE_KEY, source);
        flame.getPersistentData().putString(SOURCE_KIND, kind.name());
        return true;
    }

    /**
     * For example, "earth:" followed by the packed long of the chunk position.
     */
    static String chunkKey(String kind, ChunkPos pos) { return kind + ":" + pos.toLong(); }
    /**
     * Mixes the seed with each key character by xor and multiply, then scrambles the bits with
     * shifts and multiplies. The result is true when the value is divisible by the denominator,
     * about 1 in denominator. The same seed and key always give the same answer, and a zero
     * denominator would throw ArithmeticException.
     */
    static boolean roll(long seed, String key, int denominator) {
        long value = seed ^ 0x9E3779B97F4A7C15L;
        for (int i = 0; i < key.length(); i++) value = (value ^ key.charAt(i)) * 1099511628211L;
        value ^= value >>> 30; value *= 0xBF58476D1CE4E5B9L; value ^= value >>> 27;
        value *= 0x94D049BB133111EBL; value ^= value >>> 31;
        // 按无符号取余，覆盖完整的 long 取值范围。
        return Long.remainderUnsigned(value, denominator) == 0L;
    }

    /**
     * chunks maps a packed chunk position to its retry count in insertion order; lightning is a
     * first-in, first-out queue of strike positions.
     */
    private static final class Pending {
        final LinkedHashMap<Long, Integer> chunks = new LinkedHashMap<>();
        final ArrayDeque<Vec3> lightning = new ArrayDeque<>();
    }
}
