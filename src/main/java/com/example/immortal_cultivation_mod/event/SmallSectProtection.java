/*
 * Protects each generated instance of one registered structure and ties it to a guardian entity.
 * An instance is identified by a string key made from its dimension and structure bounding box.
 * One saved-data object, stored with the overworld, records per key whether a guardian is active,
 * whether it was defeated, and which positions players placed blocks at. While an instance is not
 * recorded as defeated it counts as locked: original blocks cannot be broken or exploded, and
 * interacting with it wakes the linked guardians. Lock checks and periodic player checks spawn a
 * guardian lazily when none is known. Recording a defeat ends the lock and discards that
 * instance's placed-block exemptions.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Detects and protects generated Small Sect instances by asking the structure
 * manager for the exact generated structure piece at a position.
 */
public final class SmallSectProtection {
    private static final ResourceLocation SMALL_SECT_ID = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod", "small_sect1");
    /**
     * Guardian position relative to the minimum corner of the unrotated template;
     * guardianPlacement rotates it into world space.
     */
    private static final BlockPos GUARDIAN_LOCAL_POS = new BlockPos(44, 5, 60);
    private static final String MESSAGE_KEY =
            "message.immortal_cultivation_mod.small_sect_guarded";

    private SmallSectProtection() {
    }

    /**
     * Links a living small-sect guardian to a sect instance and records the instance as having a
     * living guardian. A key already saved on the guardian is used as-is. Otherwise the sect
     * containing the guardian's block position decides, and the key is stored on the guardian.
     * Returns false for dead or non-sect guardians, or when the guardian stands outside any sect
     * piece.
     */
    public static boolean registerGuardian(ServerLevel level, VaultGuardianEntity guardian) {
        if (!guardian.isAlive() || !guardian.isSmallSectGuardian()) {
            return false;
        }
        String savedKey = guardian.getSmallSectInstanceKey();
        if (!savedKey.isEmpty()) {
            // markLivingGuardian also clears any recorded defeat for this key.
            GuardianStateData.get(level).markLivingGuardian(savedKey);
            return true;
        }

        StructureStart start = findSmallSect(level, guardian.blockPosition());
        if (start == null) {
            return false;
        }
        String key = instanceKey(level, start);
        guardian.setSmallSectInstanceKey(key);
        GuardianStateData.get(level).markLivingGuardian(key);
        return true;
    }

    /**
     * Meant to be called repeatedly; it only does work while the player stands inside a piece of a
     * sect.
     */
    public static void ensureGuardianNear(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        StructureStart start = findSmallSect(level, player.blockPosition());
        if (start != null) {
            ensureGuardian(level, start);
        }
    }

    /**
     * Returns true when a living linked guardian was found or a new one was spawned. The order
     * matters: a living guardian is handled first. A recorded defeat or an active flag then stops
     * any spawn, so only one guardian is created per instance. Spawning waits until the guardian
     * room's chunk is loaded.
     */
    private static boolean ensureGuardian(ServerLevel level, StructureStart start) {
        String key = instanceKey(level, start);
        GuardianStateData data = GuardianStateData.get(level);

        for (VaultGuardianEntity guardian : linkedGuardians(level, start)) {
            if (!guardian.isAlive()) {
                continue;
            }
            // Adopts an unkeyed guardian found inside the sect area into this instance.
            if (guardian.getSmallSectInstanceKey().isEmpty()) {
                guardian.setSmallSectInstanceKey(key);
            }
            // The area includes a 2-block margin around the structure bounds, so a guardian just
            // outside the walls is not sent home.
            if (!guardianArea(start).contains(guardian.position())) {
                guardian.returnToVaultHome();
            }
            data.markLivingGuardian(key);
            // Only the first living guardian is processed before returning.
            return true;
        }

        if (data.isDefeated(key)) {
            return false;
        }
        if (data.isActive(key)) {
            // Guardian exists but is currently out of loaded-entity view.
            return false;
        }

        GuardianPlacement placement = guardianPlacement(start);
        if (placement == null || !level.hasChunkAt(placement.position())) {
            // Defer physical spawning until the guardian room's chunk exists.
            return false;
        }

        VaultGuardianEntity guardian = ModEntities.JINDAN_VAULT_GUARDIAN.get().create(level);
        if (guardian == null) {
            return false;
        }
        // The key is set before placement so the entity is already linked when it joins the level.
        guardian.configureAsSmallSectGuardian(key);
        BlockPos spawn = findOpenSpawn(level, guardian, placement);
        // findOpenSpawn leaves the guardian at the last position it tested, so the chosen spot
        // must be applied again here.
        guardian.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, placement.yaw(), 0);
        if (!level.addFreshEntity(guardian)) {
            return false;
        }
        // markActive here blocks further spawns until a defeat is recorded; the defeated case was
        // already excluded above.
        data.markActive(key);
        return true;
    }

    /** Computes the guardian's spawn position and facing from the template's rotation. */
    private static @Nullable GuardianPlacement guardianPlacement(StructureStart start) {
        // The first pool-element piece is taken as the template origin; without one there is no
        // placement and no spawn.
        PoolElementStructurePiece poolPiece = null;
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof PoolElementStructurePiece candidate) {
                poolPiece = candidate;
                break;
            }
        }
        if (poolPiece == null) {
            return null;
        }

        Rotation rotation = poolPiece.getRotation();
        BoundingBox bounds = poolPiece.getBoundingBox();
        int offsetX;
        int offsetZ;
        float yaw;
        // Template size in blocks along X and Z before rotation.
        final int templateSizeX = 88;
        final int templateSizeZ = 96;
        // Worked offsets for local (44, 5, 60): CLOCKWISE_90 gives X = 96-1-60 = 35 and Z = 44;
        // CLOCKWISE_180 gives X = 88-1-44 = 43 and Z = 96-1-60 = 35; COUNTERCLOCKWISE_90 gives X =
        // 60 and Z = 88-1-44 = 43; any other rotation keeps 44 and 60. Y is always minY + 5.
        switch (rotation) {
            case CLOCKWISE_90 -> {
                offsetX = templateSizeZ - 1 - GUARDIAN_LOCAL_POS.getZ();
                offsetZ = GUARDIAN_LOCAL_POS.getX();
                yaw = 90.0F;
            }
            case CLOCKWISE_180 -> {
                offsetX = templateSizeX - 1 - GUARDIAN_LOCAL_POS.getX();
                offsetZ = templateSizeZ - 1 - GUARDIAN_LOCAL_POS.getZ();
                yaw = 180.0F;
            }
            case COUNTERCLOCKWISE_90 -> {
                offsetX = GUARDIAN_LOCAL_POS.getZ();
                offsetZ = templateSizeX - 1 - GUARDIAN_LOCAL_POS.getX();
                yaw = 270.0F;
            }
            default -> {
                offsetX = GUARDIAN_LOCAL_POS.getX();
                offsetZ = GUARDIAN_LOCAL_POS.getZ();
                yaw = 0.0F;
            }
        }

        return new GuardianPlacement(
                new BlockPos(
                        bounds.minX() + offsetX,
                        bounds.minY() + GUARDIAN_LOCAL_POS.getY(),
                        bounds.minZ() + offsetZ),
                yaw);
    }

    /**
     * Tries the expected block and up to 4 blocks above it, returning the first spot where the
     * guardian's box does not collide. If all five are blocked it falls back to the expected
     * block.
     */
    private static BlockPos findOpenSpawn(
            ServerLevel level, VaultGuardianEntity guardian, GuardianPlacement placement) {
        BlockPos expected = placement.position();
        for (int rise = 0; rise <= 4; rise++) {
            BlockPos candidate = expected.above(rise);
            guardian.moveTo(candidate.getX() + 0.5D, candidate.getY(), candidate.getZ() + 0.5D,
                    placement.yaw(), 0);
            if (level.noCollision(guardian)) {
                return candidate;
            }
        }
        return expected;
    }

    /**
     * If another living sect guardian shares the saved key, the instance stays locked and is
     * re-marked as living. Otherwise the defeat is recorded under the saved key or, for an unkeyed
     * guardian, under the sect at its death position.
     */
    public static void guardianDefeated(ServerLevel level, VaultGuardianEntity guardian) {
        String savedKey = guardian.getSmallSectInstanceKey();
        if (!savedKey.isEmpty()) {
            // Only entities currently loaded in this level are seen, so a matching guardian in an
            // unloaded chunk does not prevent the defeat.
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof VaultGuardianEntity other && other != guardian
                        && other.isAlive() && other.isSmallSectGuardian()
                        && savedKey.equals(other.getSmallSectInstanceKey())) {
                    GuardianStateData.get(level).markLivingGuardian(savedKey);
                    return;
                }
            }
        }

        if (!savedKey.isEmpty()) {
            GuardianStateData.get(level).markDefeated(savedKey);
            return;
        }
        StructureStart start = findSmallSect(level, guardian.blockPosition());
        if (start != null) {
            GuardianStateData.get(level).markDefeated(instanceKey(level, start));
        }
    }

    /**
     * True only for a position inside a sect piece that was not placed by a player and whose
     * instance is locked. Checking locks can spawn a guardian as a side effect.
     */
    public static boolean isLocked(ServerLevel level, BlockPos pos) {
        // Fast negative path before touching SavedData for the vast majority of blocks.
        StructureStart start = findSmallSect(level, pos);
        return start != null && !isPlacedAfterGeneration(level, start, pos)
                && isLocked(level, start);
    }

    /**
     * Records non-air blocks placed inside a locked Small Sect so those exact
     * positions stay exempt from protection.
     */
    public static void recordPlacedBlock(ServerLevel level, BlockPos pos) {
        StructureStart start = findSmallSect(level, pos);
        // Air means nothing actually stands at the position. Unlocked sects are skipped, so no
        // exemptions build up after a defeat.
        if (start == null || level.getBlockState(pos).isAir() || !isLocked(level, start)) {
            return;
        }
        String key = instanceKey(level, start);
        GuardianStateData.get(level).markPlaced(key, pos);
    }

    /**
     * Cancels breaking of original sect blocks while the sect is locked and
     * awakens its linked guardians. Returns true when the break should be cancelled.
     */
    public static boolean preventBreaking(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Player-placed blocks and unlocked sects are never protected; every other sect block
        // cancels the break, wakes the linked guardians and shows an action-bar message.
        StructureStart start = findSmallSect(level, pos);
        if (start == null || isPlacedAfterGeneration(level, start, pos)
                || !isLocked(level, start)) {
            return false;
        }
        awakenLinkedGuardian(level, start, player);
        player.displayClientMessage(Component.translatable(MESSAGE_KEY), true);
        return true;
    }

    /**
     * Opening or using a block is allowed, but awakens the sect's linked
     * guardians while the sect is locked.
     */
    public static void awakenForInteraction(ServerLevel level, BlockPos pos, ServerPlayer player) {
        StructureStart start = findSmallSect(level, pos);
        if (start != null && isLocked(level, start)) {
            awakenLinkedGuardian(level, start, player);
        }
    }

    /**
     * Any instance not recorded as defeated counts as locked. When it is not yet active, a
     * guardian spawn is attempted, but the result is locked whether or not the spawn succeeds.
     */
    private static boolean isLocked(ServerLevel level, StructureStart start) {
        String key = instanceKey(level, start);
        GuardianStateData data = GuardianStateData.get(level);
        if (data.isDefeated(key)) {
            return false;
        }
        if (data.isActive(key)) {
            return true;
        }
        ensureGuardian(level, start);
        return true;
    }

    private static boolean isPlacedAfterGeneration(
            ServerLevel level, StructureStart start, BlockPos pos) {
        return GuardianStateData.get(level).isPlaced(instanceKey(level, start), pos);
    }

    private static void awakenLinkedGuardian(
            ServerLevel level, StructureStart start, ServerPlayer player) {
        for (VaultGuardianEntity guardian : linkedGuardians(level, start)) {
            if (guardian.isAlive()) {
                guardian.activateAgainst(player);
            }
        }
    }

    /**
     * Prefers living sect guardians inside the sect area whose key matches or is still empty. Only
     * when none are found does it scan every loaded entity for guardians carrying the exact key.
     * An unkeyed guardian outside the area is never returned.
     */
    private static List<VaultGuardianEntity> linkedGuardians(
            ServerLevel level, StructureStart start) {
        String key = instanceKey(level, start);
        AABB area = guardianArea(start);
        List<VaultGuardianEntity> guardians = new ArrayList<>(level.getEntitiesOfClass(
                VaultGuardianEntity.class,
                area,
                guardian -> guardian.isAlive() && guardian.isSmallSectGuardian()
                        && (guardian.getSmallSectInstanceKey().isEmpty()
                        || key.equals(guardian.getSmallSectInstanceKey()))));
        if (!guardians.isEmpty()) {
            return guardians;
        }

        // Fall back to guardians linked by their saved key that are outside the structure area.
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof VaultGuardianEntity guardian && guardian.isAlive()
                    && guardian.isSmallSectGuardian()
                    && key.equals(guardian.getSmallSectInstanceKey())) {
                guardians.add(guardian);
            }
        }
        return guardians;
    }

    /**
     * Block bounds are inclusive, so 1 is added to each maximum to cover the last block in entity
     * coordinates. The box is then widened by 2 blocks on every side.
     */
    private static AABB guardianArea(StructureStart start) {
        BoundingBox bounds = start.getBoundingBox();
        return new AABB(
                bounds.minX(),
                bounds.minY(),
                bounds.minZ(),
                bounds.maxX() + 1.0D,
                bounds.maxY() + 1.0D,
                bounds.maxZ() + 1.0D)
                .inflate(2.0D);
    }

    /**
     * Returns null when the structure is not registered or no piece of it contains the position;
     * invalid starts are turned into null.
     */
    private static @Nullable StructureStart findSmallSect(ServerLevel level, BlockPos pos) {
        Structure structure = level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE)
                .get(SMALL_SECT_ID);
        if (structure == null) {
            return null;
        }
        StructureStart start = level.structureManager().getStructureWithPieceAt(pos, structure);
        return start.isValid() ? start : null;
    }

    /**
     * Example: a sect in the overworld with bounds from (0,60,0) to (87,80,95) gets the key
     * "minecraft:overworld|0,60,0,87,80,95". Instances with identical bounds in the same dimension
     * would share a key.
     */
    private static String instanceKey(ServerLevel level, StructureStart start) {
        BoundingBox b = start.getBoundingBox();
        return String.valueOf(level.dimension().location()) + '|' + b.minX() + ',' + b.minY() + ','
                + b.minZ() + ',' + b.maxX() + ',' + b.maxY() + ',' + b.maxZ();
    }

    private record GuardianPlacement(BlockPos position, float yaw) {}

    /** Persists active, defeated and player-placed block state for generated sects. */
    private static final class GuardianStateData extends SavedData {
        private static final String DATA_NAME = "immortal_cultivation_small_sect_guardians";
        private static final SavedData.Factory<GuardianStateData> FACTORY = new SavedData.Factory<>(
                GuardianStateData::new,
                GuardianStateData::load);

        private final Set<String> active = new HashSet<>();
        private final Set<String> defeated = new HashSet<>();
        private final Set<String> placedBlocks = new HashSet<>();

        /**
         * The data is always stored with the overworld, so one object serves every dimension; keys
         * stay distinct because they include the dimension.
         */
        private static GuardianStateData get(ServerLevel level) {
            return level.getServer().overworld().getDataStorage()
                    .computeIfAbsent(FACTORY, DATA_NAME);
        }

        /**
         * Each set is stored as a compound of key to boolean, and only entries flagged true are
         * read back.
         */
        private static GuardianStateData load(CompoundTag tag, HolderLookup.Provider registries) {
            GuardianStateData data = new GuardianStateData();
            CompoundTag activeTag = tag.getCompound("Active");
            for (String key : activeTag.getAllKeys()) {
                if (activeTag.getBoolean(key)) {
                    data.active.add(key);
                }
            }
            CompoundTag defeatedTag = tag.getCompound("Defeated");
            for (String key : defeatedTag.getAllKeys()) {
                if (defeatedTag.getBoolean(key)) {
                    data.defeated.add(key);
                }
            }
            CompoundTag placedTag = tag.getCompound("PlacedBlocks");
            for (String key : placedTag.getAllKeys()) {
                if (placedTag.getBoolean(key)) {
                    data.placedBlocks.add(key);
                }
            }
            return data;
        }

        private boolean isActive(String key) {
            return active.contains(key);
        }

        private boolean isDefeated(String key) {
            return defeated.contains(key);
        }

        private boolean isPlaced(String instanceKey, BlockPos pos) {
            return placedBlocks.contains(placedKey(instanceKey, pos));
        }

        private void markActive(String key) {
            // A defeated instance cannot become active again through this method; only
            // markLivingGuardian clears a defeat.
            if (!defeated.contains(key) && active.add(key)) {
                setDirty();
            }
        }

        /** A living Small Sect guardian always supersedes a stale persisted defeat. */
        private void markLivingGuardian(String key) {
            boolean changed = defeated.remove(key);
            changed |= active.add(key);
            if (changed) {
                setDirty();
            }
        }

        private void markPlaced(String instanceKey, BlockPos pos) {
            if (placedBlocks.add(placedKey(instanceKey, pos))) {
                setDirty();
            }
        }

        private void markDefeated(String key) {
            boolean changed = active.remove(key);
            changed |= defeated.add(key);
            // Placed-block keys begin with the instance key followed by '@', so a defeat removes
            // every exemption of that instance and of no other.
            changed |= placedBlocks.removeIf(placed -> placed.startsWith(key + '@'));
            if (changed) {
                setDirty();
            }
        }

        private static String placedKey(String instanceKey, BlockPos pos) {
            // Combines the instance key with the packed long form of the position, so a position
            // is exempt only within its own instance.
            return instanceKey + '@' + pos.asLong();
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            CompoundTag activeTag = new CompoundTag();
            active.forEach(key -> activeTag.putBoolean(key, true));
            tag.put("Active", activeTag);
            CompoundTag defeatedTag = new CompoundTag();
            defeated.forEach(key -> defeatedTag.putBoolean(key, true));
            tag.put("Defeated", defeatedTag);
            CompoundTag placedTag = new CompoundTag();
            placedBlocks.forEach(key -> placedTag.putBoolean(key, true));
            tag.put("PlacedBlocks", placedTag);
            return tag;
        }
    }
}
