package com.example.immortal_cultivation_mod.entity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WantedOrderItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class NpcProfile {

    /**
     * Takes up to count items from matching stacks in slot order. If the inventory holds fewer
     * than count, it removes all it finds and stops without error. Emptied slots are replaced with
     * ItemStack.EMPTY so the list never holds zero-count stacks.
     */
    private static void removeInventoryItems(List<ItemStack> inventory, Item item, int count) {
        int remaining = count;
        for (int i = 0; i < inventory.size() && remaining > 0; i++) {
            ItemStack stack = inventory.get(i);
            if (stack.is(item)) {
                int removed = Math.min(remaining, stack.getCount());
                stack.shrink(removed);
                remaining -= removed;
                if (stack.isEmpty()) {
                    inventory.set(i, ItemStack.EMPTY);
                }
            }
        }
    }

    /**
     * Clamps percent to 0..100, so out-of-range values mean never or always. For example, 65
     * passes when nextInt(100) is 0..64, which is 65 of 100 outcomes.
     */
    private static boolean chance(Random random, int percent) {
        return random.nextInt(100) < Mth.clamp(percent, 0, 100);
    }

    /**
     * Returns the next free slot. When the list is full or the stack is empty it returns the slot
     * unchanged, so callers must keep passing the returned value forward.
     */
    private static int addInventoryItem(List<ItemStack> inventory, int slot, ItemStack stack) {
        if (slot >= inventory.size() || stack.isEmpty()) {
            return slot;
        }
        inventory.set(slot, stack);
        return slot + 1;
    }

    /**
     * The 27 slots are created as EMPTY before filling. The seed is XORed with a fixed salt so
     * this roll sequence differs from other rolls on the same seed. nextInt bounds exclude the
     * upper value, so coins come out as 24..48.
     */
    private static List<ItemStack> hotelkeeperInventory(int seed) {
        List<ItemStack> inventory = new ArrayList<>();
        for (int i = 0; i < 27; i++) {
            inventory.add(ItemStack.EMPTY);
        }
        Random random = new Random(seed ^ 0x484F54454C4CL);
        insertInventory(inventory, new ItemStack(ModItems.COPPER_COIN.get(), random.nextInt(24, 49)));
        insertInventory(inventory, new ItemStack(ModItems.WINE.get(), random.nextInt(10, 17)));
        insertInventory(inventory, new ItemStack(ModItems.STEAMED_BUN.get(), random.nextInt(16, 25)));
        insertInventory(inventory, new ItemStack(ModItems.NOODLE_BOWL.get(), random.nextInt(8, 14)));
        insertInventory(inventory, new ItemStack(ModItems.BRAISED_PORK.get(), random.nextInt(6, 12)));
        insertInventory(inventory, new ItemStack(ModItems.ROAST_DUCK.get(), random.nextInt(4, 10)));
        insertInventory(inventory, new ItemStack(Items.BREAD, random.nextInt(8, 14)));
        insertInventory(inventory, new ItemStack(Items.COOKED_CHICKEN, random.nextInt(6, 11)));
        insertInventory(inventory, new ItemStack(Items.BAKED_POTATO, random.nextInt(8, 15)));
        return inventory;
    }

    /**
     * Common folk ("fanren") get no identity items. Tier decides both the item grade and the
     * abundance multiplier: jindan gives 3 and 4, zhuji gives 2 and 2, and anything else gives 1
     * and 1. For example, a jindan wandering cultivator gets 8 * 4 = 32 high spirit stones.
     */
    private static void addIdentityLoadout(List<ItemStack> inventory, String archetype, String identity, int seed) {
        if ("fanren".equals(archetype)) return;
        int itemTier = "jindan".equals(archetype) ? 3 : "zhuji".equals(archetype) ? 2 : 1;
        int abundance = itemTier == 3 ? 4 : itemTier == 2 ? 2 : 1;
        String stone = itemTier == 3 ? "immortal_cultivation_mod:high_spirit_stone"
                : itemTier == 2 ? "immortal_cultivation_mod:medium_spirit_stone"
                : "immortal_cultivation_mod:spirit_stone";
        String recoveryPill = tieredItemId("qi_recovery_pill", itemTier);
        String rune = tieredItemId("yangjian_stone", itemTier);
        String swordStone = tieredItemId("sword_grindstone", itemTier);
        String saberStone = tieredItemId("saber_grindstone", itemTier);
        switch (identity) {
        case "wandering_cultivator" -> {
            insertInventory(inventory, new ItemStack(item(stone), 8 * abundance));
            insertInventory(inventory, new ItemStack(item("immortal_cultivation_mod:bigu_pill"), 2 * abundance));
            insertInventory(inventory, new ItemStack(item(recoveryPill), abundance));
            insertInventory(inventory, new ItemStack(item("immortal_cultivation_mod" + (itemTier == 3 ? ":clear_heart_method" : ":basic_breathing_method")), 1));
        }
        case "sword_cultivator" -> {
            insertInventory(inventory, npcForgedWeapon(false, itemTier, seed));
            insertInventory(inventory, new ItemStack(item(rune), 1));
            insertInventory(inventory, new ItemStack(item(swordStone), 1));
            insertInventory(inventory, new ItemStack(item(recoveryPill), abundance));
        }
        case "saber_cultivator" -> {
            insertInventory(inventory, npcForgedWeapon(true, itemTier, seed));
            insertInventory(inventory, new ItemStack(item(saberStone), 1));
            insertInventory(inventory, new ItemStack(item(recoveryPill), abundance));
        }
        case "demonic_cultivator" -> {
            insertInventory(inventory, new ItemStack(item("immortal_cultivation_mod:blood_crystal"), 3 * abundance));
            insertInventory(inventory, new ItemStack(item("immortal_cultivation_mod:blood_demon_jindan_method"), 1));
            insertInventory(inventory, new ItemStack(item(recoveryPill), abundance));
        }
        case "evil_cultivator" -> {
            insertInventory(inventory, new ItemStack(Items.BONE, 4 * abundance));
            insertInventory(inventory, new ItemStack(ModItems.YUANHUN_BOTTLE.get(), 1));
            // This salt must match the evil_cultivator salt in mergeMissingSpecialistForgingSlip.
            // Otherwise later merges would grant the slip to a different set of NPCs.
            if (hasRareForgingSlip(seed, 23449650837213012L)) {
                insertInventory(inventory, new ItemStack(ModItems.YUANHUN_BOTTLE_YUJIAN.get(), 1));
            }
            insertInventory(inventory, evilCultivatorBanner(defaultRealm(archetype, seed)));
        }
        case "artifact_cultivator" -> {
            insertInventory(inventory, new ItemStack(ModBlocks.QINGTONG_YINHUO_DING.get().asItem(), 1));
            insertInventory(inventory, new ItemStack(ModBlocks.JINGTIE_MOTHERSTONE.get().asItem(), 3 * abundance));
            insertInventory(inventory, new ItemStack(Items.IRON_INGOT, 8 * abundance));
            insertInventory(inventory, new ItemStack(itemTier == 3 ? ModItems.DAO_YUJIAN.get() : ModItems.FEIJIAN_YUJIAN.get(), 1));
            // Must stay equal to the artifact_cultivator salt in
            // mergeMissingSpecialistForgingSlip.
            if (hasRareForgingSlip(seed, 19790416027669074L)) {
                insertInventory(inventory, new ItemStack(ModItems.FOG_REVEALING_MIRROR_YUJIAN.get(), 1));
            }
            insertInventory(inventory, npcForgedMold(seed, itemTier));
        }
        case "corpse_cultivator" -> {
            insertInventory(inventory, new ItemStack(ModItems.ZHENSHI_TALISMAN.get(), 2 * abundance));
            insertInventory(inventory, new ItemStack(ModItems.COFFIN.get(), 1));
            insertInventory(inventory, new ItemStack(ModItems.ZHENHUN_BELL.get(), 1));
            insertInventory(inventory, new ItemStack(ModItems.YINHUN_GONG.get(), 1));
            if (hasRareCorpseForgingSlip(seed, true)) {
                insertInventory(inventory, new ItemStack(ModItems.ZHENHUN_BELL_YUJIAN.get(), 1));
            }
            if (hasRareCorpseForgingSlip(seed, false)) {
                insertInventory(inventory, new ItemStack(ModItems.YINHUN_GONG_YUJIAN.get(), 1));
            }
            insertInventory(inventory, new ItemStack(ModItems.BLOOD_CRYSTAL.get(), 2 * abundance));
            // 约 2% 的尸修额外携带炼尸秘术。
            if (Math.floorMod(seed, 100) < 2) {
                insertInventory(inventory, new ItemStack(ModItems.CORPSE_REFINING_SECRET.get(), 1));
            }
            insertInventory(inventory, new ItemStack(ModItems.KONGSHI_SHU_SCROLL.get(), 1));
        }
        case "body_cultivator" -> {
            insertInventory(inventory, new ItemStack(ModItems.HEAVY_IRON_BRACER.get(), 1));
            insertInventory(inventory, new ItemStack(ModItems.BODY_TEMPERING_PILL.get(), 1));
            insertInventory(inventory, new ItemStack(ModItems.BLOOD_QI_PILL.get(), abundance));
            // 约 2% 的体修额外携带淬骨炼身功法。
            if (Math.floorMod(seed, 100) < 2) {
                insertInventory(inventory, new ItemStack(ModItems.CUIGU_LIANSHEN_METHOD.get(), 1));
            }
        }
        case "talisman_cultivator" -> {
            // Seed is shifted into the high 32 bits and tier is XORed into the low bits, so the
            // two do not overlap. The attack talisman is drawn before the defense talisman;
            // swapping the calls changes both results for every seed.
            Random talismanRandom = new Random((((long) seed) << 32) ^ itemTier ^ 0x46555849554CL);
            insertInventory(inventory, new ItemStack(talismanPaper(itemTier), 16));
            insertInventory(inventory, new ItemStack(talismanInk(itemTier), 16));
            insertInventory(inventory, npcFinishedTalisman(randomAttackTalisman(talismanRandom, itemTier), 16, itemTier));
            insertInventory(inventory, npcFinishedTalisman(randomDefenseTalisman(talismanRandom, itemTier), 8, itemTier));
        }
        case "formation_cultivator" -> {
            // Same layout as the talisman roll, with its own salt so the flag choice is
            // independent.
            Random formationRandom = new Random((((long) seed) << 32) ^ itemTier ^ 0x5A48454E5855L);
            insertInventory(inventory, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.ZHENPAN.get(), 1));
            insertInventory(inventory, new ItemStack(randomFormationFlag(formationRandom), 1));
            // Must stay equal to the formation_cultivator salt in
            // mergeMissingSpecialistForgingSlip.
            if (hasRareForgingSlip(seed, 25131873780977223L)) {
                insertInventory(inventory, new ItemStack(ModItems.YINYANG_COMPASS_YUJIAN.get(), 1));
            }
            insertInventory(inventory, new ItemStack(item(stone), 16));
            insertInventory(inventory, ServerEvents.createMagicRitualGuide());
            insertInventory(inventory, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.RITUAL_DAGGER.get(), 1));
        }
        case "clan_heir" -> {
            insertInventory(inventory, new ItemStack(item(stone), 16 * abundance));
            insertInventory(inventory, new ItemStack(ModItems.FAMILY_TOKEN.get(), 1));
            // The low bit of the seed picks the weapon kind. The +31 offset keeps this weapon's
            // roll apart from rolls made on the plain seed.
            insertInventory(inventory, npcForgedWeapon((seed & 1) == 0, itemTier, seed + 31));
            // Uses its own Random with an offset seed, so the 60% pouch roll is fixed per NPC and
            // does not consume draws elsewhere.
            if (chance(new Random(seed + 1997), 60)) {
                insertInventory(inventory, new ItemStack(ModItems.QI_POUCH.get(), 1));
            }
            insertInventory(inventory, new ItemStack(itemTier == 3
                    ? ModItems.POKONG_JUE_METHOD.get() : ModItems.CLEAR_HEART_METHOD.get(), 1));
        }
        case "royal" -> {
            insertInventory(inventory, new ItemStack(ModItems.ROYAL_TOKEN.get(), 1));
            insertInventory(inventory, new ItemStack(Items.GOLD_INGOT, 12 * abundance));
            insertInventory(inventory, new ItemStack(Items.IRON_INGOT, 20 * abundance));
            insertInventory(inventory, new ItemStack(ModItems.HIGH_QI_RECOVERY_PILL.get(), 3 * abundance));
            insertInventory(inventory, npcForgedWeapon((seed & 1) == 0, 3, seed + 73));
            insertInventory(inventory, new ItemStack(ModItems.PROTECTIVE_JADE_PENDANT.get(), 1));
            insertInventory(inventory, new ItemStack(ModItems.POKONG_JUE_METHOD.get(), 1));
        }
        case "wanted" -> {
            insertInventory(inventory, new ItemStack(ModItems.DISGUISE_MASK.get(), 1));
            insertInventory(inventory, new ItemStack(Items.GOLD_INGOT, 3 * abundance));
            insertInventory(inventory, new ItemStack(Items.EMERALD, 2 * abundance));
            insertInventory(inventory, new ItemStack(ModItems.LETHAL_POISON.get(), abundance));
            insertInventory(inventory, wantedWeapon(seed));
            // selectSkin is called twice with the same arguments so name gender and texture come
            // from one skin. The last argument is 16, 24 or 32 for tiers 3, 2 and 1, so the value
            // falls as tier rises.
            insertInventory(inventory, WantedOrderItem.create(chineseName(seed, 0, selectSkin(archetype, seed).gender()),
                    selectSkin(archetype, seed).texture(), defaultRealm(archetype, seed), stone,
                    itemTier == 3 ? 16 : itemTier == 2 ? 24 : 32));
        }
        default -> {
        }
        }
    }

    /**
     * The seed is the UUID hash, the same kind of value used for generation, so the regenerated
     * defaults match what this NPC would have rolled. An item counts as present at any count, so
     * partly used stacks are not topped up; only item types that are entirely absent are added
     * back.
     */
    private static void mergeMissingDefaultInventory(PathfinderMob mob, CompoundTag profile, String archetype) {
        List<ItemStack> inventory = inventory(mob);
        int seed = mob.getUUID().hashCode();
        for (ItemStack defaultStack : defaultInventory(archetype, profile.getString("Identity"), seed)) {
            if (defaultStack.isEmpty() || countInventoryItem(inventory, defaultStack.getItem()) > 0) continue;
            insertInventory(inventory, defaultStack.copy());
        }
        writeInventory(mob, profile, inventory);
    }

    /**
     * Bell and gong are restored whenever absent. The two slips are restored only when the same
     * seeded 2% roll used at generation passes, so an NPC never gains a slip it could not have
     * spawned with.
     */
    private static void mergeMissingCorpseCultivatorItems(PathfinderMob mob, CompoundTag profile, int seed) {
        List<ItemStack> inventory = inventory(mob);
        if (countInventoryItem(inventory, ModItems.ZHENHUN_BELL.get()) == 0) {
            insertInventory(inventory, new ItemStack(ModItems.ZHENHUN_BELL.get(), 1));
        }
        if (countInventoryItem(inventory, ModItems.YINHUN_GONG.get()) == 0) {
            insertInventory(inventory, new ItemStack(ModItems.YINHUN_GONG.get(), 1));
        }
        if (hasRareCorpseForgingSlip(seed, true)
                && countInventoryItem(inventory, ModItems.ZHENHUN_BELL_YUJIAN.get()) == 0) {
            insertInventory(inventory, new ItemStack(ModItems.ZHENHUN_BELL_YUJIAN.get(), 1));
        }
        if (hasRareCorpseForgingSlip(seed, false)
                && countInventoryItem(inventory, ModItems.YINHUN_GONG_YUJIAN.get()) == 0) {
            insertInventory(inventory, new ItemStack(ModItems.YINHUN_GONG_YUJIAN.get(), 1));
        }
        writeInventory(mob, profile, inventory);
    }

    /**
     * 镇魂铃与阴魂锣的玉简各用独立盐值按 2% 概率决定；同一个 seed 的结果固定不变。
     */
    private static boolean hasRareCorpseForgingSlip(int seed, boolean bell) {
        long salt = bell ? 6505525864259997260L : 6433759615251269452L;
        return hasRareForgingSlip(seed, salt);
    }

    /**
     * 按身份为器修、阵修、恶修补上 2% 概率的专属玉简，已有时不重复添加。
     */
    private static void mergeMissingSpecialistForgingSlip(PathfinderMob mob, CompoundTag profile, int seed) {
        // Identities outside the three listed return early and never touch the inventory.
        Item slip;
        long salt;
        switch (normalizeIdentity(profile.getString("Identity"))) {
            case "artifact_cultivator" -> {
                slip = ModItems.FOG_REVEALING_MIRROR_YUJIAN.get();
                salt = 19790416027669074L;
            }
            case "formation_cultivator" -> {
                slip = ModItems.YINYANG_COMPASS_YUJIAN.get();
                salt = 25131873780977223L;
            }
            case "evil_cultivator" -> {
                slip = ModItems.YUANHUN_BOTTLE_YUJIAN.get();
                salt = 23449650837213012L;
            }
            default -> {
                return;
            }
        }
        // The roll is checked before reading the inventory, so NPCs that fail it skip the write
        // entirely.
        if (!hasRareForgingSlip(seed, salt)) return;
        List<ItemStack> inventory = inventory(mob);
        // The inventory is written back only when something was added.
        if (countInventoryItem(inventory, slip) == 0) {
            insertInventory(inventory, new ItemStack(slip, 1));
            writeInventory(mob, profile, inventory);
        }
    }

    /**
     * Deterministic per seed and salt: seed goes into the high 32 bits and the salt is XORed in,
     * and the first nextInt(100) below 2 gives a 2% chance. Repeated calls with the same inputs
     * always agree.
     */
    private static boolean hasRareForgingSlip(int seed, long salt) {
        return new Random((((long) seed) << 32) ^ salt).nextInt(100) < 2;
    }

    private static List<ItemStack> defaultInventory(String archetype, String identity, int seed) {
        List<ItemStack> inventory = new ArrayList<>();
        for (int i = 0; i < 27; i++) {
            inventory.add(ItemStack.EMPTY);
        }
        // All rolls below share one sequence from this seed. Each chance call and each count draw
        // consumes values, so adding, removing or reordering an entry changes every later item for
        // existing seeds.
        Random random = new Random(seed);
        int slot = 0;
        switch (archetype) {
        case "lianqi" -> {
            slot = addInventoryItem(inventory, slot, new ItemStack(item("immortal_cultivation_mod:spirit_stone"), random.nextInt(8, 17)));
            if (chance(random, 65)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:qingling_grass"), random.nextInt(2, 7)));
            if (chance(random, 40)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:chiyan_flower"), random.nextInt(1, 4)));
            if (chance(random, 45)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:bigu_pill"), random.nextInt(1, 3)));
            // The slot result is dropped here because nothing follows in this branch.
            if (chance(random, 35)) addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:low_qi_recovery_pill"), 1));
        }
        case "zhuji" -> {
            slot = addInventoryItem(inventory, slot, new ItemStack(item("immortal_cultivation_mod:medium_spirit_stone"), random.nextInt(4, 8)));
            slot = addInventoryItem(inventory, slot, new ItemStack(item("immortal_cultivation_mod:spirit_stone"), random.nextInt(16, 33)));
            // The count is fixed at 1, so only the chance roll draws from the sequence here.
            if (chance(random, 25)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:breakthrough_pill"), 1));
            if (chance(random, 80)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:qingling_grass"), random.nextInt(4, 10)));
            if (chance(random, 65)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:chiyan_flower"), random.nextInt(2, 7)));
            if (chance(random, 45)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:ninglu_zhi"), random.nextInt(1, 4)));
            if (chance(random, 40)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:jingtie_motherstone"), random.nextInt(1, 4)));
            if (chance(random, 20)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:lingjiao_scale"), random.nextInt(2, 6)));
        }
        case "jindan" -> {
            slot = addInventoryItem(inventory, slot, new ItemStack(item("immortal_cultivation_mod:high_spirit_stone"), random.nextInt(2, 5)));
            slot = addInventoryItem(inventory, slot, new ItemStack(item("immortal_cultivation_mod:medium_spirit_stone"), random.nextInt(8, 18)));
            if (chance(random, 85)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:breakthrough_pill"), random.nextInt(1, 3)));
            if (chance(random, 65)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:xuanbing_lotus"), random.nextInt(1, 4)));
            if (chance(random, 70)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:jinwen_fruit"), random.nextInt(2, 6)));
            if (chance(random, 60)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:ninglu_zhi"), random.nextInt(2, 6)));
            if (chance(random, 55)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:jingtie_motherstone"), random.nextInt(2, 6)));
            if (chance(random, 35)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:yunwen_silver_crystal"), random.nextInt(1, 4)));
        }
        // Any archetype not listed, including common folk, gets the mortal goods.
        default -> {
            slot = addInventoryItem(inventory, slot, new ItemStack(item("immortal_cultivation_mod:copper_coin"), random.nextInt(24, 49)));
            if (chance(random, 45)) slot = addInventoryItem(inventory, slot, new ItemStack(Items.BREAD, random.nextInt(1, 5)));
            if (chance(random, 35)) slot = addInventoryItem(inventory, slot, new ItemStack(Items.WHEAT, random.nextInt(2, 8)));
            if (chance(random, 70)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:qingling_grass"), random.nextInt(2, 7)));
            if (chance(random, 35)) slot = addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:chiyan_flower"), random.nextInt(1, 4)));
            // 约 3% 的凡人携带一张火球术卷轴。
            if (chance(random, 3)) addInventoryItem(inventory, slot, new ItemStack(
                    item("immortal_cultivation_mod:fireball_scroll"), 1));
        }
        }
        // Identity items are added after the archetype items, using the same seed, so they fill
        // slots left over from the base roll.
        addIdentityLoadout(inventory, archetype, identity, seed);
        return inventory;
    }
}
