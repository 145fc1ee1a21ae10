/*
 * Stores restriction layers on an item's custom data and turns them into damage, qi, flight,
 * durability and armor effects. Layers go into a live pool of up to 72 per tier, and evolve moves
 * the live counts into a merged pool while raising the tier, so most effects read the sum of both
 * pools through effectiveCount. Each mutator copies the custom-data tag, edits the restriction
 * compound, writes it back with stack.set, and then calls applyDurability so the max-damage
 * component follows the sturdy count. Sharpness is handled apart: live sharpness scales hits in
 * adjustWeaponDamage, while merged sharpness is baked into an attack-damage attribute modifier and
 * shrunk in proportion when merged layers are drained.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.BestiaryBeastKind;
import com.example.immortal_cultivation_mod.entity.CultivationBeastFirePatchEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBeastProjectileEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class WeaponRestrictionSystem {
    /**
     * Key of the compound inside the stack's custom data that holds tier, tier_progress,
     * base_max_damage, the live per-type counts and the merged sub-compound.
     */
    public static final String TAG_RESTRICTIONS = "immortal_cultivation_mod.weapon_restrictions";
    /**
     * Live layers a single tier can hold; tier_progress counts up to this value, and evolve needs
     * it to be full.
     */
    public static final int MAX_LAYERS_PER_TIER = 72;
    /**
     * Tier values are clamped to 0..7, so totalLayers tops out at 7 * 72 + 72 = 576.
     */
    public static final int MAX_TIER = 7;
    private static final String TAG_MERGED = "merged";
    /**
     * Id of the single attack-damage modifier that carries the baked bonus from merged sharpness;
     * bake and drain code find it by this id.
     */
    private static final ResourceLocation MERGED_DAMAGE_ID =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "merged_restriction_damage");

    /**
     * Callers index addition arrays by ordinal, so the declaration order is part of that contract,
     * while the id string is the NBT key under which counts are stored.
     */
    public enum RestrictionType {
        SHARPNESS("sharpness"),
        SPIRIT_GATHERING("spirit_gathering"),
        SPIRIT_DEVOURING("spirit_devouring"),
        SWIFT_FLIGHT("swift_flight"),
        STURDY("sturdy"),
        QI_STORAGE("qi_storage"),
        ARMOR_BREAKING("armor_breaking"),
        PROTECTION("protection"),
        FIRE_PROTECTION("fire_protection"),
        BLAST_PROTECTION("blast_protection"),
        PROJECTILE_PROTECTION("projectile_protection"),
        FEATHER_FALLING("feather_falling");

        private final String id;

        RestrictionType(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    private WeaponRestrictionSystem() {
    }

    public static boolean isArmor(ItemStack stack) {
        // An empty stack is never armor; the armor-enchantable tag lets tagged items count without
        // being ArmorItem subclasses.
        return !stack.isEmpty() && (stack.getItem() instanceof ArmorItem
                || stack.getItem() instanceof CultivationGarmentItem
                || stack.is(ItemTags.ARMOR_ENCHANTABLE));
    }

    public static boolean isWeapon(ItemStack stack) {
        // Armor is checked first, so an item that matches both categories counts as armor only and
        // cannot take weapon-only types.
        return !stack.isEmpty()
                && !isArmor(stack)
                && (stack.is(ModItems.SHIHUNFAN.get())
                || QiInfusedWeapon.isWeapon(stack)
                || stack.getItem() instanceof ProjectileWeaponItem
                || stack.getItem() instanceof TridentItem
                || stack.is(ItemTags.WEAPON_ENCHANTABLE));
    }

    public static boolean isEquipment(ItemStack stack) {
        return isArmor(stack) || isWeapon(stack);
    }

    public static boolean canApply(ItemStack stack, RestrictionType type) {
        // Cases: SPIRIT_GATHERING fits any equipment, SWIFT_FLIGHT and QI_STORAGE need a
        // QiInfusedWeapon, STURDY needs durability, the five protection types need armor, and
        // SHARPNESS, SPIRIT_DEVOURING and ARMOR_BREAKING fall to the weapon-only default.
        if (!isEquipment(stack)) return false;
        return switch (type) {
            case SPIRIT_GATHERING -> true;
            case SWIFT_FLIGHT, QI_STORAGE -> isWeapon(stack) && QiInfusedWeapon.isWeapon(stack);
            case STURDY -> stack.isDamageableItem();
            case PROTECTION, FIRE_PROTECTION, BLAST_PROTECTION, PROJECTILE_PROTECTION, FEATHER_FALLING ->
                    isArmor(stack);
            default -> isWeapon(stack);
        };
    }

    public static List<RestrictionType> availableTypes(ItemStack stack) {
        return Arrays.stream(RestrictionType.values()).filter(type -> canApply(stack, type)).toList();
    }

    public static boolean validAdditions(ItemStack stack, int[] additions) {
        // Rejects items under WeaponTribulation, non-equipment, and arrays that are null or not
        // one entry per restriction type.
        if (WeaponTribulation.active(stack) || !isEquipment(stack) || additions == null
                || additions.length != RestrictionType.values().length) {
            return false;
        }

        // Summed as a long so large entries cannot wrap around before the capacity check.
        long total = 0;
        for (RestrictionType type : RestrictionType.values()) {
            int value = additions[type.ordinal()];
            // Any negative entry, or a positive entry for a type this item cannot take, rejects
            // the whole array.
            if (value < 0 || (value > 0 && !canApply(stack, type))) {
                return false;
            }
            total += value;
        }

        // An all-zero array is refused; with tier_progress at 50 the capacity is 22, so a total of
        // 22 passes and 23 fails.
        return total > 0 && total <= remainingCapacity(stack);
    }

    public static boolean hasRestrictions(ItemStack stack) {
        return !restrictionData(stack).isEmpty();
    }

    public static int tier(ItemStack stack) {
        // Missing data reads as tier 0, and stored values are clamped into 0..7.
        return Math.max(0, Math.min(MAX_TIER, restrictionData(stack).getInt("tier")));
    }

    public static void setTier(ItemStack stack, int tier) {
        // Resets tier_progress to 0 but leaves live per-type counts in place.
        if (!isEquipment(stack) || WeaponTribulation.active(stack)) return;

        CompoundTag root = rootTag(stack);
        CompoundTag data = root.getCompound(TAG_RESTRICTIONS);
        data.putInt("tier", Math.max(0, Math.min(MAX_TIER, tier)));
        data.putInt("tier_progress", 0);
        root.put(TAG_RESTRICTIONS, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    public static int tierProgress(ItemStack stack) {
        return Math.max(0, Math.min(MAX_LAYERS_PER_TIER, restrictionData(stack).getInt("tier_progress")));
    }

    public static int remainingCapacity(ItemStack stack) {
        // Example: progress 50 leaves 72 - 50 = 22 layers before the tier is full.
        return MAX_LAYERS_PER_TIER - tierProgress(stack);
    }

    public static int totalLayers(ItemStack stack) {
        // Example: tier 2 with progress 30 gives 2 * 72 + 30 = 174 layers.
        return tier(stack) * MAX_LAYERS_PER_TIER + tierProgress(stack);
    }

    public static int count(ItemStack stack, RestrictionType type) {
        return Math.max(0, restrictionData(stack).getInt(type.id()));
    }

    public static int mergedCount(ItemStack stack, RestrictionType type) {
        // Reads the merged pool filled by evolve and inheritance; live counts live directly in the
        // restriction compound.
        return Math.max(0, restrictionData(stack).getCompound(TAG_MERGED).getInt(type.id()));
    }

    public static int effectiveCount(ItemStack stack, RestrictionType type) {
        return count(stack, type) + mergedCount(stack, type);
    }

    public static boolean addRestrictions(ItemStack stack, int[] additions) {
        // validAdditions has already bounded the total to the remaining capacity, so the int sum
        // below cannot exceed 72.
        if (!validAdditions(stack, additions)) return false;

        int total = Arrays.stream(additions).sum();
        CompoundTag root = rootTag(stack);
        CompoundTag data = root.getCompound(TAG_RESTRICTIONS);
        // Records the undamaged maximum once, before the first sturdy layer, so applyDurability
        // always scales from the original value and never from an already boosted one.
        if (data.getInt("base_max_damage") <= 0 && additions[RestrictionType.STURDY.ordinal()] > 0 && stack.isDamageableItem()) {
            data.putInt("base_max_damage", stack.getMaxDamage());
        }

        for (RestrictionType type : RestrictionType.values()) {
            int addition = additions[type.ordinal()];
            if (addition > 0) {
                data.putInt(type.id(), data.getInt(type.id()) + addition);
            }
        }
        // Progress is read from the stack's stored data, which this call has not changed yet, so
        // it is the value before these additions.
        data.putInt("tier_progress", tierProgress(stack) + total);
        root.put(TAG_RESTRICTIONS, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        applyDurability(stack);
        return true;
    }

    public static boolean evolve(ItemStack stack) {
        // Evolving needs a full tier (progress 72) and a tier below 7.
        if (WeaponTribulation.active(stack) || !isEquipment(stack)
                || tierProgress(stack) < MAX_LAYERS_PER_TIER || tier(stack) >= MAX_TIER) {
            return false;
        }

        CompoundTag root = rootTag(stack);
        CompoundTag data = root.getCompound(TAG_RESTRICTIONS);

        // Live sharpness only scales damage while unmerged, so bake it into the
        // attack damage modifier before its layers are merged.
        int currentSharpness = Math.max(0, data.getInt(RestrictionType.SHARPNESS.id()));
        if (currentSharpness > 0) {
            bakeSharpnessIntoBaseDamage(stack, currentSharpness);
        }

        CompoundTag merged = data.getCompound(TAG_MERGED);
        // Every live count is added to the merged pool and then removed, so after this loop the
        // item has no live layers.
        for (RestrictionType type : RestrictionType.values()) {
            int current = Math.max(0, data.getInt(type.id()));
            if (current > 0) {
                merged.putInt(type.id(), merged.getInt(type.id()) + current);
            }
            data.remove(type.id());
        }
        data.put(TAG_MERGED, merged);
        // Reads the tier from the stack itself, which still holds the old value, so the tier rises
        // by exactly one.
        data.putInt("tier", tier(stack) + 1);
        data.putInt("tier_progress", 0);
        root.put(TAG_RESTRICTIONS, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        applyDurability(stack);
        return true;
    }

    public static void debugSetTier(ItemStack stack, int value) {
        // Only weapons are accepted, unlike the equipment checks used elsewhere.
        if (!isWeapon(stack) || WeaponTribulation.active(stack)) return;
        value = Math.clamp(value, 0, MAX_TIER);
        // Raising the tier while progress is full first evolves, so the live layers get merged and
        // sharpness baked; the tier is then overwritten. Example: tier 2 with progress 72 and
        // value 5 evolves to tier 3, then stores 5.
        if (value > tier(stack) && tierProgress(stack) == MAX_LAYERS_PER_TIER) {
            evolve(stack);
        }
        CompoundTag root = rootTag(stack);
        CompoundTag data = root.getCompound(TAG_RESTRICTIONS);
        data.putInt("tier", value);
        root.put(TAG_RESTRICTIONS, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    public static void debugAdjustLayers(ItemStack stack, RestrictionType type, int delta) {
        if (!isWeapon(stack) || WeaponTribulation.active(stack) || !canApply(stack, type)) return;
        // Delta is clamped to plus or minus 72, so callers needing larger removals must loop, as
        // retainShardLayers does.
        delta = Math.clamp(delta, -MAX_LAYERS_PER_TIER, MAX_LAYERS_PER_TIER);
        CompoundTag root = rootTag(stack);
        CompoundTag data = root.getCompound(TAG_RESTRICTIONS);
        int current = count(stack, type);
        // A positive delta is capped by the remaining tier capacity; a negative one removes at
        // most the live count. Example: delta -10 with 4 live layers gives change -4.
        int change = delta > 0 ? Math.min(delta, remainingCapacity(stack)) : -Math.min(-delta, current);
        data.putInt(type.id(), current + change);
        data.putInt("tier_progress", Math.clamp(tierProgress(stack) + change, 0, MAX_LAYERS_PER_TIER));

        // Continuing the example, remainder is 10 + (-4) = 6, so six merged layers are drained; a
        // positive delta never drains.
        int remainder = delta < 0 ? (-delta) + change : 0; // uncovered negative overflow -> drain merged
        if (remainder > 0) {
            CompoundTag merged = data.getCompound(TAG_MERGED);
            int old = mergedCount(stack, type);
            int updated = Math.max(0, old - remainder);
            merged.putInt(type.id(), updated);
            data.put(TAG_MERGED, merged);

            // Only sharpness has merged layers baked into an attribute, so only it needs the
            // modifier shrunk, and only when there were merged layers to begin with.
            if (type == RestrictionType.SHARPNESS && old > 0) {
                ItemAttributeModifiers modifiers = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
                ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
                for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
                    if (entry.modifier().id().equals(MERGED_DAMAGE_ID)) {
                        if (updated > 0) {
                            // scale the baked bonus by the share of merged layers that remains
                            builder.add(
                                    entry.attribute(),
                                    new AttributeModifier(MERGED_DAMAGE_ID,
                                            entry.modifier().amount() * updated / old,
                                            entry.modifier().operation()),
                                    entry.slot());
                        }
                    } else {
                        // Every other modifier is copied unchanged, since the builder replaces the
                        // whole component.
                        builder.add(entry.attribute(), entry.modifier(), entry.slot());
                    }
                }
                stack.set(DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
            }
        }

        root.put(TAG_RESTRICTIONS, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        applyDurability(stack);
    }

    /**
     * Drops all live layers and replaces the merged layers with the retained ones,
     * shrinking any baked sharpness damage for merged layers that are dropped.
     */
    public static void retainShardLayers(ItemStack stack, CompoundTag retained) {
        // Clear live layers first so the removals below only drain merged layers.
        CompoundTag root = rootTag(stack);
        CompoundTag data = root.getCompound(TAG_RESTRICTIONS);
        for (RestrictionType type : RestrictionType.values()) data.remove(type.id());
        data.putInt("tier_progress", 0);
        root.put(TAG_RESTRICTIONS, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        // Compares each merged count with the retained count and drains the difference through
        // debugAdjustLayers, which is what shrinks the baked sharpness bonus.
        for (RestrictionType type : RestrictionType.values()) {
            int old = mergedCount(stack, type);
            int keep = Math.max(0, retained.getInt(type.id()));
            // Removal goes in steps of at most 72 because debugAdjustLayers clamps its delta.
            // Example: old 150 and keep 10 removes 72, then 68.
            for (int remove = old - keep; remove > 0; remove -= MAX_LAYERS_PER_TIER) {
                debugAdjustLayers(stack, type, -Math.min(MAX_LAYERS_PER_TIER, remove));
            }
        }

        // Store the retained layers as the merged layers.
        root = rootTag(stack);
        data = root.getCompound(TAG_RESTRICTIONS);
        for (RestrictionType type : RestrictionType.values()) data.remove(type.id());
        data.putInt("tier_progress", 0);
        // The retained sharpness is taken as already covered by the baked modifier, so any pending
        // inherited bake is dropped.
        data.remove("inherited_sharpness_unbaked");
        // Replaces the merged pool outright with a copy, so types absent from retained end with no
        // merged layers.
        data.put(TAG_MERGED, retained.copy());
        root.put(TAG_RESTRICTIONS, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        applyDurability(stack);
    }

    /** Randomly removes one live restriction layer. */
    public static boolean removeOneRestrictionLayer(ItemStack stack, RandomSource random) {
        // totalLayers counts tiers as well, so an item with merged layers only passes here and is
        // then stopped by the empty check below.
        if (!isEquipment(stack) || totalLayers(stack) <= 0) return false;

        CompoundTag root = rootTag(stack);
        CompoundTag data = root.getCompound(TAG_RESTRICTIONS);
        List<RestrictionType> present = new ArrayList<>();
        for (RestrictionType type : RestrictionType.values()) {
            if (data.getInt(type.id()) > 0) present.add(type);
        }
        if (present.isEmpty()) return false;

        // Each type that has live layers is equally likely, whatever its count.
        RestrictionType removed = present.get(random.nextInt(present.size()));
        data.putInt(removed.id(), Math.max(0, data.getInt(removed.id()) - 1));

        int progress = tierProgress(stack);
        int tier = tier(stack);
        // Progress normally drops by one; at zero progress with a tier above 0, the tier steps
        // back and progress becomes 71.
        if (progress > 0) {
            data.putInt("tier_progress", progress - 1);
        } else if (tier > 0) {
            data.putInt("tier", tier - 1);
            data.putInt("tier_progress", MAX_LAYERS_PER_TIER - 1);
        }

        root.put(TAG_RESTRICTIONS, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        applyDurability(stack);
        return true;
    }

    public static float adjustWeaponDamage(ItemStack stack, LivingEntity target, float damage) {
        // Only live sharpness scales here; merged sharpness already sits in the attack-damage
        // modifier, so reading it too would count it twice. Example: 30 layers multiply damage by
        // 1.3.
        int sharpness = count(stack, RestrictionType.SHARPNESS);
        if (sharpness > 0) {
            damage *= 1.0F + sharpness / 100.0F;
        }

        // Armor breaking uses both pools and only applies when the target wears something in a
        // vanilla armor slot.
        int armorBreaking = effectiveCount(stack, RestrictionType.ARMOR_BREAKING);
        if (armorBreaking > 0 && hasArmor(target)) {
            damage *= 1.0F + armorBreaking / 100.0F;
        }
        return damage;
    }

    public static int heldQiRegenBonusPercent(Player player) {
        // Sums both held items and all worn armor, including curios, as a percent bonus.
        return effectiveCount(player.getMainHandItem(), RestrictionType.SPIRIT_GATHERING)
                + effectiveCount(player.getOffhandItem(), RestrictionType.SPIRIT_GATHERING)
                + wornLayers(player, RestrictionType.SPIRIT_GATHERING);
    }

    public static List<ItemStack> wornArmor(LivingEntity entity) {
        List<ItemStack> result = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!slot.isArmor()) continue;
            ItemStack stack = entity.getItemBySlot(slot);
            if (isArmor(stack)) result.add(stack);
        }
        // Curios slots are scanned too, so armor-type items worn there add to protection and
        // spirit gathering.
        CuriosApi.getCuriosInventory(entity).ifPresent(handler -> {
            for (ICurioStacksHandler stacks : handler.getCurios().values()) {
                var dynamic = stacks.getStacks();
                for (int slot = 0; slot < dynamic.getSlots(); slot++) {
                    ItemStack stack = dynamic.getStackInSlot(slot);
                    if (isArmor(stack)) result.add(stack);
                }
            }
        });
        return result;
    }

    public static int wornLayers(LivingEntity entity, RestrictionType type) {
        return wornArmor(entity).stream().mapToInt(stack -> effectiveCount(stack, type)).sum();
    }

    public static float armorDamageMultiplier(LivingEntity entity, DamageSource source) {
        // Damage that bypasses invulnerability or enchantments is never reduced.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.is(DamageTypeTags.BYPASSES_ENCHANTMENTS)) {
            return 1.0F;
        }

        Entity direct = source.getDirectEntity();
        boolean beastProjectile = direct instanceof CultivationBeastProjectileEntity;
        // && binds tighter than ||, so this is true for a fire patch, for a fire-feather
        // projectile, or for an ember feather fire owl dealing indirect magic damage.
        boolean beastFire = direct instanceof CultivationBeastFirePatchEntity
                || direct instanceof CultivationBeastProjectileEntity projectile
                && projectile.projectileKind() == CultivationBeastProjectileEntity.Kind.FIRE_FEATHER
                || direct instanceof CultivationBestiaryBeastEntity beast
                && (beast.kind() == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL
                && source.is(DamageTypes.INDIRECT_MAGIC));

        float reduction = 0.0F;
        for (ItemStack stack : wornArmor(entity)) {
            // Protection reduces every other damage type by 0.25% per layer; the typed protections
            // add 0.5% per layer for their matching source.
            reduction += effectiveCount(stack, RestrictionType.PROTECTION) * 0.0025F;
            if (source.is(DamageTypeTags.IS_FIRE) || beastFire) {
                reduction += effectiveCount(stack, RestrictionType.FIRE_PROTECTION) * 0.005F;
            }
            if (source.is(DamageTypeTags.IS_EXPLOSION)) {
                reduction += effectiveCount(stack, RestrictionType.BLAST_PROTECTION) * 0.005F;
            }
            if (source.is(DamageTypeTags.IS_PROJECTILE) || beastProjectile) {
                reduction += effectiveCount(stack, RestrictionType.PROJECTILE_PROTECTION) * 0.005F;
            }
            if (source.is(DamageTypeTags.IS_FALL)) {
                reduction += effectiveCount(stack, RestrictionType.FEATHER_FALLING) * 0.005F;
            }
        }
        // Capped at 80%, so the multiplier never drops below 0.2. Example: four pieces with 20
        // protection each give 80 * 0.0025 = 0.2, so 0.8.
        return 1.0F - Math.min(0.80F, reduction);
    }

    public static double qiStorageMultiplier(ItemStack stack) {
        // Example: 25 layers give 1.25.
        return 1.0 + effectiveCount(stack, RestrictionType.QI_STORAGE) / 100.0;
    }

    public static double flyingSpeedMultiplier(ItemStack stack) {
        // Example: 50 layers give 1.05.
        return 1.0 + effectiveCount(stack, RestrictionType.SWIFT_FLIGHT) * 0.001;
    }

    public static void applyWeaponHitEffects(ItemStack stack, LivingEntity target) {
        int layers = effectiveCount(stack, RestrictionType.SPIRIT_DEVOURING);
        if (layers <= 0) return;

        if (target instanceof ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // Player max qi is the level definition plus the bonus, floored at 0, so drainAmount
            // returns 0 for a non-positive pool.
            int maxQi = Math.max(0, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
            int drain = drainAmount(maxQi, layers);
            if (drain > 0) {
                // The new qi is floored at 0 and then synced to the client, since the attachment
                // was changed on the server.
                ModAttachments.setData(player, data.withQi(Math.max(0, data.qi() - drain)));
                ServerEvents.syncPlayerData(player);
            }
        } else if (target instanceof PathfinderMob mob && target instanceof CultivationNpc npc) {
            int drain = drainAmount(npc.npcMaxQi(), layers);
            if (drain > 0) {
                NpcProfile.drainQi(mob, npc.npcArchetype(), drain);
            }
        }
    }

    public static void applyDurability(ItemStack stack) {
        if (!stack.isDamageableItem()) return;
        CompoundTag data = restrictionData(stack);
        int sturdy = effectiveCount(stack, RestrictionType.STURDY);
        int baseMax = data.getInt("base_max_damage");
        // Items that never had sturdy layers or a recorded base are left alone.
        if (sturdy <= 0 && baseMax <= 0) return;
        if (baseMax <= 0) {
            baseMax = stack.getMaxDamage();
            CompoundTag root = rootTag(stack);
            data = root.getCompound(TAG_RESTRICTIONS);
            data.putInt("base_max_damage", baseMax);
            root.put(TAG_RESTRICTIONS, data);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        }
        // Example: base 250 with 20 sturdy layers gives ceil(250 * 1.2) = 300; the max with
        // baseMax keeps the result from going below the original.
        int boosted = Math.max(baseMax, (int) Math.ceil(baseMax * (1.0 + sturdy / 100.0)));
        if (stack.getMaxDamage() != boosted) {
            stack.set(DataComponents.MAX_DAMAGE, boosted);
            // Current damage is capped at the new maximum minus one, so lowering the maximum does
            // not leave the item at or past its breaking point.
            stack.setDamageValue(Math.min(stack.getDamageValue(), Math.max(0, boosted - 1)));
        }
    }

    public static void inheritCompletedLayers(ItemStack stack, int sets, CompoundTag layers) {
        CompoundTag root = rootTag(stack);
        CompoundTag data = root.getCompound(TAG_RESTRICTIONS);
        // The tag copy above is taken before this check, but nothing is written when it throws.
        // Example: tier 5 with sets 3 gives 8 and throws.
        if (sets <= 0 || tier(stack) + sets > MAX_TIER) throw new IllegalArgumentException("Too many inherited restriction sets");
        CompoundTag merged = data.getCompound(TAG_MERGED);
        for (RestrictionType type : RestrictionType.values()) {
            merged.putInt(type.id(), merged.getInt(type.id()) + layers.getInt(type.id()));
        }
        data.put(TAG_MERGED, merged);
        data.putInt("tier", tier(stack) + sets);
        // The inherited sharpness is recorded as pending so finalizeInheritedLayers can bake it
        // into the damage modifier.
        data.putInt("inherited_sharpness_unbaked", data.getInt("inherited_sharpness_unbaked") + layers.getInt(RestrictionType.SHARPNESS.id()));
        root.put(TAG_RESTRICTIONS, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        finalizeInheritedLayers(stack);
    }

    public static void finalizeInheritedLayers(ItemStack stack) {
        if (!isEquipment(stack)) return;
        CompoundTag data = restrictionData(stack);
        int sharpness = data.getInt("inherited_sharpness_unbaked");
        // Pending sharpness is baked only on weapons; on armor the pending value is cleared below
        // without any bake.
        if (sharpness > 0 && isWeapon(stack)) bakeSharpnessIntoBaseDamage(stack, sharpness);
        if (sharpness > 0) {
            CompoundTag root = rootTag(stack);
            data = root.getCompound(TAG_RESTRICTIONS);
            data.remove("inherited_sharpness_unbaked");
            root.put(TAG_RESTRICTIONS, data);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        }
        applyDurability(stack);
    }

    private static void bakeSharpnessIntoBaseDamage(ItemStack stack, int sharpness) {
        double currentDamage = QiInfusedWeapon.baseAttackDamage(stack);
        // Items with no positive base attack damage get no modifier.
        if (currentDamage <= 0.0 || sharpness <= 0) return;

        ItemAttributeModifiers modifiers = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        double previousMergedBonus = 0.0;
        // Any existing merged-damage modifiers are folded into one running total, so the stack
        // keeps a single entry under MERGED_DAMAGE_ID.
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            if (entry.modifier().id().equals(MERGED_DAMAGE_ID)) {
                previousMergedBonus += entry.modifier().amount();
            } else {
                builder.add(entry.attribute(), entry.modifier(), entry.slot());
            }
        }

        // Example: base damage 10 and 20 sharpness give 10 * 20 / 100 = 2.0, which is then divided
        // by the item's attackDamageAddCoefficient.
        double addedDamage = currentDamage * sharpness / 100.0
                / QiInfusedWeapon.attackDamageAddCoefficient(stack);
        builder.add(
                Attributes.ATTACK_DAMAGE,
                new AttributeModifier(
                        MERGED_DAMAGE_ID,
                        previousMergedBonus + addedDamage,
                        AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
    }

    public static List<Component> tooltips(ItemStack stack) {
        // Weapons always show the tier and progress lines, even with no restriction data; other
        // items need data to show anything.
        if (!hasRestrictions(stack) && !isWeapon(stack)) return List.of();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("tooltip.immortal_cultivation_mod.restriction.tier",
                        Component.translatable("weapon_tier.immortal_cultivation_mod." + tier(stack)))
                .withStyle(ChatFormatting.GOLD));
        lines.add(Component.translatable("tooltip.immortal_cultivation_mod.restriction.progress",
                        tierProgress(stack), MAX_LAYERS_PER_TIER)
                .withStyle(ChatFormatting.AQUA));
        for (RestrictionType type : RestrictionType.values()) {
            // Only live counts are listed; merged layers are reflected in the tier line alone.
            int count = count(stack, type);
            if (count <= 0) continue;
            String amount = switch (type) {
                // The percentages match the effect rates: 0.01% of max qi per devouring layer,
                // 0.1% flight speed, 0.25% protection, 0.5% for typed protection, and 1% for the
                // default types.
                case SPIRIT_DEVOURING -> format(count * 0.01) + "%";
                case SWIFT_FLIGHT -> format(count * 0.1) + "%";
                case PROTECTION -> format(count * 0.25) + "%";
                case FIRE_PROTECTION, BLAST_PROTECTION, PROJECTILE_PROTECTION, FEATHER_FALLING ->
                        format(count * 0.5) + "%";
                default -> count + "%";
            };
            lines.add(Component.translatable(
                            "tooltip.immortal_cultivation_mod.restriction.entry." + type.id(),
                            Component.translatable("restriction.immortal_cultivation_mod." + type.id()),
                            count,
                            amount)
                    .withStyle(ChatFormatting.DARK_GREEN));
        }
        return lines;
    }

    private static int drainAmount(int maxQi, int layers) {
        if (maxQi <= 0) return 0;
        // Drains 0.01% of max qi per layer, rounded up, and at least 1. Example: max qi 500 with
        // 10 layers gives ceil(0.5) = 1.
        return Math.max(1, (int) Math.ceil(maxQi * layers * 0.0001));
    }

    private static boolean hasArmor(LivingEntity target) {
        // Only vanilla armor slots are checked here, unlike wornArmor, which also reads curios.
        for (ItemStack armor : target.getArmorSlots()) {
            if (!armor.isEmpty()) return true;
        }
        return false;
    }

    private static CompoundTag restrictionData(ItemStack stack) {
        // An empty stack yields a fresh empty compound, so every reader sees zeros.
        if (stack.isEmpty()) return new CompoundTag();
        return rootTag(stack).getCompound(TAG_RESTRICTIONS);
    }

    private static CompoundTag rootTag(ItemStack stack) {
        // copyTag returns a copy, which is why each mutator must write its result back with
        // stack.set for the change to stick.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static String format(double value) {
        // Near-whole values print without decimals; others use two places with trailing zeros
        // removed. Example: 0.30000000000000004 becomes "0.30", then "0.3", and 3.0 becomes "3".
        if (Math.abs(value - Math.rint(value)) < 1.0e-4) {
            return Long.toString(Math.round(value));
        }

        return String.format(Locale.ROOT, "%.2f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
    }
}
