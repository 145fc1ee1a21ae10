/*
 * Persists active weapon tribulation trials in the overworld's saved data, keyed by trial UUID in
 * insertion order. Each Trial writes its fields to a compound, and loading clamps them back into
 * fixed ranges, so out-of-range saved values are corrected rather than rejected. get loads or
 * creates the single stored instance through the factory under one fixed name.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class WeaponTribulationData extends SavedData {
    private static final SavedData.Factory<WeaponTribulationData> FACTORY = new SavedData.Factory<>(WeaponTribulationData::new, WeaponTribulationData::load);
    public final Map<UUID, Trial> trials = new LinkedHashMap<>();
    public static final class Trial {
        public UUID id, owner, entity; public ResourceLocation dimension; public Vec3 position; public int originalTier, age, hits, strikes, duration;
        public int missingTicks; public double power; public float damage; public boolean groundOnly, ownerDied;
        public Trial(UUID id, UUID owner, ResourceLocation dimension, Vec3 position) { this.id = id; this.owner = owner; this.dimension = dimension; this.position = position; }
        CompoundTag save() {
            var t = new CompoundTag(); t.putUUID("id", id); t.putUUID("owner", owner); if (entity != null) t.putUUID("entity", entity);
            t.putString("dimension", dimension.toString()); t.putDouble("x", position.x); t.putDouble("y", position.y); t.putDouble("z", position.z);
            t.putInt("tier", originalTier); t.putInt("age", age); t.putInt("hits", hits); t.putInt("strikes", strikes); t.putInt("duration", duration);
            t.putDouble("power", power); t.putFloat("damage", damage); t.putBoolean("groundOnly", groundOnly); t.putBoolean("ownerDied", ownerDied);
            // Version 2 marks the stored damage as authoritative; load recomputes damage for any
            // entry without it.
            t.putInt("damage_version", 2);
            return t;
        }
        static Trial load(CompoundTag t) {
            var trial = new Trial(t.getUUID("id"), t.getUUID("owner"), ResourceLocation.parse(t.getString("dimension")),
                    new Vec3(t.getDouble("x"), t.getDouble("y"), t.getDouble("z")));
            if (t.hasUUID("entity")) trial.entity = t.getUUID("entity");
            // Loaded ranges are tier 0..6, age at least 0, strikes 6..16, hits at most strikes and
            // duration 200..2400; a missing strikes value of 0 becomes 6, and hits is clamped
            // after strikes so it uses the corrected bound.
            trial.originalTier = Math.clamp(t.getInt("tier"), 0, 6);
            trial.age = Math.max(0, t.getInt("age")); trial.strikes = Math.clamp(t.getInt("strikes"), 6, 16);
            trial.hits = Math.clamp(t.getInt("hits"), 0, trial.strikes); trial.duration = Math.clamp(t.getInt("duration"), 200, 2400);
            trial.power = t.getDouble("power");
            // A version 2 damage that is finite and positive is clamped to 4..128000, while 0, NaN
            // or infinity falls back to strikeDamage.
            float savedDamage = t.getFloat("damage");
            // Older saves without a usable stored damage recompute it from power and tier
            trial.damage = t.getInt("damage_version") >= 2 && Float.isFinite(savedDamage) && savedDamage > 0 ? Math.clamp(savedDamage, 4.0F, 128000.0F) : WeaponTribulation.strikeDamage(trial.power, trial.originalTier); trial.groundOnly = t.getBoolean("groundOnly");
            trial.ownerDied = t.getBoolean("ownerDied"); return trial;
        }
    }
    public static WeaponTribulationData get(MinecraftServer server) {
        // Every trial is stored with the overworld regardless of its own dimension field.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "immortal_weapon_tribulations");
    }
    public static WeaponTribulationData load(CompoundTag tag, HolderLookup.Provider registries) {
        var data = new WeaponTribulationData();
        // Type 10 is the compound tag id, so only compound entries are read.
        for (var entry : tag.getList("trials", 10)) { var trial = Trial.load((CompoundTag) entry); data.trials.put(trial.id, trial); }
        return data;
    }
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var list = new ListTag(); trials.values().forEach(trial -> list.add(trial.save())); tag.put("trials", list); return tag;
    }
}
