/*
 * Keeps each generated dead ruin locked until its skeleton block is opened. Every public entry
 * point first finds the valid structure start that contains a position. It then sets up that
 * instance's trap magic center and seeded skeleton loot where needed, and checks DeadRuinData.
 * DeadRuinData is one saved store, kept on the overworld and keyed by dimension and bounding box.
 * While a ruin is locked, blocks a player places inside it are recorded so they stay breakable.
 * Opening the skeleton marks the instance unlocked, drops those records and destroys the trap.
 * SETTING_UP makes lock checks pass while setup itself writes blocks.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.block.DeadSkeletonBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jetbrains.annotations.Nullable;

public final class DeadRuinProtection {
    private static final ResourceLocation DEAD_RUIN_ID = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "dead_ruin1");
    private static final ResourceKey<LootTable> DEAD_RUIN_LOOT = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "chests/dead_ruin1"));
    private static final String GUARDED_MESSAGE = "message.immortal_cultivation_mod.dead_ruin_guarded";
    private static final String UNLOCKED_MESSAGE = "message.immortal_cultivation_mod.dead_ruin_unlocked";
    /**
     * Footprint of the template, used by transform to mirror local X/Z coordinates when the piece
     * is rotated.
     */
    private static final int TEMPLATE_SIZE_X = 40;
    private static final int TEMPLATE_SIZE_Z = 41;
    /**
     * Template-local positions measured from the piece's unrotated minimum corner; transform maps
     * them into world space.
     */
    private static final BlockPos SKELETON_LOCAL = new BlockPos(18, 4, 21);
    private static final BlockPos MAGIC_CENTER_LOCAL = new BlockPos(18, 1, 21);
    /**
     * With radius 2, ensureNear scans a 5 by 5 square of chunks centred on the player's chunk.
     */
    private static final int DISCOVERY_CHUNK_RADIUS = 2;
    /**
     * Written both to the block state's RADIUS and to the block entity; an entity whose radius
     * differs from this counts as needing reconfiguration.
     */
    private static final int TRAP_RADIUS = 21;
    private static final int AMPLIFIER_FLAGS = 4;
    /**
     * Each instance's trap type is picked from this list by the key hash modulo 4, so a given ruin
     * always gets the same type.
     */
    private static final List<ResourceLocation> TRAP_TYPES = List.of(
            MagicCenterTypeRegistry.FROST,
            MagicCenterTypeRegistry.DECAY,
            MagicCenterTypeRegistry.SCORCHING,
            MagicCenterTypeRegistry.THUNDER
    );
    /**
     * Per-thread flag that is true only while setup writes the trap and loot; isLocked returns
     * false during that window.
     */
    private static final ThreadLocal<Boolean> SETTING_UP = ThreadLocal.withInitial(() -> false);

    private DeadRuinProtection() {
    }

    /**
     * A ruin larger than one chunk shows up as the same start in several scanned chunks, so the
     * visited keys keep each instance to one ensureConfigured call per scan.
     */
    public static void ensureNear(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Structure structure = deadRuinStructure(level);
        if (structure == null) return;

        ChunkPos centerChunk = new ChunkPos(player.blockPosition());
        Set<String> visited = new HashSet<>();
        for (int chunkX = centerChunk.x - DISCOVERY_CHUNK_RADIUS; chunkX <= centerChunk.x + DISCOVERY_CHUNK_RADIUS; chunkX++) {
            for (int chunkZ = centerChunk.z - DISCOVERY_CHUNK_RADIUS; chunkZ <= centerChunk.z + DISCOVERY_CHUNK_RADIUS; chunkZ++) {
                // Only chunks that are already loaded are queried, so the scan never forces a
                // chunk to load.
                if (!level.hasChunk(chunkX, chunkZ)) continue;
                for (StructureStart start : level.structureManager().startsForStructure(new ChunkPos(chunkX, chunkZ), candidate -> candidate == structure)) {
                    String key = instanceKey(level, start);
                    // The validity check comes first, so an invalid start never takes up a key.
                    if (start.isValid() && visited.add(key)) {
                        ensureConfigured(level, start);
                    }
                }
            }
        }
    }

    /**
     * A position counts as locked only if it lies in a ruin that is not unlocked and was not
     * recorded as a player-placed block.
     */
    public static boolean isLocked(ServerLevel level, BlockPos pos) {
        if (SETTING_UP.get()) return false;
        StructureStart start = findDeadRuin(level, pos);
        if (start == null) return false;

        DeadRuinData data = DeadRuinData.get(level);
        String key = instanceKey(level, start);
        return !data.isUnlocked(key) && !data.isPlaced(key, pos);
    }

    /**
     * Air is not recorded. Once a ruin is unlocked nothing is tracked, because every block there
     * is already editable.
     */
    public static void recordPlacedBlock(ServerLevel level, BlockPos pos) {
        StructureStart start = findDeadRuin(level, pos);
        if (start == null || level.getBlockState(pos).isAir()) return;

        DeadRuinData data = DeadRuinData.get(level);
        String key = instanceKey(level, start);
        if (!data.isUnlocked(key)) {
            data.markPlaced(key, pos);
        }
    }

    /**
     * Runs setup before the lock check so the trap exists even if this is the first contact with
     * the ruin. Returns true to tell the caller to block the break, showing the message on the
     * action bar.
     */
    public static boolean preventBreaking(ServerLevel level, BlockPos pos, ServerPlayer player) {
        StructureStart start = findDeadRuin(level, pos);
        if (start == null) return false;
        ensureConfigured(level, start);
        if (!isLocked(level, pos)) return false;

        player.displayClientMessage(Component.translatable(GUARDED_MESSAGE), true);
        return true;
    }

    /**
     * Placed-block records are not consulted here. While a ruin is locked, any container or magic
     * center inside it is guarded. The skeleton is the exception, because opening it is how the
     * ruin unlocks.
     */
    public static boolean preventProtectedInteraction(ServerLevel level, BlockPos pos, ServerPlayer player) {
        StructureStart start = findDeadRuin(level, pos);
        if (start == null) return false;
        ensureConfigured(level, start);

        DeadRuinPlacement placement = placement(start);
        if (placement == null || DeadRuinData.get(level).isUnlocked(instanceKey(level, start)) || pos.equals(placement.skeleton())) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        boolean protectedInteraction = blockEntity instanceof Container
                || state.is(ModBlocks.MAGIC_CENTER_BLOCK.get());
        if (!protectedInteraction) return false;

        player.displayClientMessage(Component.translatable(GUARDED_MESSAGE), true);
        return true;
    }

    /**
     * Only the computed skeleton position, holding a DeadSkeletonBlockEntity, can unlock the ruin.
     */
    public static void skeletonOpened(ServerLevel level, BlockPos pos, ServerPlayer player) {
        StructureStart start = findDeadRuin(level, pos);
        if (start == null) return;

        ensureConfigured(level, start);
        DeadRuinPlacement placement = placement(start);
        if (placement == null || !placement.skeleton().equals(pos) || !(level.getBlockEntity(pos) instanceof DeadSkeletonBlockEntity)) {
            return;
        }

        String key = instanceKey(level, start);
        boolean firstUnlock = DeadRuinData.get(level).markUnlocked(key);
        // The trap break runs on every valid open, not only the first, so a trap that is back gets
        // removed. The sound and the message play only when the unlocked state actually changed.
        breakMagicCenter(level, placement.magicCenter());
        if (firstUnlock) {
            level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.BLOCKS, 1.0F, 0.75F);
            player.displayClientMessage(Component.translatable(UNLOCKED_MESSAGE), true);
        }
    }

    /**
     * Returns whether the instance ends up initialized. An instance that is already initialized
     * only gets its magic center rebuilt, and only while locked and loaded, when the center is
     * missing, not a trap, or has the wrong radius. Its loot is left alone, so skeleton contents
     * survive. A new instance needs a placement and both chunks loaded; otherwise it returns false
     * and is retried on the next call.
     */
    private static boolean ensureConfigured(ServerLevel level, StructureStart start) {
        String key = instanceKey(level, start);
        DeadRuinData data = DeadRuinData.get(level);
        DeadRuinPlacement placement = placement(start);
        if (data.isInitialized(key)) {
            if (!data.isUnlocked(key) && placement != null && positionsLoaded(level, placement)
                    && (!(level.getBlockEntity(placement.magicCenter()) instanceof MagicCenterBlockEntity center)
                    || !center.isStructureTrap() || center.getRadius() != TRAP_RADIUS)) {
                // The finally block clears the flag even if setup throws, so lock checks are never
                // left switched off.
                SETTING_UP.set(true);
                try {
                    configureMagicCenter(level, placement.magicCenter(), key);
                } finally {
                    SETTING_UP.set(false);
                }
            }
            return true;
        }
        if (placement == null || !positionsLoaded(level, placement)) {
            return false;
        }

        boolean configured;
        SETTING_UP.set(true);
        try {
            configureMagicCenter(level, placement.magicCenter(), key);
            configureLoot(level, placement.skeleton(), key);
            // The instance is marked initialized only when both block entities exist after setup;
            // if either is missing, the whole setup runs again later.
            configured = level.getBlockEntity(placement.skeleton()) instanceof DeadSkeletonBlockEntity
                    && level.getBlockEntity(placement.magicCenter()) instanceof MagicCenterBlockEntity;
        } finally {
            SETTING_UP.set(false);
        }
        if (configured) {
            data.markInitialized(key);
        }
        return configured;
    }

    /**
     * A different block is set with flags 3 (neighbour updates plus client sync). A matching block
     * with a different state only gets flag 2 (client sync).
     */
    private static void configureMagicCenter(ServerLevel level, BlockPos pos, String key) {
        BlockState state = ModBlocks.MAGIC_CENTER_BLOCK.get().defaultBlockState()
                .setValue(MagicCenterBlock.RADIUS, TRAP_RADIUS);
        if (!level.getBlockState(pos).is(state.getBlock())) {
            level.setBlock(pos, state, 3);
        } else if (!level.getBlockState(pos).equals(state)) {
            level.setBlock(pos, state, 2);
        }

        if (level.getBlockEntity(pos) instanceof MagicCenterBlockEntity center) {
            // floorMod keeps the index non-negative for negative hashes. For example, a hashCode
            // of -7 gives floorMod(-7, 4) = 1, which selects DECAY.
            ResourceLocation type = TRAP_TYPES.get(Math.floorMod(key.hashCode(), TRAP_TYPES.size()));
            center.configureStructureTrap(type, TRAP_RADIUS, AMPLIFIER_FLAGS);
        }
    }

    /**
     * Replaces whatever table and items the skeleton held with the ruin table. The seed is derived
     * from the world seed and the instance key, so each ruin rolls the same loot every time within
     * a given world.
     */
    private static void configureLoot(ServerLevel level, BlockPos pos, String key) {
        if (level.getBlockEntity(pos) instanceof DeadSkeletonBlockEntity skeleton) {
            skeleton.setLootTable(null);
            skeleton.clearContent();
            skeleton.setLootTable(DEAD_RUIN_LOOT);
            skeleton.setLootTableSeed(mixSeed(level.getSeed(), key));
            skeleton.setChanged();
        }
    }

    /**
     * Passing false to destroyBlock drops nothing. A magic center at this spot that is not flagged
     * as a trap is left in place.
     */
    private static void breakMagicCenter(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof MagicCenterBlockEntity center && center.isStructureTrap()) {
            level.destroyBlock(pos, false);
        }
    }

    /**
     * Xorshift mixing of the sign-extended 32-bit hash before combining it with the world seed.
     * For a hash of 1: the first step gives 0x200001; the right shift of 35 adds nothing; the last
     * step gives 0x2200011.
     */
    private static long mixSeed(long worldSeed, String key) {
        long hash = key.hashCode();
        hash ^= (hash << 21);
        hash ^= (hash >>> 35);
        hash ^= (hash << 4);
        return worldSeed ^ hash;
    }

    /**
     * Both chunks must be loaded before the block entities at these positions are read or written.
     */
    private static boolean positionsLoaded(ServerLevel level, DeadRuinPlacement placement) {
        return level.hasChunkAt(placement.skeleton()) && level.hasChunkAt(placement.magicCenter());
    }

    @Nullable
    private static DeadRuinPlacement placement(StructureStart start) {
        // Positions are computed from the first pool element piece; a start without one yields no
        // placement.
        PoolElementStructurePiece poolPiece = null;
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof PoolElementStructurePiece candidate) {
                poolPiece = candidate;
                break;
            }
        }
        if (poolPiece == null) return null;

        BoundingBox bounds = poolPiece.getBoundingBox();
        Rotation rotation = poolPiece.getRotation();
        return new DeadRuinPlacement(transform(bounds, rotation, SKELETON_LOCAL), transform(bounds, rotation, MAGIC_CENTER_LOCAL));
    }

    // Maps a template-local position to world space for the piece's rotation.
    private static BlockPos transform(BoundingBox bounds, Rotation rotation, BlockPos local) {
        int offsetX;
        int offsetZ;
        // Traced with the skeleton at (18, 4, 21). CLOCKWISE_90 gives offsets (40-21, 18) = (19,
        // 18). CLOCKWISE_180 gives (39-18, 40-21) = (21, 19). COUNTERCLOCKWISE_90 gives (21,
        // 39-18) = (21, 21). Y is never rotated.
        switch (rotation) {
            case CLOCKWISE_90 -> {
                offsetX = TEMPLATE_SIZE_X - local.getZ();
                offsetZ = local.getX();
            }
            case CLOCKWISE_180 -> {
                offsetX = TEMPLATE_SIZE_X - 1 - local.getX();
                offsetZ = TEMPLATE_SIZE_Z - 1 - local.getZ();
            }
            case COUNTERCLOCKWISE_90 -> {
                offsetX = local.getZ();
                offsetZ = TEMPLATE_SIZE_X - 1 - local.getX();
            }
            default -> {
                offsetX = local.getX();
                offsetZ = local.getZ();
            }
        }
        // Offsets are added to the piece's bounding-box minimum corner.
        return new BlockPos(bounds.minX() + offsetX, bounds.minY() + local.getY(), bounds.minZ() + offsetZ);
    }

    @Nullable
    private static StructureStart findDeadRuin(ServerLevel level, BlockPos pos) {
        Structure structure = deadRuinStructure(level);
        if (structure == null) return null;

        // The lookup yields an invalid start when no ruin piece covers pos, and that is mapped to
        // null.
        StructureStart start = level.structureManager().getStructureWithPieceAt(pos, structure);
        return start.isValid() ? start : null;
    }

    @Nullable
    private static Structure deadRuinStructure(ServerLevel level) {
        // Null when no structure is registered under this id, which makes every entry point a
        // no-op.
        return level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(DEAD_RUIN_ID);
    }

    /**
     * Identifies an instance by dimension and full bounds, giving keys such as
     * "minecraft:overworld|100,60,-200,139,80,-160".
     */
    private static String instanceKey(ServerLevel level, StructureStart start) {
        BoundingBox bounds = start.getBoundingBox();
        return level.dimension().location() + "|" + bounds.minX() + "," + bounds.minY() + "," + bounds.minZ()
                + "," + bounds.maxX() + "," + bounds.maxY() + "," + bounds.maxZ();
    }

    private record DeadRuinPlacement(BlockPos skeleton, BlockPos magicCenter) {
    }

    /**
     * Three persisted string sets: instances set up, instances unlocked, and
     * "instanceKey@packedPos" entries for player-placed blocks.
     */
    private static final class DeadRuinData extends SavedData {
        private static final String DATA_NAME = "immortal_cultivation_dead_ruins";
        private static final Factory<DeadRuinData> FACTORY = new Factory<>(
                DeadRuinData::new,
                DeadRuinData::load
        );

        private final Set<String> initialized = new HashSet<>();
        private final Set<String> unlocked = new HashSet<>();
        private final Set<String> placedBlocks = new HashSet<>();

        private static DeadRuinData get(ServerLevel level) {
            // Always stored in the overworld's data storage, whatever level is passed in. Keys
            // carry the dimension, so ruins in different dimensions stay apart.
            return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
        }

        private static DeadRuinData load(CompoundTag tag, HolderLookup.Provider registries) {
            DeadRuinData data = new DeadRuinData();
            loadSet(tag.getCompound("Initialized"), data.initialized);
            loadSet(tag.getCompound("Unlocked"), data.unlocked);
            loadSet(tag.getCompound("PlacedBlocks"), data.placedBlocks);
            return data;
        }

        /**
         * Each set is stored as a compound of boolean flags; only keys whose flag is true are read
         * back.
         */
        private static void loadSet(CompoundTag tag, Set<String> target) {
            for (String key : tag.getAllKeys()) {
                if (tag.getBoolean(key)) {
                    target.add(key);
                }
            }
        }

        private boolean isInitialized(String key) {
            return this.initialized.contains(key);
        }

        private boolean isUnlocked(String key) {
            return this.unlocked.contains(key);
        }

        private boolean isPlaced(String instanceKey, BlockPos pos) {
            return this.placedBlocks.contains(placedKey(instanceKey, pos));
        }

        private void markInitialized(String key) {
            if (this.initialized.add(key)) {
                setDirty();
            }
        }

        private void markPlaced(String instanceKey, BlockPos pos) {
            if (this.placedBlocks.add(placedKey(instanceKey, pos))) {
                setDirty();
            }
        }

        /**
         * Returns true when the instance becomes unlocked or any of its placed-block entries are
         * removed. The "key@" prefix matches only entries of this exact instance.
         */
        private boolean markUnlocked(String key) {
            boolean changed = this.unlocked.add(key);
            changed |= this.placedBlocks.removeIf(placed -> placed.startsWith(key + "@"));
            if (changed) {
                setDirty();
            }
            return changed;
        }

        private static String placedKey(String instanceKey, BlockPos pos) {
            return instanceKey + "@" + pos.asLong();
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.put("Initialized", saveSet(this.initialized));
            tag.put("Unlocked", saveSet(this.unlocked));
            tag.put("PlacedBlocks", saveSet(this.placedBlocks));
            return tag;
        }

        private static CompoundTag saveSet(Set<String> values) {
            CompoundTag tag = new CompoundTag();
            values.forEach(value -> tag.putBoolean(value, true));
            return tag;
        }
    }
}
