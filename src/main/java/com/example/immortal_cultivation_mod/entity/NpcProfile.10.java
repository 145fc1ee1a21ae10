package com.example.immortal_cultivation_mod.entity;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.item.AttackTalismanItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.ShihunfanItem;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Collectors;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;

public final class NpcProfile {

    static void syncEquippedCombatWeapon(PathfinderMob npc) {
        ItemStack equipped = npc.getMainHandItem();
        CompoundTag profile = profile(npc);
        List<ItemStack> inventory = inventory(npc);

        // Keep the stored inventory copy in step with the weapon currently held in the main hand.
        if (profile.contains("EquippedCombatWeaponSlot")) {
            // The stored slot is taken on trust only while it lies inside the inventory; otherwise
            // the tracking key is dropped and the weapon is looked up again below.
            int slot = profile.getInt("EquippedCombatWeaponSlot");
            if (slot >= 0 && slot < inventory.size()) {
                // An empty main hand means the tracked weapon is gone, so its inventory slot is
                // cleared too and tracking stops.
                if (equipped.isEmpty()) {
                    inventory.set(slot, ItemStack.EMPTY);
                    writeInventory(npc, profile, inventory);
                    profile.remove("EquippedCombatWeaponSlot");
                    return;
                }
                if (isStoredCombatWeapon(equipped)) {
                    ItemStack live = equipped.copy();
                    // The live stack replaces the stored one to pick up changes such as
                    // durability, but the stored count is kept and held to at least 1 so the
                    // weapon never disappears from the inventory.
                    live.setCount(Math.max(1, inventory.get(slot).getCount()));
                    inventory.set(slot, live);
                    writeInventory(npc, profile, inventory);
                    return;
                }
            } else {
                profile.remove("EquippedCombatWeaponSlot");
            }
        }

        if (!equipped.isEmpty() && isStoredCombatWeapon(equipped)) {
            ItemStack preferred = combatWeapon(npc);
            // The first match compares item and components on a single copy; the fallback only
            // checks the item type, for when components have drifted away from the stored copy.
            int slot = findStoredWeaponSlot(inventory, preferred);
            if (slot < 0) {
                for (int i = 0; i < inventory.size(); i++) {
                    if (!inventory.get(i).isEmpty() && inventory.get(i).is(equipped.getItem())) {
                        slot = i;
                        break;
                    }
                }
            }
            if (slot >= 0) {
                profile.putInt("EquippedCombatWeaponSlot", slot);
                ItemStack live = equipped.copy();
                live.setCount(Math.max(1, inventory.get(slot).getCount()));
                inventory.set(slot, live);
                writeInventory(npc, profile, inventory);
            }
        }
    }

    static boolean consumeEquippedArtifact(PathfinderMob npc) {
        // Syncing first ensures the slot check below sees the current main-hand weapon.
        syncEquippedCombatWeapon(npc);
        CompoundTag profile = profile(npc);
        if (!profile.contains("EquippedCombatWeaponSlot") || npc.getMainHandItem().isEmpty()) {
            return false;
        }

        List<ItemStack> inventory = inventory(npc);
        int slot = profile.getInt("EquippedCombatWeaponSlot");
        if (slot < 0 || slot >= inventory.size() || inventory.get(slot).isEmpty()) {
            return false;
        }

        // One unit is taken from the stored stack and the main hand is emptied, so a used artifact
        // is gone from both copies at once.
        inventory.get(slot).shrink(1);
        writeInventory(npc, profile, inventory);
        profile.remove("EquippedCombatWeaponSlot");
        npc.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        return true;
    }

    private static int findStoredWeaponSlot(List<ItemStack> inventory, ItemStack preferred) {
        if (preferred.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack stack = inventory.get(i);
            // The copy is cut to a count of 1 so that stack size does not block a match with the
            // preferred weapon.
            ItemStack single = stack.copy();
            single.setCount(1);
            if (ItemStack.isSameItemSameComponents(single, preferred)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isStoredCombatWeapon(ItemStack stack) {
        return !stack.isEmpty()
                && (stack.is(ModItems.SHIHUNFAN.get())
                || (QiInfusedWeapon.isWeapon(stack) && !(stack.getItem() instanceof DiggerItem)));
    }

    private static boolean isSwordWeapon(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // Saber paths win over sword paths, so an id matching both is treated only as a saber.
        return !isSaberWeapon(stack)
                && (path.contains("sword")
                || path.contains("jian")
                || path.contains("feijian"));
    }

    private static boolean isSaberWeapon(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return path.equals("dao") || path.contains("saber") || path.contains("blade");
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    public static boolean knowsSpell(PathfinderMob mob, String archetype, String spellId) {
        String normalized = ModSpells.normalizeId(spellId);
        return spellIds(mob, archetype).stream().map(ModSpells::normalizeId).anyMatch(normalized::equals);
    }

    public static boolean tryUseSoulBanner(PathfinderMob npc, LivingEntity target) {
        if (!"evil_cultivator".equals(identity(npc, archetypeOf(npc)))) {
            return false;
        }
        ItemStack mainHand = npc.getMainHandItem();
        if (mainHand.is(ModItems.SHIHUNFAN.get())) {
            return ShihunfanItem.fireNpcBeam(npc, target, mainHand);
        }
        List<ItemStack> inventory = inventory(npc);
        for (ItemStack stack : inventory) {
            if (stack.is(ModItems.SHIHUNFAN.get()) && ShihunfanItem.fireNpcBeam(npc, target, stack)) {
                // The banner beam may change the stored stack, so the inventory is written back
                // only after a shot succeeds.
                writeInventory(npc, profile(npc), inventory);
                return true;
            }
        }
        return false;
    }

    public static boolean isTalismanCultivator(PathfinderMob npc) {
        return "talisman_cultivator".equals(identity(npc, archetypeOf(npc)));
    }

    public static boolean tryUseAttackTalisman(PathfinderMob npc, LivingEntity target) {
        return tryUseAttackTalisman(npc, target, false);
    }

    public static boolean tryUseAttackTalisman(PathfinderMob npc, LivingEntity target, boolean emergency) {
        if (!emergency && !isTalismanCultivator(npc)) {
            return false;
        }
        List<ItemStack> inventory = inventory(npc);
        if (inventory.isEmpty()) {
            return false;
        }
        // Scanning starts at a random slot and wraps with modulo, so talisman choice is not always
        // biased toward the first slots; each slot is checked once.
        int start = npc.getRandom().nextInt(inventory.size());
        for (int offset = 0; offset < inventory.size(); offset++) {
            int slot = (start + offset) % inventory.size();
            ItemStack stack = inventory.get(slot);
            if (stack.getItem() instanceof AttackTalismanItem attackTalisman && attackTalisman.launchForNpc(npc, target)) {
                // One talisman is used per successful launch, and an emptied stack is swapped for
                // the shared EMPTY stack before saving.
                stack.shrink(1);
                if (stack.isEmpty()) {
                    inventory.set(slot, ItemStack.EMPTY);
                }
                writeInventory(npc, profile(npc), inventory);
                return true;
            }
        }
        return false;
    }

    private static List<String> spellIds(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return new java.util.ArrayList<>(strings(profile(mob).getList("Spells", Tag.TAG_STRING)));
    }

    public static int relationshipValue(PathfinderMob npc, Player player, String key) {
        ensure(npc, archetypeOf(npc));
        return relationship(npc, player).getInt(key);
    }

    /**
     * With no player given, this returns the value from the first relationship that holds the key,
     * in the tag's key order, or 0 if none does.
     */
    public static int relationshipValue(PathfinderMob npc, String key) {
        ensure(npc, archetypeOf(npc));
        CompoundTag relationships = profile(npc).getCompound("Relationships");
        if (relationships.isEmpty()) {
            return 0;
        }
        for (String playerId : relationships.getAllKeys()) {
            CompoundTag relationship = relationships.getCompound(playerId);
            if (relationship.contains(key)) {
                return relationship.getInt(key);
            }
        }
        return 0;
    }

    public static float fleeHealthBonus(PathfinderMob npc) {
        return switch (personality(npc, archetypeOf(npc))) {
            case "cautious", "scholarly" -> 0.12F;
            case "aggressive", "proud" -> -0.08F;
            default -> 0.0F;
        };
    }

    public static double chaseSpeedMultiplier(PathfinderMob npc) {
        return switch (personality(npc, archetypeOf(npc))) {
            case "aggressive", "proud" -> 1.15;
            case "cautious" -> 0.9;
            default -> 1.0;
        };
    }

    /**
     * Creates the mod's data compound on first access, so callers always get a tag that is stored
     * on the mob.
     */
    private static CompoundTag profile(PathfinderMob mob) {
        CompoundTag root = mob.getPersistentData();
        if (!root.contains("ImmortalCultivationNpc")) {
            root.put("ImmortalCultivationNpc", new CompoundTag());
        }
        return root.getCompound("ImmortalCultivationNpc");
    }

    private static String archetypeOf(PathfinderMob mob) {
        if (mob instanceof CultivationNpc npc) {
            return npc.npcArchetype();
        }
        // Mobs that are not CultivationNpc fall back to the mortal archetype.
        return "fanren";
    }

    private static String selectIdentity(String archetype, int seed) {
        if ("fanren".equals(archetype)) {
            return "village_mortal";
        }
        // The seed is divided by 43 to set identity apart from the stage roll, which uses 97;
        // floorMod keeps the index valid for negative seeds.
        return CULTIVATOR_IDENTITIES.get(Math.floorMod(seed / 43, CULTIVATOR_IDENTITIES.size()));
    }

    public static String normalizeIdentity(String identity) {
        // Null, blank or unknown input normalizes to an empty string, which callers treat as no
        // identity.
        if (identity == null || identity.isBlank()) {
            return "";
        }
        String raw = identity.trim();
        String translationPrefix = "screen.immortal_cultivation_mod.npc.identity.";
        if (raw.startsWith(translationPrefix)) {
            raw = raw.substring(translationPrefix.length());
        }
        // Translation keys, case, spaces and hyphens are folded so that display text, keys and ids
        // all map to one canonical id.
        raw = raw.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        return switch (raw) {
            case "wandering_cultivator", "wandering", "\u6563\u4fee" -> "wandering_cultivator";
            case "sword_cultivator", "\u5251\u4fee" -> "sword_cultivator";
            case "saber_cultivator", "blade_cultivator", "\u5200\u4fee" -> "saber_cultivator";
            case "artifact_cultivator", "artifact_refiner", "\u5668\u4fee" -> "artifact_cultivator";
            case "talisman_cultivator", "talisman_master", "\u7b26\u4fee" -> "talisman_cultivator";
            case "body_cultivator", "\u4f53\u4fee" -> "body_cultivator";
            case "formation_cultivator", "formation_master", "\u9635\u4fee" -> "formation_cultivator";
            case "clan_heir", "\u4e16\u5bb6\u5b50\u5f1f" -> "clan_heir";
            case "royal", "royalty", "\u7687\u65cf" -> "royal";
            case "wanted", "wanted_criminal", "\u901a\u7f09\u72af" -> "wanted";
            case "evil_cultivator", "\u90aa\u4fee" -> "evil_cultivator";
            case "demonic_cultivator", "\u9b54\u4fee" -> "demonic_cultivator";
            case "corpse_cultivator", "\u5c38\u4fee" -> "corpse_cultivator";
            case "village_mortal", "village_resident", "\u6751\u4e2d\u51e1\u4eba", "\u51e1\u4eba", "mortal" -> "village_mortal";
            case "hotelkeeper", "innkeeper", "\u5ba2\u6808\u638c\u67dc", "\u638c\u67dc" -> "hotelkeeper";
            case "wandering_jindan", "sect_zhuji" -> raw;
            default -> "";
        };
    }

    private static ItemStack evilCultivatorBanner(String realm) {
        ItemStack banner = new ItemStack(ModItems.SHIHUNFAN.get());
        // The banner tier follows the realm index minus 2, clamped to 0..7; for example, realm
        // index 5 gives tier 3.
        int tier = Math.max(0, Math.min(7, CultivationLevels.getRealmIndex(realm) - 2));
        WeaponRestrictionSystem.setTier(banner, tier);
        // A new banner starts half full of souls.
        ShihunfanItem.setSoulAmount(banner, ShihunfanItem.maxSoulCapacity(banner) * 0.5D);
        return banner;
    }

    private static String defaultBodyType(String archetype) {
        return switch (archetype) {
            case "jindan" -> "\u7384\u7075\u4f53";
            case "zhuji" -> "\u6e05\u7075\u4f53";
            case "lianqi" -> "\u521d\u7075\u4f53";
            default -> "\u51e1\u4f53";
        };
    }

    private static String defaultRealm(String archetype, int seed) {
        // Stage comes from seed / 97, so seeds within one block of 97 share a stage; floorMod
        // keeps negative seeds inside 0..2.
        String stage = switch (Math.floorMod(seed / 97, 3)) {
            case 0 -> "\u524d\u671f";
            case 1 -> "\u4e2d\u671f";
            default -> "\u540e\u671f";
        };
        return switch (archetype) {
            case "jindan" -> "\u91d1\u4e39" + stage;
            case "zhuji" -> "\u7b51\u57fa" + stage;
            case "lianqi" -> "\u7ec3\u6c14" + stage;
            default -> "\u51e1\u4eba";
        };
    }

    private static int defaultAge(String archetype) {
        return switch (archetype) {
            case "jindan" -> 230;
            case "zhuji" -> 120;
            case "lianqi" -> 60;
            default -> 24;
        };
    }

    private static int defaultReputation(String archetype) {
        return switch (archetype) {
            case "jindan" -> 45;
            case "zhuji" -> 18;
            case "lianqi" -> 5;
            default -> 0;
        };
    }

    private static long defaultProgress(String archetype) {
        return switch (archetype) {
            case "jindan" -> 50000L;
            case "zhuji" -> 9000L;
            case "lianqi" -> 600L;
            default -> 0L;
        };
    }

    private static List<String> defaultRoots(String archetype) {
        return switch (archetype) {
            case "jindan" -> List.of("\u96f7", "\u98ce");
            case "zhuji" -> List.of("\u706b", "\u6c34");
            case "lianqi" -> List.of("\u91d1", "\u6728");
            default -> List.of();
        };
    }

    private static List<String> legacyDefaultSpells(String archetype) {
        return switch (archetype) {
            case "jindan" -> List.of(
                    "qi_gathering", "regeneration", "yufeng_jue", "yinlei_jue", "zhenshan_palm");
            case "zhuji" -> List.of("qi_gathering", "regeneration", "fireball", "wind_step", "lingbeng");
            case "lianqi" -> List.of("qi_gathering", "regeneration", "fireball", "wind_step");
            default -> List.of();
        };
    }

    private static void migrateNpcLoadout(CompoundTag profile, String archetype, int seed) {
        // Mortals are stripped of methods and spells entirely.
        if ("fanren".equals(archetype)) {
            profile.putString("Method", "");
            profile.put("Methods", new ListTag());
            profile.put("Spells", new ListTag());
            return;
        }

        String realm = profile.getString("Realm");
        List<String> roots = strings(profile.getList("SpiritRoots", Tag.TAG_STRING));
        String generatedMethod = selectRandomMethod(archetype, realm, roots, seed);
        LinkedHashSet<String> methods = new LinkedHashSet<>();
        String existingMethod = profile.getString("Method");
        // An existing method is kept only if it is still registered and is not the fallback
        // clear_heart, so the fallback gets replaced by a real roll.
        if (!existingMethod.isBlank() && !"clear_heart".equals(existingMethod)
                && CultivationMethods.get(existingMethod) != null) {
            methods.add(existingMethod);
        }
        if (!generatedMethod.isBlank()) {
            methods.add(generatedMethod);
        }
        profile.put("Methods", stringList(List.copyOf(methods)));
        chooseBestKnownMethod(profile);

        LinkedHashSet<String> spells = new LinkedHashSet<>(selectRandomSpells(
                archetype,
                realm,
                roots,
                normalizeIdentity(profile.getString("Identity")),
                profile.getString("Method"),
                seed));
        // Old default spells are dropped on migration, while other stored spells are kept only if
        // they still exist, NPCs can cast them and the realm allows them.
        List<String> legacy = legacyDefaultSpells(archetype);
        for (String spellId : strings(profile.getList("Spells", Tag.TAG_STRING))) {
            String normalized = ModSpells.normalizeId(spellId);
            ModSpells.SpellDef spell = ModSpells.get(normalized);
            if (!legacy.contains(normalized)
                    && spell != null
                    && NpcSpellcasting.isNpcSupportedSpell(normalized)
                    && ModSpells.meetsRequirement(realm, spell)) {
                spells.add(normalized);
            }
        }
        profile.put("Spells", stringList(List.copyOf(spells)));
        chooseBestKnownMethod(profile);
    }

    private static String selectRandomMethod(String archetype, String realm, List<String> roots, int seed) {
        if ("fanren".equals(archetype)) {
            return "";
        }
        int currentStage = CultivationLevels.getStageIndex(realm);

        List<CultivationMethods.MethodDef> methods = CultivationMethods.allMethods().stream()
                .filter(method -> CultivationLevels.getStageIndex(method.limitLevel()) >= currentStage)
                .sorted(Comparator.comparing(CultivationMethods.MethodDef::id))
                .toList();
        if (methods.isEmpty()) {
            // clear_heart is the fallback when no method fits the realm.
            return "clear_heart";
        }

        // The seed, realm hash and a fixed salt make the method choice repeatable for the same NPC
        // and realm, so migration picks the same method on every load.
        Random random = new Random(((long) seed << 32) ^ realm.hashCode() ^ 0x4e50434d4554484fL);
        int totalWeight = methods.stream().mapToInt(method -> methodSelectionWeight(method, roots)).sum();
        // Math.max guards nextInt against a zero total weight; in that case roll is 0, and the
        // loop returns the first method whose weight subtracts it below zero, or else the last
        // method by id.
        int roll = random.nextInt(Math.max(1, totalWeight));
        for (CultivationMethods.MethodDef method : methods) {
            roll -= methodSelectionWeight(method, roots);
            if (roll < 0) {
                return method.id();
            }
        }
        return methods.getLast().id();
    }

    private static List<String> selectRandomSpells(
            String archetype,
            String realm,
            List<String> roots,
            String identity,
            String method,
            int seed) {
        if ("fanren".equals(archetype)) {
            return List.of();
        }
        String normalizedIdentity = normalizeIdentity(identity);
        String combatRole = npcCombatRole(normalizedIdentity, method);
        // Identity, method and combat role feed into the seed, so two NPCs with the same seed but
        // different roles roll different spell sets; the rotations stop equal hashes from
        // cancelling in the XOR.
        Random random = new Random(((long) seed << 32)
                ^ realm.hashCode()
                ^ normalizedIdentity.hashCode()
                ^ Integer.rotateLeft(method.hashCode(), 11)
                ^ Integer.rotateLeft(combatRole.hashCode(), 19)
                ^ 0x4e50435350454c4cL);

        LinkedHashSet<String> selected = new LinkedHashSet<>();
        if (isRealmValidNpcSpell("qi_gathering", realm)) {
            selected.add("qi_gathering");
        }
        if (isRealmValidNpcSpell("regeneration", realm)) {
            selected.add("regeneration");
        }

        List<String> movementPool = NpcSpellcasting.movementSpellIds().stream()
                .filter(id -> isRealmValidNpcSpell(id, realm))
                .sorted()
                .toList();
        String movement = chooseWeightedSpell(
                new java.util.ArrayList<>(movementPool),
                roots,
                normalizedIdentity,
                method,
                combatRole,
                random);
        if (!movement.isBlank()) {
            selected.add(movement);
        }

        List<String> attackPool = NpcSpellcasting.attackSpellIds().stream()
                .filter(id -> isRealmValidNpcSpell(id, realm))
                .sorted()
                .collect(Collectors.toCollection(java.util.ArrayList::new));
        // Attack spells start at 2, with a 55% and a 25% chance of one more each, and jindan gets
        // a further 15% chance, giving a range of 2 to 5.
        int attackCount = 2;
        if (random.nextFloat() < 0.55F) {
            attackCount++;
        }
        if (random.nextFloat() < 0.25F) {
            attackCount++;
        }
        if ("jindan".equals(archetype) && random.nextFloat() < 0.15F) {
            attackCount++;
        }
        // The loop stops early when the pool empties or the chooser returns blank, so NPCs in low
        // realms may end up with fewer attacks.
        for (int i = 0; i < attackCount && !attackPool.isEmpty(); i++) {
            String pick = chooseWeightedSpell(
                    attackPool,
                    roots,
                    normalizedIdentity,
                    method,
                    combatRole,
                    random);
            if (pick.isBlank()) {
                break;
            }
            selected.add(pick);
            // Removing the pick keeps the same spell from being drawn twice, so each draw lands on
            // a new spell until the pool runs out.
            attackPool.remove(pick);
        }

        List<String> extraPool = ModSpells.all().stream()
                .map(ModSpells.SpellDef::id)
                .filter(id -> isRealmValidNpcSpell(id, realm))
                .filter(NpcSpellcasting::isNpcSupportedSpell)
                .filter(id -> !selected.contains(id))
                .sorted()
                .collect(Collectors.toCollection(java.util.ArrayList::new));
        // Extras range from 1 to 3 and are drawn only from spells not yet chosen, so they never
        // repeat a core, movement or attack spell.
        int extraCount = 1;
        if (random.nextFloat() < 0.60F) {
            extraCount++;
        }
        if (random.nextFloat() < 0.30F) {
            extraCount++;
        }
        for (int i = 0; i < extraCount && !extraPool.isEmpty(); i++) {
            String pick = chooseWeightedSpell(
                    extraPool,
                    roots,
                    normalizedIdentity,
                    method,
                    combatRole,
                    random);
            if (pick.isBlank()) {
                break;
            }
            selected.add(pick);
            extraPool.remove(pick);
        }

        // Zhuji and lianqi NPCs are always given the shield when their realm allows it, whatever
        // the rolls produced.
        if (("zhuji".equals(archetype) || "lianqi".equals(archetype))
                && isRealmValidNpcSpell("dielang_shield", realm)) {
            selected.add("dielang_shield");
        }
        return List.copyOf(selected);
    }

}
