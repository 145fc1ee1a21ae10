package com.example.immortal_cultivation_mod.entity;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.TalismanItem;
import com.example.immortal_cultivation_mod.item.WantedOrderItem;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class NpcProfile {

    private record WantedReward(String itemId, int count) {}

    private static Item talismanPaper(int tier) {
        return switch (tier) {
            case 2 -> ModItems.LINGSANG_TALISMAN_PAPER.get();
            case 3 -> ModItems.RED_VEINED_MULBERRY_PAPER.get();
            default -> ModItems.ORDINARY_YELLOW_TALISMAN_PAPER.get();
        };
    }

    private static Item talismanInk(int tier) {
        return switch (tier) {
            case 2 -> ModItems.SPIRITUAL_CINNABAR_INK.get();
            case 3 -> ModItems.MYSTERIOUS_SPIRIT_INK.get();
            default -> ModItems.MUNDANE_CINNABAR_INK.get();
        };
    }

    private static Item randomAttackTalisman(Random random, int tier) {
        List<Item> pool = new ArrayList<>(List.of(
                ModItems.FIREBALL_TALISMAN.get(),
                ModItems.FENGREN_TALISMAN.get()));
        if (tier >= 2) pool.add(ModItems.XINGHUO_TALISMAN.get());
        if (tier >= 2) pool.add(ModItems.CHANSI_KUN_TALISMAN.get());
        if (tier >= 3) pool.add(ModItems.BAOFENG_TALISMAN.get());
        if (tier >= 3) pool.add(ModItems.WULEI_XIAOFA_TALISMAN.get());
        if (tier >= 3) pool.add(ModItems.HUOYU_FENXIE_TALISMAN.get());
        return pool.get(random.nextInt(pool.size()));
    }

    private static Item randomDefenseTalisman(Random random, int tier) {
        List<Item> pool = new ArrayList<>(List.of(ModItems.LIANSHENG_TALISMAN.get()));
        if (tier >= 2) pool.add(ModItems.BOJIN_HUFU.get());
        if (tier >= 2) pool.add(ModItems.DUANTU_SHENXING_TALISMAN.get());
        if (tier >= 3) pool.add(ModItems.BIXIE_ANHUN_TALISMAN.get());
        if (tier >= 3) pool.add(ModItems.ZHENRAO_TALISMAN.get());
        return pool.get(random.nextInt(pool.size()));
    }

    private static ItemStack npcFinishedTalisman(Item item, int count, int tier) {
        ItemStack stack = new ItemStack(item, count);
        TalismanItem.Quality quality = switch (tier) {
            case 2 -> TalismanItem.Quality.MID;
            case 3 -> TalismanItem.Quality.HIGH;
            default -> TalismanItem.Quality.LOW;
        };
        TalismanItem.setQuality(stack, quality);
        return stack;
    }

    private static Item randomFormationFlag(Random random) {
        List<Item> flags = List.of(
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.DURATION_FLAG.get(),
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.AMPLIFIER_FLAG.get(),
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_GATHERING_FLAG.get(),
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.HASTE_FLAG.get(),
                com.example.immortal_cultivation_mod.magicritual.item.ModItems.QI_RETURN_FLAG.get());
        return flags.get(random.nextInt(flags.size()));
    }

    private static String tieredItemId(String suffix, int tier) {
        String prefix = tier >= 3 ? "high" : tier == 2 ? "middle" : "low";
        return "immortal_cultivation_mod:" + prefix + "_" + suffix;
    }

    private static ItemStack npcForgedMold(int seed, int tier) {
        // The parity of the seed picks the recipe, so callers steer the weapon type through the
        // low bit rather than a separate flag.
        boolean saber = (seed & 1) == 0;
        // The random source is derived only from seed and tier, so the same pair always yields the
        // same materials, purities and temperature. Seed 3 at tier 2 seeds with 3*31 + 2*7919 =
        // 15931.
        Random random = new Random(seed * 31L + tier * 7919L);
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipeById(
                saber ? "dao" : "flying_sword");
        List<ItemStack> materials = new ArrayList<>();
        for (Map.Entry<Item, Integer> required : recipe.required().entrySet()) {
            ItemStack stack = new ItemStack(required.getKey(), required.getValue());
            ForgingSystem.ensurePurity(stack, random.nextInt());
            materials.add(stack);
        }
        List<ForgingSystem.MaterialDef> bonusPool = new ArrayList<>(ForgingSystem.materials());
        // Tier 3 and above adds 2 to 4 distinct bonus materials; lower tiers add 1 or 2.
        int bonusTypes = tier >= 3 ? 2 + random.nextInt(3) : 1 + random.nextInt(2);
        // Each pick is removed from the pool, so a bonus material is never added twice, and the
        // loop stops early if the pool runs out.
        for (int i = 0; i < bonusTypes && !bonusPool.isEmpty(); i++) {
            ForgingSystem.MaterialDef bonusDef = bonusPool.remove(
                    random.nextInt(bonusPool.size()));
            int count = 1 + random.nextInt(tier >= 3 ? 3 : 2);
            ItemStack bonus = new ItemStack(bonusDef.item(), count);
            ForgingSystem.ensurePurity(bonus, random.nextInt());
            materials.add(bonus);
        }
        // The forging temperature lands within 600 degrees either side of the recipe's average,
        // inclusive, because nextInt(1201) gives 0 to 1200.
        double temperature = recipe.averageTemp() + random.nextInt(1201) - 600;
        return ForgingSystem.createMold(recipe, materials, temperature,
                tier >= 3 ? "ling_fire" : "normal_fire");
    }

    private static ItemStack npcForgedWeapon(boolean saber, int tier, int seed) {
        // Forcing the low bit picks the recipe inside npcForgedMold: an even seed forges a dao, an
        // odd seed a flying sword. Seed 10 becomes 10 for a saber and 11 for a sword.
        ItemStack mold = npcForgedMold(saber ? seed & ~1 : seed | 1, tier);
        ItemStack weapon = ForgingSystem.temper(mold);
        // When tempering yields an empty stack, a plain dao or flying sword is returned, so the
        // NPC always ends up with a weapon.
        return weapon.isEmpty()
                ? new ItemStack(saber ? ModItems.DAO.get() : ModItems.FLYING_SWORD.get())
                : weapon;
    }

    private static ItemStack wantedWeapon(int seed) {
        // floorMod keeps the branch choice in 0 to 3 even for negative seeds, where the % operator
        // would give a negative remainder.
        return switch (Math.floorMod(seed, 4)) {
            case 0 -> npcForgedWeapon(false, 2, seed + 11);
            case 1 -> npcForgedWeapon(true, 2, seed + 17);
            case 2 -> new ItemStack(ModItems.TAOMU_SWORD.get());
            default -> new ItemStack(ModItems.COPPER_COIN_SWORD.get());
        };
    }

    private static void refreshWantedOrder(PathfinderMob mob, CompoundTag profile) {
        // Only NPCs whose stored identity is exactly "wanted" carry an order; every other profile
        // is left untouched.
        if (!"wanted".equals(profile.getString("Identity"))) {
            return;
        }
        ItemStack order = createWantedOrder(mob);
        List<ItemStack> inventory = inventory(mob);
        boolean replaced = false;
        // Only the first stored wanted order is overwritten, so the refreshed order replaces an
        // old one instead of piling up beside it.
        for (int i = 0; i < inventory.size(); i++) {
            if (inventory.get(i).is(ModItems.WANTED_ORDER.get())) {
                inventory.set(i, order.copy());
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            insertInventory(inventory, order);
        }
        writeInventory(mob, profile, inventory);
    }

    public static ItemStack createWantedOrder(PathfinderMob mob) {
        CompoundTag profile = profile(mob);
        WantedReward reward = wantedReward(profile.getString("Realm"));
        return WantedOrderItem.create(profile.getString("Name"), profile.getString("Skin"),
                profile.getString("Realm"), reward.itemId(), reward.count());
    }

    public static void grantWantedReward(PathfinderMob mob, ServerPlayer player) {
        // The identity check goes through identity(), which first calls ensure(), so a profile
        // that has not been filled yet is built before the check.
        if (!(mob instanceof CultivationNpc npc)
                || !"wanted".equals(identity(mob, npc.npcArchetype()))) {
            return;
        }
        WantedReward wantedReward = wantedReward(profile(mob).getString("Realm"));
        ItemStack reward = new ItemStack(item(wantedReward.itemId()), wantedReward.count());
        giveToPlayer(player, reward);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.wanted_reward",
                reward.getCount(), reward.getHoverName()), false);
    }

    private static WantedReward wantedReward(String realm) {
        CultivationLevels.LevelDef level = CultivationLevels.getLevelDef(realm);
        // Every realm from 化神 upward shares the 64 high-stone reward. Any realm string that maps
        // to none of the listed realms falls back to 16 ordinary spirit stones.
        return switch (level.realm()) {
            case "渡劫", "大乘", "合体", "炼虚", "化神" ->
                    new WantedReward("immortal_cultivation_mod:high_spirit_stone", 64);
            case "元婴" -> new WantedReward("immortal_cultivation_mod:high_spirit_stone", 32);
            case "金丹" -> new WantedReward("immortal_cultivation_mod:high_spirit_stone", 16);
            case "筑基" -> new WantedReward("immortal_cultivation_mod:medium_spirit_stone", 24);
            case "练气" -> new WantedReward("immortal_cultivation_mod:spirit_stone", 48);
            default -> new WantedReward("immortal_cultivation_mod:spirit_stone", 16);
        };
    }

    public static ItemStack randomInventoryDrop(PathfinderMob mob) {
        ensure(mob, archetypeOf(mob));
        syncEquippedCombatWeapon(mob);
        // Drops are rolled only on the server, and only 65% of calls produce anything. ensure and
        // the weapon sync run before the roll so the inventory is current either way.
        if (mob.level().isClientSide || mob.getRandom().nextFloat() >= 0.65F) {
            return ItemStack.EMPTY;
        }
        List<ItemStack> available = inventory(mob).stream()
                .filter(stack -> !stack.isEmpty())
                .toList();
        if (available.isEmpty()) return ItemStack.EMPTY;
        ItemStack source = available.get(mob.getRandom().nextInt(available.size()));
        // Unstackable items drop one at a time. Otherwise 1 to min(3, count) items drop: a stack
        // of 2 yields 1 or 2.
        int count = source.getMaxStackSize() == 1
                ? 1 : 1 + mob.getRandom().nextInt(Math.min(3, source.getCount()));
        // The drop is a copy, and the NPC's stored stack is not reduced here.
        return source.copyWithCount(count);
    }

    private static ItemStack heldStack(ServerPlayer player) {
        // The main hand wins; the offhand is used only when the main hand is empty.
        return !player.getMainHandItem().isEmpty() ? player.getMainHandItem() : player.getOffhandItem();
    }

    private static int countItem(ServerPlayer player, Item item) {
        // AIR returns 0 so that an unresolved id, which item() maps to AIR, never counts as owned.
        if (item == Items.AIR) return 0;
        int count = 0;
        for (ItemStack stack : player.getInventory().items) if (stack.is(item)) count += stack.getCount();
        for (ItemStack stack : player.getInventory().offhand) if (stack.is(item)) count += stack.getCount();
        return count;
    }

    private static void removeItems(ServerPlayer player, Item item, int count) {
        int remaining = count;
        // The copied list still holds the player's own stack objects, so shrink changes the real
        // inventory. Main inventory is drained before the offhand.
        List<ItemStack> stacks = new ArrayList<>(player.getInventory().items);
        stacks.addAll(player.getInventory().offhand);
        for (ItemStack stack : stacks) {
            if (remaining <= 0) break;
            if (!stack.is(item)) continue;
            int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            remaining -= removed;
        }
    }

    private static void giveToPlayer(ServerPlayer player, ItemStack stack) {
        // When the inventory cannot take the whole stack, whatever remains is dropped at the
        // player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    private static void giveItemsToPlayer(ServerPlayer player, Item item, int count) {
        if (item == Items.AIR || count <= 0) return;
        // Large counts are split into stacks no larger than the item's default maximum. 150 of a
        // 64-stack item arrives as 64, 64 and 22.
        for (int remaining = count; remaining > 0;) {
            int amount = Math.min(remaining, item.getDefaultMaxStackSize());
            giveToPlayer(player, new ItemStack(item, amount));
            remaining -= amount;
        }
    }

    private static Item item(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        // An id that cannot be parsed gives AIR instead of throwing, and callers treat AIR as
        // nothing.
        return key == null ? Items.AIR : BuiltInRegistries.ITEM.get(key);
    }

    public static void save(PathfinderMob mob, CompoundTag tag) {
        syncEquippedCombatWeapon(mob);
        // The weapon sync runs before the copy so the saved inventory reflects what the NPC is
        // holding. The profile is copied, so later changes do not alter the saved tag.
        tag.put("ImmortalCultivationNpc", profile(mob).copy());
    }

    public static void load(PathfinderMob mob, CompoundTag tag) {
        // A tag without the key leaves the current persistent data as it is rather than clearing
        // it.
        if (tag.contains("ImmortalCultivationNpc")) mob.getPersistentData().put("ImmortalCultivationNpc", tag.getCompound("ImmortalCultivationNpc").copy());
    }

    public static String name(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        // A custom name set on the entity overrides the generated profile name.
        return mob.hasCustomName() ? mob.getName().getString() : profile(mob).getString("Name");
    }

    public static String gender(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return normalizeGender(profile(mob).getString("Gender"));
    }

    public static ResourceLocation skinTexture(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        // Skin lookup order is the entity's own skin id, then the stored profile skin, then one
        // chosen from the UUID hash, which stays stable for a given entity.
        String skin = mob instanceof CultivationNpc npc ? npc.getNpcSkinId() : "";
        if (skin == null || skin.isBlank()) {
            skin = profile(mob).getString("Skin");
        }
        if (skin.isBlank()) {
            skin = selectSkin(archetype, mob.getUUID().hashCode()).texture();
        }
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                "textures/entity/" + skin + ".png");
    }

    public static String identity(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return profile(mob).getString("Identity");
    }

    public static String personality(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return normalizePersonality(profile(mob).getString("Personality"));
    }

    public static String realm(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return profile(mob).getString("Realm");
    }

    public static int qi(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return profile(mob).getInt("Qi");
    }

    public static int maxQi(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return profile(mob).getInt("MaxQi");
    }

    public static int thoughts(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return profile(mob).getInt("Thoughts");
    }

    public static int maxThoughts(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        // Thoughts are always capped at 100, matching the clamp in adjustThoughts.
        return 100;
    }

    public static boolean spendQi(PathfinderMob mob, String archetype, int amount) {
        ensure(mob, archetype);
        CompoundTag profile = profile(mob);
        // A negative amount counts as zero cost, so spending can never raise qi.
        int cost = Math.max(0, amount);
        int current = profile.getInt("Qi");
        if (current < cost) return false;
        profile.putInt("Qi", current - cost);
        if (mob.hasEffect(ModEffects.SPIRIT_SEAL)
                && cost * 4 >= Math.max(1, profile.getInt("MaxQi"))) {
            mob.removeEffect(ModEffects.SPIRIT_SEAL);
        }
        return true;
    }

    public static void restoreQi(PathfinderMob mob, String archetype, int amount) {
        ensure(mob, archetype);
        CompoundTag profile = profile(mob);
        profile.putInt("Qi", Math.min(profile.getInt("MaxQi"),
                profile.getInt("Qi") + Math.max(0, amount)));
    }

    public static void drainQi(PathfinderMob mob, String archetype, int amount) {
        ensure(mob, archetype);
        CompoundTag profile = profile(mob);
        profile.putInt("Qi", Math.max(0, profile.getInt("Qi") - Math.max(0, amount)));
    }

    public static void adjustThoughts(PathfinderMob mob, String archetype, int delta) {
        ensure(mob, archetype);
        CompoundTag profile = profile(mob);
        int updated = Mth.clamp(profile.getInt("Thoughts") + delta, 0, 100);
        profile.putInt("Thoughts", updated);
        // Thoughts hitting 0, including through a clamped negative delta, dazes the NPC for 40
        // ticks each time.
        if (updated <= 0) {
            mob.addEffect(new MobEffectInstance(ModEffects.DAZE,
                    40, 0, false, true, true));
        }
    }

    public static long cultivationProgress(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return profile(mob).getLong("CultivationProgress");
    }

    public static void restoreCultivationProgress(PathfinderMob mob, String archetype, long amount) {
        ensure(mob, archetype);
        CompoundTag data = profile(mob);
        long maximum = CultivationLevels.getTotalQiNeeded(data.getString("Realm"));
        // Progress is capped at the total qi needed for the current realm, and a negative amount
        // is ignored.
        data.putLong("CultivationProgress", Math.min(maximum,
                data.getLong("CultivationProgress") + Math.max(0L, amount)));
    }

    public static String spiritRootsDisplay(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return String.join("/", strings(profile(mob).getList("SpiritRoots", Tag.TAG_STRING)));
    }

    public static List<String> spiritRootIds(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return List.copyOf(strings(profile(mob).getList("SpiritRoots", Tag.TAG_STRING)));
    }

    public static String methodDisplay(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        String method = profile(mob).getString("Method");
        if (method.isBlank()) return "None";
        CultivationMethods.MethodDef def = CultivationMethods.get(method);
        return def == null ? method : Component.translatable(def.nameKey()).getString();
    }

    public static String methodId(PathfinderMob mob, String archetype) {
        ensure(mob, archetype);
        return profile(mob).getString("Method");
    }

    public static List<String> spells(PathfinderMob mob, String archetype) {
        List<String> names = new ArrayList<>();
        for (String spellId : spellIds(mob, archetype)) {
            ModSpells.SpellDef def = ModSpells.get(spellId);
            names.add(def == null ? spellId : def.name().getString());
        }
        return names;
    }

    public static List<String> learnedSpellIds(PathfinderMob mob, String archetype) {
        return List.copyOf(spellIds(mob, archetype));
    }

    public static ItemStack combatWeapon(PathfinderMob mob) {
        ensure(mob, archetypeOf(mob));
        String identity = normalizeIdentity(profile(mob).getString("Identity"));
        List<ItemStack> candidates = inventory(mob).stream()
                .filter(NpcProfile::isStoredCombatWeapon)
                .toList();
        if (candidates.isEmpty()) return ItemStack.EMPTY;
        List<ItemStack> preferred = switch (identity) {
            case "sword_cultivator" -> candidates.stream()
                    .filter(NpcProfile::isSwordWeapon).toList();
            case "saber_cultivator" -> candidates.stream()
                    .filter(NpcProfile::isSaberWeapon).toList();
            case "body_cultivator" -> candidates.stream()
                    .filter(stack -> stack.is(ModItems.HEAVY_IRON_BRACER.get()))
                    .toList();
            default -> candidates;
        };
        // Body cultivators without a bracer fight unarmed instead of
        // falling back to another stored weapon.
        if ("body_cultivator".equals(identity) && preferred.isEmpty()) {
            return ItemStack.EMPTY;
        }
        List<ItemStack> pool = preferred.isEmpty() ? candidates : preferred;
        ItemStack best = pool.stream()
                .max(Comparator.comparingDouble(QiInfusedWeapon::baseAttackDamage)
                        .thenComparing(NpcProfile::itemId))
                .orElse(ItemStack.EMPTY);
        if (best.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = best.copy();
        // Only a single copy is returned, and the stored stack keeps its count.
        copy.setCount(1);
        return copy;
    }

    public static void equipCombatWeapon(PathfinderMob mob) {
        ensure(mob, archetypeOf(mob));
        syncEquippedCombatWeapon(mob);
        ItemStack equipped = mob.getMainHandItem();
        // An NPC already holding something keeps it, and only its drop chance is zeroed.
        if (!equipped.isEmpty()) {
            mob.setDropChance(EquipmentSlot.MAINHAND, 0F);
            return;
        }
        ItemStack selected = combatWeapon(mob);
        if (!selected.isEmpty()) {
            List<ItemStack> stored = inventory(mob);
            int slot = findStoredWeaponSlot(stored, selected);
            // The weapon is equipped only when it can be traced back to a stored slot, and that
            // slot index is recorded in the profile.
            if (slot >= 0) {
                profile(mob).putInt("EquippedCombatWeaponSlot", slot);
                mob.setItemSlot(EquipmentSlot.MAINHAND, selected.copy());
            }
        }
        // The drop chance is zeroed on every path, so the held weapon never drops as equipment.
        // Stored items drop only through randomInventoryDrop.
        mob.setDropChance(EquipmentSlot.MAINHAND, 0F);
    }

}
