/*
 * Stores, per level, the set of flame source keys already claimed, as saved data under a fixed
 * name, so claims survive restarts. claim adds a key once and marks the data dirty; save writes
 * the keys under "Claims" and load reads them back.
 */
package com.example.immortal_cultivation_mod.flame;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class FlameAcquisitionData extends SavedData {
    private static final Factory<FlameAcquisitionData> FACTORY =
            new Factory<>(FlameAcquisitionData::new, FlameAcquisitionData::load);
    private final Set<String> claims = new HashSet<>();

    static FlameAcquisitionData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, "immortal_flame_sources");
    }

    /**
     * Returns false for a key already present and only marks the data dirty when something new is
     * added.
     */
    boolean claim(String source) {
        if (!claims.add(source)) return false;
        setDirty();
        return true;
    }

    boolean contains(String source) { return claims.contains(source); }

    static FlameAcquisitionData load(CompoundTag tag, HolderLookup.Provider lookup) {
        FlameAcquisitionData data = new FlameAcquisitionData();
        ListTag list = tag.getList("Claims", Tag.TAG_STRING);
        for (Tag entry : list) data.claims.add(entry.getAsString());
        return data;
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        // Sorting gives a stable saved order regardless of HashSet iteration order.
        claims.stream().sorted().forEach(value -> list.add(StringTag.valueOf(value)));
        tag.put("Claims", list);
        return tag;
    }
}
