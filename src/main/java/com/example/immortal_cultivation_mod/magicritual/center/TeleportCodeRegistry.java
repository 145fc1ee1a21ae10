/*
 * Persists a world-wide table from teleport codes to the teleport centers that own them, stored as
 * saved data on the overworld so every dimension shares one table. A center's code is derived from
 * its UUID, so register and unregister need no separate code allocation. normalize turns typed
 * input into the canonical TP- form before any lookup. resolve checks that the center at the
 * stored position still exists, is a teleport center and carries the same id; it removes the entry
 * when it does not and re-registers it when it does. Changes call setDirty so that save writes the
 * table at the next world save.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class TeleportCodeRegistry extends SavedData {
    private static final String DATA_NAME = "immortal_cultivation_teleport_codes";
    /**
     * The factory builds an empty registry when no data exists and uses load otherwise.
     */
    private static final Factory<TeleportCodeRegistry> FACTORY = new Factory<>(TeleportCodeRegistry::new, TeleportCodeRegistry::load);
    private static final String PREFIX = "TP-";
    private static final int HEX_LENGTH = 32;
    /**
     * Keys are canonical codes as produced by codeFor or normalize, so a lookup with any other
     * form misses.
     */
    private final Map<String, TargetRef> targets = new HashMap<>();

    /**
     * Always reads from the overworld's data storage, whichever dimension the caller is in, and
     * creates the instance on first use.
     */
    private static TeleportCodeRegistry get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    private static TeleportCodeRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
        TeleportCodeRegistry registry = new TeleportCodeRegistry();
        ListTag entries = tag.getList("Entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entryTag = entries.getCompound(i);
            String code = normalize(entryTag.getString("Code"));
            ResourceLocation dimension = ResourceLocation.tryParse(entryTag.getString("Dimension"));
            // Entries with a non-canonical code, an unparsable dimension, or a missing position or
            // center id are skipped; a missing label loads as an empty string.
            if (!isValid(code) || dimension == null || !entryTag.contains("Pos", Tag.TAG_LONG) || !entryTag.hasUUID("CenterId")) {
                continue;
            }
            registry.targets.put(code, new TargetRef(dimension, BlockPos.of(entryTag.getLong("Pos")), entryTag.getUUID("CenterId"), entryTag.getString("Label")));
        }
        return registry;
    }

    public static String codeFor(UUID centerId) {
        String hex = centerId.toString().replace("-", "").toUpperCase(Locale.ROOT);
        // Groups the 32 hex digits as 8-8-8-8 after the prefix; for example
        // 123e4567-e89b-12d3-a456-426614174000 becomes TP-123E4567-E89B12D3-A4564266-14174000, 38
        // characters in all.
        return PREFIX + hex.substring(0, 8) + "-" + hex.substring(8, 16) + "-" + hex.substring(16, 24) + "-" + hex.substring(24, 32);
    }

    /**
     * Returns the canonical code, or an empty string for null or unusable input.
     */
    public static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        // Case and all spaces are ignored.
        String trimmed = raw.trim().toUpperCase(Locale.ROOT).replace(" ", "");
        // Input may be a plain UUID, a TP- code with or without dashes, or 32 bare hex digits.
        // Dashes are removed only in the first two cases, so 8-8-8-8 groups without the prefix are
        // rejected.
        if (trimmed.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}")) {
            trimmed = trimmed.replace("-", "");
        } else if (trimmed.startsWith(PREFIX)) {
            trimmed = trimmed.substring(PREFIX.length()).replace("-", "");
        }
        // After stripping, exactly 32 hex digits must remain;
        // "tp-123e4567-e89b12d3-a4564266-14174000" passes and comes back upper-cased.
        if (!trimmed.matches("[0-9A-F]{" + HEX_LENGTH + "}")) {
            return "";
        }
        return PREFIX + trimmed.substring(0, 8) + "-" + trimmed.substring(8, 16) + "-" + trimmed.substring(16, 24) + "-" + trimmed.substring(24, 32);
    }

    /**
     * True only for text already in canonical form, because it has to pass through normalize
     * unchanged.
     */
    public static boolean isValid(String raw) {
        return raw != null && !raw.isEmpty() && raw.equals(normalize(raw));
    }

    /**
     * Only server-side teleport centers are recorded; the label is the block entity's display name
     * at the time of the call.
     */
    public static void register(MagicCenterBlockEntity blockEntity) {
        if (!(blockEntity.getLevel() instanceof ServerLevel serverLevel) || !MagicCenterTypeRegistry.TELEPORT.equals(blockEntity.getCenterTypeId())) {
            return;
        }
        String code = codeFor(blockEntity.getCenterId());
        TargetRef next = new TargetRef(serverLevel.dimension().location(), blockEntity.getBlockPos().immutable(), blockEntity.getCenterId(), blockEntity.getDisplayName().getString());
        TeleportCodeRegistry registry = get(serverLevel.getServer());
        TargetRef current = registry.targets.put(code, next);
        // Record equality compares dimension, position, id and label, so the data is marked dirty
        // only when one of them changed.
        if (!next.equals(current)) {
            registry.setDirty();
        }
    }

    /**
     * Unlike register, this does not check the center type.
     */
    public static void unregister(MagicCenterBlockEntity blockEntity) {
        if (!(blockEntity.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        String code = codeFor(blockEntity.getCenterId());
        TeleportCodeRegistry registry = get(serverLevel.getServer());
        TargetRef current = registry.targets.get(code);
        // The entry is removed only if it still points at this center's id, dimension and
        // position, so a block entity with a matching id at another location leaves the stored
        // entry alone.
        if (current == null
                || !current.centerId().equals(blockEntity.getCenterId())
                || !current.dimension().equals(serverLevel.dimension().location())
                || !current.pos().equals(blockEntity.getBlockPos())) {
            return;
        }
        registry.targets.remove(code);
        registry.setDirty();
    }

    @Nullable
    public static TargetRef lookup(MinecraftServer server, String raw) {
        String code = normalize(raw);
        if (code.isEmpty()) {
            return null;
        }
        return get(server).targets.get(code);
    }

    @Nullable
    public static ResolvedTarget resolve(MinecraftServer server, String raw) {
        String code = normalize(raw);
        if (code.isEmpty()) {
            return null;
        }
        TeleportCodeRegistry registry = get(server);
        TargetRef ref = registry.targets.get(code);
        if (ref == null) {
            return null;
        }
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ref.dimension()));
        if (level == null) {
            return null;
        }
        // Loads the chunk at the target first so that its block entity can be read.
        level.getChunkAt(ref.pos());
        BlockEntity blockEntity = level.getBlockEntity(ref.pos());
        // The entry is stale if the block is not a center, is no longer a teleport center, has a
        // different id, or its id no longer yields this code.
        if (!(blockEntity instanceof MagicCenterBlockEntity center)
                || !MagicCenterTypeRegistry.TELEPORT.equals(center.getCenterTypeId())
                || !ref.centerId().equals(center.getCenterId())
                || !code.equals(codeFor(center.getCenterId()))) {
            // The data is marked dirty only when the value removed is the reference checked above.
            if (ref.equals(registry.targets.remove(code))) {
                registry.setDirty();
            }
            return null;
        }
        // Re-registering refreshes the stored label and position, and marks the data dirty only if
        // they changed.
        register(center);
        return new ResolvedTarget(level, center);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag entries = new ListTag();
        targets.forEach((code, ref) -> {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putString("Code", code);
            entryTag.putString("Dimension", ref.dimension().toString());
            entryTag.putLong("Pos", ref.pos().asLong());
            entryTag.putUUID("CenterId", ref.centerId());
            entryTag.putString("Label", ref.label());
            entries.add(entryTag);
        });
        tag.put("Entries", entries);
        return tag;
    }

    /**
     * Where a teleport center lives and which center it is, plus its display label.
     */
    public record TargetRef(ResourceLocation dimension, BlockPos pos, UUID centerId, String label) {}

    public record ResolvedTarget(ServerLevel level, MagicCenterBlockEntity center) {}
}
