/*
 * Breaks a tiered weapon into shard items and rebuilds it from them, keeping each shard's state in
 * one compound inside its custom data. split strips the tribulation entry from a copy of the
 * weapon, caps its restriction layers at 72 per shard, hands those layers out across the shards,
 * and stores the whole weapon in every shard. dropBroken spawns those shards at the holder.
 * canReforge and reforge require a complete set of distinct shards from one split plus 128 spirit
 * stones, then rebuild the weapon from the stored copy with the shard layers summed back.
 * validAdditives and inherit let up to seven shards pass their layers to some other result.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class WeaponShardSystem {
    public static final String TAG = "immortal_cultivation_mod.weapon_shard";
    public static final String REFORGE = "weapon_shard_reforge";

    private WeaponShardSystem() {}

    /**
     * Any item that is not a WeaponShardItem gets a fresh empty compound, and shards get a copied
     * one, so callers can read fields freely; absent keys read as zero, false or empty.
     */
    public static CompoundTag data(ItemStack stack) {
        return stack.getItem() instanceof WeaponShardItem
                ? stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getCompound(TAG) : new CompoundTag();
    }

    /**
     * Counts must each be 0..72 and sum to at most 72. There must be a source UUID, parts 1..7, an
     * index in [0, parts), a layer_capacity of exactly 72 and a stored weapon. The sum is a long
     * so that even several 72s cannot overflow before the check.
     */
    public static boolean populated(ItemStack stack) {
        var d = data(stack); long layers = 0; for (var type : WeaponRestrictionSystem.RestrictionType.values()) { int amount = d.getCompound("layers").getInt(type.id()); if (amount < 0 || amount > 72) return false; layers += amount; }
        return d.hasUUID("source") && d.getInt("parts") >= 1 && d.getInt("parts") <= 7
                && d.getInt("index") >= 0 && d.getInt("index") < d.getInt("parts") && d.getInt("layer_capacity") == 72 && layers <= 72 && d.contains("weapon");
    }

    public static List<ItemStack> split(ItemStack weapon, HolderLookup.Provider registries) {
        // The tier is both the shard count and the layer budget, so a rank 3 weapon yields three
        // shards holding up to 216 layers; a non-weapon or a tier of 0 or below gives an empty
        // list.
        int rank = WeaponRestrictionSystem.tier(weapon); if (!WeaponRestrictionSystem.isWeapon(weapon) || rank <= 0) return List.of();
        ItemStack original = weapon.copyWithCount(1);
        // The tribulation entry is dropped from the copy only, so it is neither stored in the
        // shards nor carried by a reforged weapon.
        var clean = original.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); clean.remove("immortal_cultivation_mod.weapon_tribulation");
        original.set(DataComponents.CUSTOM_DATA, CustomData.of(clean));
        var retained = new CompoundTag(); int totalCapacity = rank * 72;
        // Layers are kept in enum order until the rank * 72 budget runs out. With rank 2 (144), a
        // first type with 100 layers and a second with 80, the result keeps 100 and 44.
        for (var type : WeaponRestrictionSystem.RestrictionType.values()) { int keep = Math.min(totalCapacity, WeaponRestrictionSystem.mergedCount(weapon, type)); if (keep > 0) retained.putInt(type.id(), keep); totalCapacity -= keep; }
        // The capped counts are applied to the copy before it is serialized, so every shard embeds
        // the same post-cap weapon.
        WeaponRestrictionSystem.retainShardLayers(original, retained);
        // One random UUID is shared by every shard of this split; canReforge and validAdditives
        // tell sets apart by it.
        Tag saved = original.save(registries); UUID source = UUID.randomUUID(); List<ItemStack> result = new ArrayList<>();
        var remaining = retained.copy();
        for (int i = 0; i < rank; i++) {
            var p = new CompoundTag(); p.putUUID("source", source); p.putInt("index", i); p.putInt("parts", rank); p.putInt("tier", rank);
            p.putString("name", weapon.getItem().getDescriptionId()); p.putString("item", BuiltInRegistries.ITEM.getKey(weapon.getItem()).toString());
            p.putString("display_name", weapon.getHoverName().getString()); p.putDouble("attack", QiInfusedWeapon.baseAttackDamage(original));
            // Each shard gets its own copy of the saved weapon tag, and canReforge later requires
            // these tags to be equal.
            p.putInt("max_durability", original.getMaxDamage()); p.putBoolean("custom_name", weapon.has(DataComponents.CUSTOM_NAME)); p.put("weapon", saved.copy());
            var layers = new CompoundTag(); int capacity = 72;
            // Greedy fill of up to 72 per shard from what remains. With retained {A:100, B:44} and
            // two shards, shard 0 takes A:72 and shard 1 takes A:28 and B:44. Since the total was
            // capped at rank * 72, nothing is left over.
            for (var type : WeaponRestrictionSystem.RestrictionType.values()) { int count = Math.min(capacity, Math.max(0, remaining.getInt(type.id()))); if (count > 0) { layers.putInt(type.id(), count); remaining.putInt(type.id(), remaining.getInt(type.id()) - count); capacity -= count; } }
            p.put("layers", layers); p.putInt("layer_capacity", 72); var root = new CompoundTag(); root.put(TAG, p);
            var shard = new ItemStack(ModItems.WEAPON_SHARD.get()); shard.set(DataComponents.CUSTOM_DATA, CustomData.of(root)); result.add(shard);
        }
        return result;
    }

    public static void dropBroken(ItemStack original, ServerLevel level, LivingEntity holder) {
        // With no holder there is no drop position, so the weapon is not split and nothing spawns.
        if (holder == null) return;
        for (var shard : split(original, level.registryAccess())) {
            var drop = new ItemEntity(level, holder.getX(), holder.getY() + 0.5, holder.getZ(), shard);
            drop.setDefaultPickUpDelay(); level.addFreshEntity(drop);
        }
    }

    /**
     * Empty slots are skipped and spirit stones count by stack size. Every other stack must be a
     * single valid shard whose source, parts and stored weapon match the first shard, with no
     * repeated index. Indexes lie in [0, parts), so a set size equal to parts means every index is
     * present.
     */
    public static boolean canReforge(List<ItemStack> inputs) {
        CompoundTag first = null; HashSet<Integer> indexes = new HashSet<>(); int stones = 0;
        for (var stack : inputs) {
            if (stack.isEmpty()) continue;
            if (ForgingSystem.isRecipeSpiritStone(stack)) { stones += stack.getCount(); continue; }
            if (!populated(stack) || stack.getCount() != 1) return false;
            var d = data(stack); if (first == null) first = d;
            if (!first.getUUID("source").equals(d.getUUID("source")) || first.getInt("parts") != d.getInt("parts")
                    || !first.get("weapon").equals(d.get("weapon")) || !indexes.add(d.getInt("index"))) return false;
        }
        return first != null && indexes.size() == first.getInt("parts") && stones >= 128;
    }

    public static ItemStack reforge(List<ItemStack> inputs, HolderLookup.Provider registries) {
        if (!canReforge(inputs)) return ItemStack.EMPTY;
        // canReforge only passes after seeing a populated shard, so orElseThrow does not trigger
        // here.
        var shard = inputs.stream().filter(WeaponShardSystem::populated).findFirst().orElseThrow();
        // A stored tag that fails to parse becomes an empty stack and then goes through the
        // isWeapon check below.
        var restored = ItemStack.parse(registries, data(shard).getCompound("weapon")).orElse(ItemStack.EMPTY);
        if (!WeaponRestrictionSystem.isWeapon(restored)) return ItemStack.EMPTY;
        var retained = new CompoundTag();
        // Each shard's layer counts are added together, undoing the split's distribution.
        for (var input : inputs) if (populated(input)) {
            var portion = data(input).getCompound("layers");
            for (var type : WeaponRestrictionSystem.RestrictionType.values()) {
                int amount = portion.getInt(type.id()); if (amount > 0) retained.putInt(type.id(), retained.getInt(type.id()) + amount);
            }
        }
        // The rebuilt weapon is a single item with its damage reset to 0.
        WeaponRestrictionSystem.retainShardLayers(restored, retained); restored.setCount(1); restored.setDamageValue(0); return restored;
    }

    /**
     * Non-shard items are ignored and an input with no shards passes. Unlike canReforge, shards
     * from different splits may mix; only an exact repeat of source plus index, an invalid or
     * stacked shard, or more than seven shards fails.
     */
    public static boolean validAdditives(List<ItemStack> inputs) {
        HashSet<String> seen = new HashSet<>(); int count = 0;
        for (var stack : inputs) {
            if (!(stack.getItem() instanceof WeaponShardItem)) continue;
            if (!populated(stack) || stack.getCount() != 1) return false;
            var d = data(stack); if (!seen.add(d.getUUID("source") + ":" + d.getInt("index"))) return false;
            if (++count > 7) return false;
        }
        return true;
    }

    /**
     * This does nothing when the result is empty or the additives are invalid. Otherwise it sums
     * the clamped layer counts of every valid shard per type and passes them with the shard count.
     */
    public static void inherit(ItemStack result, List<ItemStack> inputs) {
        if (result.isEmpty() || !validAdditives(inputs)) return;
        int pieces = 0; CompoundTag layers = new CompoundTag();
        for (var shard : inputs) if (populated(shard)) {
            pieces++;
            var portion = data(shard).getCompound("layers");
            for (var type : WeaponRestrictionSystem.RestrictionType.values())
                layers.putInt(type.id(), layers.getInt(type.id()) + Math.clamp(portion.getInt(type.id()), 0, 72));
        }
        if (pieces > 0) WeaponRestrictionSystem.inheritCompletedLayers(result, pieces, layers);
    }
}
