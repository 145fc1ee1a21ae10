/*
 * Keeps server-wide copies of items stored in pouch cells, keyed by pouch UUID and cell index, in
 * the overworld's saved data so they outlast restarts. put and remove mark the data dirty only
 * when something actually changes. save writes one entry per non-empty pouch with its cells sorted
 * by index. load rebuilds the map, skipping entries without a UUID, cells outside 0 to 4499, and
 * stacks that fail to parse. recoveryChecked is never saved, so beginRecovery returns true once
 * per pouch for each loaded instance.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

final class QiPouchBackupData extends SavedData {
    private static final String DATA_NAME = "immortal_cultivation_qi_pouch_backups";
    private static final Factory<QiPouchBackupData> FACTORY = new Factory<>(
            QiPouchBackupData::new,
            QiPouchBackupData::load
    );

    /**
     * Every stored stack has count 1; pouches whose cell map becomes empty are dropped.
     */
    private final Map<UUID, Map<Integer, ItemStack>> pouches = new HashMap<>();
    /**
     * Pouch ids already checked for recovery; held only in memory.
     */
    private final Set<UUID> recoveryChecked = new HashSet<>();

    /**
     * The single shared instance in the overworld's data storage, created empty when none exists
     * yet.
     */
    static QiPouchBackupData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME);
    }

    private static QiPouchBackupData load(CompoundTag tag, HolderLookup.Provider registries) {
        QiPouchBackupData data = new QiPouchBackupData();
        ListTag pouchEntries = tag.getList("Pouches", Tag.TAG_COMPOUND);
        for (int pouchIndex = 0; pouchIndex < pouchEntries.size(); pouchIndex++) {
            CompoundTag pouchEntry = pouchEntries.getCompound(pouchIndex);
            if (!pouchEntry.hasUUID("Pouch")) {
                continue;
            }
            UUID pouchId = pouchEntry.getUUID("Pouch");
            ListTag cellEntries = pouchEntry.getList("Cells", Tag.TAG_COMPOUND);
            Map<Integer, ItemStack> cells = new HashMap<>();
            for (int cellIndex = 0; cellIndex < cellEntries.size(); cellIndex++) {
                CompoundTag cellEntry = cellEntries.getCompound(cellIndex);
                int cell = cellEntry.getInt("Cell");
                // Same cell range that put enforces; out-of-range or stackless entries are dropped
                // silently.
                if (cell < 0 || cell >= 4500 || !cellEntry.contains("Stack")) {
                    continue;
                }
                ItemStack stack = ItemStack.parse(registries, cellEntry.get("Stack")).orElse(ItemStack.EMPTY);
                if (!stack.isEmpty()) {
                    cells.put(cell, stack.copyWithCount(1));
                }
            }
            if (!cells.isEmpty()) {
                data.pouches.put(pouchId, cells);
            }
        }
        return data;
    }

    boolean beginRecovery(UUID pouchId) {
        // True on the first call for a pouch id and false on every later call.
        return recoveryChecked.add(pouchId);
    }

    ItemStack get(UUID pouchId, int cell) {
        Map<Integer, ItemStack> cells = pouches.get(pouchId);
        if (cells == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = cells.get(cell);
        // Returns a copy so callers cannot change the backed-up stack.
        return stack == null ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    void put(UUID pouchId, int cell, ItemStack stack) {
        if (cell < 0 || cell >= 4500 || stack.isEmpty()) {
            return;
        }
        Map<Integer, ItemStack> cells = pouches.computeIfAbsent(pouchId, ignored -> new HashMap<>());
        ItemStack stored = stack.copyWithCount(1);
        ItemStack previous = cells.get(cell);
        // An identical stack already in the cell leaves both the map and the dirty flag untouched.
        if (previous == null || !ItemStack.matches(previous, stored)) {
            cells.put(cell, stored);
            setDirty();
        }
    }

    void remove(UUID pouchId, int cell) {
        Map<Integer, ItemStack> cells = pouches.get(pouchId);
        // Removing an unknown pouch or an empty cell is a no-op and does not mark the data dirty.
        if (cells == null || cells.remove(cell) == null) {
            return;
        }
        if (cells.isEmpty()) {
            pouches.remove(pouchId);
        }
        setDirty();
    }

    /**
     * Cells are written in index order, so the same contents always produce the same tag layout;
     * pouches left with no cells are not written.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag pouchEntries = new ListTag();
        pouches.forEach((pouchId, cells) -> {
            if (cells.isEmpty()) {
                return;
            }
            CompoundTag pouchEntry = new CompoundTag();
            pouchEntry.putUUID("Pouch", pouchId);

            ListTag cellEntries = new ListTag();
            cells.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        if (entry.getValue().isEmpty()) {
                            return;
                        }
                        CompoundTag cellEntry = new CompoundTag();
                        cellEntry.putInt("Cell", entry.getKey());
                        cellEntry.put("Stack", entry.getValue().save(registries));
                        cellEntries.add(cellEntry);
                    });
            if (!cellEntries.isEmpty()) {
                pouchEntry.put("Cells", cellEntries);
                pouchEntries.add(pouchEntry);
            }
        });
        tag.put("Pouches", pouchEntries);
        return tag;
    }
}
