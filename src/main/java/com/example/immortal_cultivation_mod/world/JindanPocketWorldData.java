/*
 * Server-wide saved data, kept in the overworld's storage, that records an integer generation per
 * owner UUID and the set of pocket ids already migrated. Both collections change only through the
 * setters, which mark the data dirty only when a value really changes. save writes them under the
 * same two keys that load reads.
 */
package com.example.immortal_cultivation_mod.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class JindanPocketWorldData extends SavedData {
    private static final String DATA_NAME = "immortal_cultivation_jindan_pockets";
    private static final Factory<JindanPocketWorldData> FACTORY = new Factory<>(
            JindanPocketWorldData::new,
            JindanPocketWorldData::load
    );

    private final Map<UUID, Integer> activeGenerations = new HashMap<>();
    private final Set<String> migratedPockets = new HashSet<>();

    static JindanPocketWorldData get(MinecraftServer server) {
        // Loaded or created through the overworld's data storage under one name, so all callers on
        // a server share one instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    private static JindanPocketWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        JindanPocketWorldData data = new JindanPocketWorldData();
        CompoundTag activeTag = tag.getCompound("ActiveGenerations");
        for (String key : activeTag.getAllKeys()) {
            // Keys that are not valid UUIDs are skipped instead of failing the whole load.
            try {
                data.activeGenerations.put(UUID.fromString(key), activeTag.getInt(key));
            } catch (IllegalArgumentException ignored) {
            }
        }
        CompoundTag migratedTag = tag.getCompound("MigratedPockets");
        for (String key : migratedTag.getAllKeys()) {
            // Only true entries count; save writes true for every migrated pocket.
            if (migratedTag.getBoolean(key)) {
                data.migratedPockets.add(key);
            }
        }
        return data;
    }

    Map<UUID, Integer> activeGenerations() {
        // Returns an immutable snapshot, so changes have to go through setActiveGeneration.
        return Map.copyOf(activeGenerations);
    }

    void setActiveGeneration(UUID owner, int generation) {
        // Negative generations are stored as 0, e.g. -3 becomes 0.
        int clamped = Math.max(0, generation);
        Integer previous = activeGenerations.put(owner, clamped);
        // previous is unboxed for a numeric comparison, so writing the same value again leaves the
        // data clean.
        if (previous == null || previous != clamped) {
            setDirty();
        }
    }

    boolean isMigrated(String pocketId) {
        return migratedPockets.contains(pocketId);
    }

    void markMigrated(String pocketId) {
        // add returns false for an id already present, so repeat calls don't mark the data dirty.
        if (migratedPockets.add(pocketId)) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag active = new CompoundTag();
        activeGenerations.forEach((owner, generation) -> active.putInt(owner.toString(), generation));
        tag.put("ActiveGenerations", active);

        CompoundTag migrated = new CompoundTag();
        migratedPockets.forEach(pocketId -> migrated.putBoolean(pocketId, true));
        tag.put("MigratedPockets", migrated);
        return tag;
    }
}
