/*
 * Makes sure each generated hotel structure has a hotel NPC keeper once a player stands within one
 * of its pieces. The player's position locates the structure start, and its dimension and bounding
 * box form a string key for that hotel. Live keepers near the bounds are reused or adopted first.
 * Otherwise a new keeper is spawned at a template-local spot mapped through the piece's rotation.
 * A set of keys, saved in the overworld's data storage, records hotels that already received a
 * keeper, so a keeper that later goes missing is not spawned again.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.example.immortal_cultivation_mod.entity.HotelNpcEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class HotelStructureManager {
    /**
     * Registry id of the hotel structure; if it is not registered, findHotel returns null and
     * ensureHotelkeeperNear does nothing.
     */
    private static final ResourceLocation HOTEL_ID =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "hotel1");
    /**
     * Keeper spot in unrotated template coordinates, counted from the template's minimum corner;
     * the Y value is added to the piece's min Y unchanged.
     */
    private static final BlockPos KEEPER_LOCAL_POS = new BlockPos(30, 3, 12);
    /**
     * Template footprint, used only to reflect the keeper offsets inside rotated bounds, so these
     * sizes and KEEPER_LOCAL_POS must describe the same template.
     */
    private static final int TEMPLATE_SIZE_X = 40;
    private static final int TEMPLATE_SIZE_Z = 42;

    private HotelStructureManager() {
    }

    /**
     * Called with a player; nothing happens unless the player's block position lies inside a piece
     * of a valid hotel start.
     */
    public static void ensureHotelkeeperNear(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        StructureStart start = findHotel(level, player.blockPosition());
        if (start == null) {
            return;
        }
        ensureHotelkeeper(level, start);
    }

    private static void ensureHotelkeeper(ServerLevel level, StructureStart start) {
        String key = instanceKey(level, start);
        KeeperStateData keeperState = KeeperStateData.get(level);
        BoundingBox bounds = start.getBoundingBox();
        // BoundingBox maxima are inclusive block coordinates, so adding 1 makes the AABB cover the
        // last block; the extra 2 blocks also catch keepers standing just outside the walls.
        AABB searchArea = new AABB(
                bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX() + 1.0D, bounds.maxY() + 1.0D, bounds.maxZ() + 1.0D
        ).inflate(2.0D);

        // Reuse a keeper already bound to this hotel, or adopt an unbound one
        for (HotelNpcEntity keeper : level.getEntitiesOfClass(
                HotelNpcEntity.class,
                searchArea,
                LivingEntity::isAlive
        )) {
            // An unbound keeper is adopted by this hotel. The key is marked even when no placement
            // can be computed, so a second keeper is never spawned beside an existing one.
            if (keeper.isBoundToHotel(key) || !keeper.isHotelBound()) {
                KeeperPlacement placement = keeperPlacement(start);
                if (placement != null) {
                    keeper.bindToHotel(key, bounds, placement.position());
                }
                keeperState.markCreated(key);
                return;
            }
        }

        // Once a keeper was recorded for this key, its absence (dead or wandered away) does not
        // lead to a respawn.
        if (keeperState.wasCreated(key)) {
            return;
        }

        KeeperPlacement placement = keeperPlacement(start);
        // Skips spawning while the target chunk is not loaded; the key stays unmarked, so a later
        // call retries.
        if (placement == null || !level.hasChunkAt(placement.position())) {
            return;
        }

        HotelNpcEntity keeper = ModEntities.HOTEL_NPC.get().create(level);
        if (keeper == null) {
            return;
        }

        // findOpenSpawn moves the keeper while probing, so the moveTo below is what sets its final
        // position and yaw.
        BlockPos spawn = findOpenSpawn(level, keeper, placement, bounds);
        keeper.bindToHotel(key, bounds, spawn);
        keeper.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, placement.yaw(), 0.0F);
        // The key is marked only when the entity was actually added, so a rejected spawn is
        // retried on a later call.
        if (level.addFreshEntity(keeper)) {
            keeperState.markCreated(key);
        }
    }

    @Nullable
    private static KeeperPlacement keeperPlacement(StructureStart start) {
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

        // Map the template-local keeper position into the rotated piece's bounds
        switch (rotation) {
            // Example: offsetX = 41 - 12 = 29, offsetZ = 30.
            case CLOCKWISE_90 -> {
                offsetX = (TEMPLATE_SIZE_Z - 1) - KEEPER_LOCAL_POS.getZ();
                offsetZ = KEEPER_LOCAL_POS.getX();
                yaw = 90.0F;
            }
            // Example: offsetX = 39 - 30 = 9, offsetZ = 41 - 12 = 29.
            case CLOCKWISE_180 -> {
                offsetX = (TEMPLATE_SIZE_X - 1) - KEEPER_LOCAL_POS.getX();
                offsetZ = (TEMPLATE_SIZE_Z - 1) - KEEPER_LOCAL_POS.getZ();
                yaw = 180.0F;
            }
            // Example: offsetX = 12, offsetZ = 39 - 30 = 9.
            case COUNTERCLOCKWISE_90 -> {
                offsetX = KEEPER_LOCAL_POS.getZ();
                offsetZ = (TEMPLATE_SIZE_X - 1) - KEEPER_LOCAL_POS.getX();
                yaw = 270.0F;
            }
            // Covers Rotation.NONE, using the local offsets 30 and 12 directly with yaw 0.
            default -> {
                offsetX = KEEPER_LOCAL_POS.getX();
                offsetZ = KEEPER_LOCAL_POS.getZ();
                yaw = 0.0F;
            }
        }

        return new KeeperPlacement(
                new BlockPos(
                        bounds.minX() + offsetX,
                        bounds.minY() + KEEPER_LOCAL_POS.getY(),
                        bounds.minZ() + offsetZ
                ),
                yaw
        );
    }

    /**
     * Tries the expected spot and up to three blocks above it (four candidates), moving the keeper
     * to each one so its hitbox can be checked for collisions. A candidate must also lie inside
     * the hotel bounds.
     */
    private static BlockPos findOpenSpawn(ServerLevel level, HotelNpcEntity keeper, KeeperPlacement placement,
                                          BoundingBox bounds) {
        BlockPos expected = placement.position();
        for (int rise = 0; rise <= 3; rise++) {
            BlockPos candidate = expected.above(rise);
            keeper.moveTo(candidate.getX() + 0.5D, candidate.getY(), candidate.getZ() + 0.5D, placement.yaw(), 0.0F);
            if (bounds.isInside(candidate) && level.noCollision(keeper)) {
                return candidate;
            }
        }
        // If every candidate is blocked, the expected spot is used anyway.
        return expected;
    }

    @Nullable
    private static StructureStart findHotel(ServerLevel level, BlockPos pos) {
        Structure structure = level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE)
                .get(HOTEL_ID);
        if (structure == null) {
            return null;
        }

        // getStructureWithPieceAt returns an invalid start when no piece covers the position,
        // hence the isValid check.
        StructureStart start = level.structureManager().getStructureWithPieceAt(pos, structure);
        return start.isValid() ? start : null;
    }

    /**
     * Produces a key such as "minecraft:overworld|0,64,0,39,80,41": the dimension id, then the min
     * and max corners of the structure's bounds.
     */
    private static String instanceKey(ServerLevel level, StructureStart start) {
        BoundingBox bounds = start.getBoundingBox();
        return level.dimension().location()
                + "|" + bounds.minX() + "," + bounds.minY() + "," + bounds.minZ()
                + "," + bounds.maxX() + "," + bounds.maxY() + "," + bounds.maxZ();
    }

    private record KeeperPlacement(BlockPos position, float yaw) {
    }

    /**
     * Persistent set of hotel keys that already received a keeper. Entries are only ever added.
     */
    private static final class KeeperStateData extends SavedData {
        private static final String DATA_NAME = "immortal_cultivation_hotel_keepers";
        private static final SavedData.Factory<KeeperStateData> FACTORY =
                new SavedData.Factory<>(KeeperStateData::new, KeeperStateData::load);

        private final Set<String> createdHotels = new HashSet<>();

        /**
         * Always stored in the overworld's data storage, whatever level is passed, so a single set
         * serves all dimensions; the dimension inside each key keeps hotels apart.
         */
        private static KeeperStateData get(ServerLevel level) {
            return level.getServer().overworld().getDataStorage().computeIfAbsent(
                    FACTORY,
                    DATA_NAME
            );
        }

        /**
         * Rebuilds the set from the "CreatedHotels" compound, taking only keys whose boolean value
         * is true.
         */
        private static KeeperStateData load(CompoundTag tag, HolderLookup.Provider registries) {
            KeeperStateData data = new KeeperStateData();
            CompoundTag createdTag = tag.getCompound("CreatedHotels");
            for (String key : createdTag.getAllKeys()) {
                if (createdTag.getBoolean(key)) {
                    data.createdHotels.add(key);
                }
            }
            return data;
        }

        private boolean wasCreated(String key) {
            return this.createdHotels.contains(key);
        }

        private void markCreated(String key) {
            // setDirty runs only for a new key, so repeated marks of the same hotel do not trigger
            // saves.
            if (this.createdHotels.add(key)) {
                this.setDirty();
            }
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            CompoundTag createdTag = new CompoundTag();
            this.createdHotels.forEach(key -> createdTag.putBoolean(key, true));
            tag.put("CreatedHotels", createdTag);
            return tag;
        }
    }
}
