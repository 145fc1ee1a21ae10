package com.example.immortal_cultivation_mod.entity;
import com.example.immortal_cultivation_mod.item.CultivationItemRarity;
import com.example.immortal_cultivation_mod.system.SystemShopPrices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class NpcProfile {
    private static volatile List<SystemPriceBenchmark> systemPriceBenchmarks;

    private static List<QuestDef> weaponCareQuestPool(PathfinderMob npc, String identity) {
        String ns = "immortal_cultivation_mod:";
        int tier = weaponCareTier(npc);
        String reward = tier >= 3 ? "immortal_cultivation_mod:high_spirit_stone"
            : tier == 2 ? "immortal_cultivation_mod:medium_spirit_stone" : "immortal_cultivation_mod:spirit_stone";
        String nourishMaterial = tier >= 3 ? ns + "star_dust_stone"
            : tier == 2 ? ns + "yunwen_silver_crystal" : "minecraft:amethyst_shard";
        // Tier 1 asks for more of a cheaper vanilla material; higher tiers ask for fewer, rarer
        // mod materials.
        int nourishCount = tier >= 3 ? 3 : tier == 2 ? 2 : 4;
        String sharpenMaterial = tier >= 2 ? ns + "jingtie_motherstone" : "minecraft:flint";
        int sharpenCount = tier >= 3 ? 6 : tier == 2 ? 2 : 8;
        if ("sword_cultivator".equals(identity)) {
            return List.of(
                new QuestDef("sword_nourishment", nourishMaterial, nourishCount,
                    tieredItemId("yangjian_stone", tier), 1),
                new QuestDef("sword_sharpening", sharpenMaterial, sharpenCount,
                    tieredItemId("sword_grindstone", tier), 1),
                new QuestDef("sword_forging_materials", ns + "jingtie_motherstone",
                    Math.max(1, tier * 2), reward, tier >= 3 ? 5 : tier == 2 ? 9 : 12)
            );
        }
        return List.of(
            new QuestDef("saber_sharpening", sharpenMaterial, sharpenCount,
                tieredItemId("saber_grindstone", tier), 1),
            new QuestDef("saber_forging_materials", ns + "jingtie_motherstone",
                Math.max(1, tier * 2), reward, tier >= 3 ? 5 : tier == 2 ? 9 : 12),
            new QuestDef("saber_spiritual_tempering", ns + "yunwen_silver_crystal",
                Math.max(1, tier * 2), reward, tier >= 3 ? 6 : tier == 2 ? 11 : 14)
        );
    }

    /**
     * jindan maps to tier 3 and zhuji to tier 2; every other archetype, including an unknown one,
     * is tier 1.
     */
    private static int weaponCareTier(PathfinderMob npc) {
        String archetype = archetypeOf(npc);
        if ("jindan".equals(archetype)) return 3;
        if ("zhuji".equals(archetype)) return 2;
        return 1;
    }

    /**
     * Static per-identity quest lists. The sword and saber entries match the tier-1 output of
     * weaponCareQuestPool.
     */
    private static Map<String, List<QuestDef>> createIdentityQuests() {
        String ns = "immortal_cultivation_mod:";
        String spirit = "immortal_cultivation_mod:spirit_stone";
        String medium = "immortal_cultivation_mod:medium_spirit_stone";
        return Map.ofEntries(
            Map.entry("wandering_cultivator", List.of(
                new QuestDef("wandering_spirit_herb", ns + "qingling_grass", 8, spirit, 11),
                new QuestDef("wandering_alchemy_materials", ns + "chiyan_flower", 4, spirit, 11),
                new QuestDef("wandering_spiritual_medicine", ns + "ninglu_zhi", 3, spirit, 12)
            )),
            Map.entry("sword_cultivator", List.of(
                new QuestDef("sword_nourishment", "minecraft:amethyst_shard", 4, ns + "low_yangjian_stone", 1),
                new QuestDef("sword_sharpening", "minecraft:flint", 8, ns + "low_sword_grindstone", 1),
                new QuestDef("sword_forging_materials", ns + "jingtie_motherstone", 2, spirit, 12)
            )),
            Map.entry("saber_cultivator", List.of(
                new QuestDef("saber_sharpening", "minecraft:flint", 8, ns + "low_saber_grindstone", 1),
                new QuestDef("saber_forging_materials", ns + "jingtie_motherstone", 2, spirit, 12),
                new QuestDef("saber_spiritual_tempering", ns + "yunwen_silver_crystal", 2, spirit, 14)
            )),
            Map.entry("demonic_cultivator", List.of(
                new QuestDef("demonic_blood_crystal", ns + "blood_crystal", 5, spirit, 20),
                new QuestDef("demonic_ritual", ns + "blood_crystal", 8, spirit, 32),
                new QuestDef("demonic_secret_trade", ns + "lethal_poison", 3, spirit, 9)
            )),
            Map.entry("artifact_cultivator", List.of(
                new QuestDef("artifact_refined_iron", ns + "jingtie_motherstone", 3, medium, 12),
                new QuestDef("artifact_cloud_silver", ns + "yunwen_silver_crystal", 3, medium, 16),
                new QuestDef("artifact_spirit_scale", ns + "lingjiao_scale", 2, medium, 14)
            )),
            Map.entry("corpse_cultivator", List.of(
                new QuestDef("corpse_suppress_qi", ns + "zhenshi_talisman", 3, spirit, 30),
                new QuestDef("corpse_ritual", ns + "blood_crystal", 6, spirit, 24),
                new QuestDef("corpse_refining_material", ns + "lethal_poison", 2, spirit, 6)
            )),
            Map.entry("body_cultivator", List.of(
                new QuestDef("body_blood_qi", ns + "blood_qi_pill", 3, medium, 12),
                new QuestDef("body_tempering", ns + "blood_crystal", 6, spirit, 24),
                new QuestDef("body_spiritual_medicine", ns + "jinwen_fruit", 3, spirit, 16)
            )),
            Map.entry("clan_heir", List.of(
                new QuestDef("clan_medicine", ns + "jinwen_fruit", 4, spirit, 22),
                new QuestDef("clan_rare_materials", ns + "lingjiao_scale", 2, medium, 14),
                new QuestDef("clan_commission", ns + "yunwen_silver_crystal", 2, medium, 11)
            )),
            Map.entry("royal", List.of(
                new QuestDef("royal_medicine", ns + "xuanbing_lotus", 3, spirit, 25),
                new QuestDef("royal_treasure", ns + "lingjiao_scale", 2, medium, 15),
                new QuestDef("royal_artifact", ns + "yunwen_silver_crystal", 4, medium, 24)
            )),
            Map.entry("wanted", List.of(
                new QuestDef("wanted_poison", ns + "lethal_poison", 4, spirit, 12),
                new QuestDef("wanted_blood_crystal", ns + "blood_crystal", 8, spirit, 34),
                new QuestDef("wanted_destroy_evidence", ns + "wanted_order", 3, spirit, 5)
            ))
        );
    }

    private static void ensureFirstQuestRewardStock(PathfinderMob npc, CompoundTag profile) {
        // getFirst throws if the quest pool is empty, so every pool must hold at least one quest.
        QuestDef firstQuest = questPool(npc).getFirst();
        Item reward = item(firstQuest.rewardItemId());
        if (reward == Items.AIR) return;
        List<ItemStack> inventory = inventory(npc);
        int existing = countInventoryItem(inventory, reward);
        boolean changed = false;
        // Tops up the reward item in stacks no larger than its max stack size until the first
        // quest's reward is covered.
        while (existing < firstQuest.rewardCount()) {
            // Example: 12 spirit stones needed with 5 held gives one insert of 7.
            int amount = Math.min(firstQuest.rewardCount() - existing, reward.getDefaultMaxStackSize());
            insertInventory(inventory, new ItemStack(reward, amount));
            int updated = countInventoryItem(inventory, reward);
            // Stops once an insert adds nothing, i.e. the 27 slots are full, which would otherwise
            // loop forever.
            if (updated <= existing) break;
            existing = updated;
            changed = true;
        }
        if (changed) writeInventory(npc, profile, inventory);
        // The stock flag is cleared even when nothing was added.
        profile.remove("QuestRewardStockedId");
    }

    private static boolean isCurrencyItem(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        return id != null && (
            "immortal_cultivation_mod".equals(id.getNamespace()) && "copper_coin".equals(id.getPath())
                || "immortal_cultivation_mod".equals(id.getNamespace()) && ("spirit_stone".equals(id.getPath()) || "medium_spirit_stone".equals(id.getPath()) || "high_spirit_stone".equals(id.getPath()))
        );
    }

    private static NpcTradePrice tradePriceFor(PathfinderMob npc, ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        NpcTradePrice listed = id == null ? null : NPC_TRADE_PRICES.get(id.toString());
        // Mod items without a listed price use the system shop price instead of the rarity
        // fallback below.
        if (listed == null && id != null && "immortal_cultivation_mod".equals(id.getNamespace())) {
            return systemShopTradePrice(npc, stack);
        }
        int fallbackPrice;
        if (listed != null) {
            fallbackPrice = listed.price();
        } else {
            fallbackPrice = switch (CultivationItemRarity.of(stack)) {
                case COMMON -> 2;
                case UNCOMMON -> 4;
                case RARE -> 8;
                case EPIC -> 16;
            };
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food != null) {
                // Food raises the price to one coin per three nutrition, rounded half up, e.g.
                // nutrition 8 gives 3; it never lowers the rarity price.
                fallbackPrice = Math.max(fallbackPrice, Math.max(1, (food.nutrition() + 1) / 3));
            }
        }
        // Fanren always take copper coins, even for listed items, using the listed amount or the
        // fallback clamped to 1..64.
        if ("fanren".equals(archetypeOf(npc))) {
            return new NpcTradePrice("immortal_cultivation_mod:copper_coin", Mth.clamp(fallbackPrice, 1, 64));
        }
        // Other archetypes use the listed currency and amount unchanged, with no clamp.
        if (listed != null) return listed;
        String currency = switch (CultivationItemRarity.of(stack)) {
            case COMMON -> "immortal_cultivation_mod:copper_coin";
            case UNCOMMON -> "immortal_cultivation_mod:spirit_stone";
            case RARE -> "immortal_cultivation_mod:medium_spirit_stone";
            case EPIC -> "immortal_cultivation_mod:high_spirit_stone";
        };
        return new NpcTradePrice(currency, Mth.clamp(fallbackPrice, 1, 64));
    }

    private static NpcTradePrice systemShopTradePrice(PathfinderMob npc, ItemStack stack) {
        // Floors the price at 1 so the NPC never asks for zero or a negative amount.
        int points = Math.max(1, SystemShopPrices.price(stack));
        // The fanren archetype trades only in copper coins, at the full point price with no
        // conversion.
        if ("fanren".equals(archetypeOf(npc))) {
            return new NpcTradePrice("immortal_cultivation_mod:copper_coin", points);
        }
        // Picks the largest stone whose value divides the point price exactly, e.g. 3000 gives 3
        // high stones, 250 gives 25 spirit stones, 7 gives 7 copper coins.
        if (points >= 1000 && points % 1000 == 0) {
            return new NpcTradePrice("immortal_cultivation_mod:high_spirit_stone", points / 1000);
        }
        if (points >= 100 && points % 100 == 0) {
            return new NpcTradePrice("immortal_cultivation_mod:medium_spirit_stone", points / 100);
        }
        if (points >= 10 && points % 10 == 0) {
            return new NpcTradePrice("immortal_cultivation_mod:spirit_stone", points / 10);
        }
        return new NpcTradePrice("immortal_cultivation_mod:copper_coin", points);
    }

    public static int systemPointPrice(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return 0;
        String itemId = id.toString();
        if ("immortal_cultivation_mod:spirit_stone".equals(itemId)) return 1;
        if ("immortal_cultivation_mod:medium_spirit_stone".equals(itemId)) return 10;
        if ("immortal_cultivation_mod:high_spirit_stone".equals(itemId)) return 100;
        if ("immortal_cultivation_mod:copper_coin".equals(itemId)) return 1;
        boolean vanilla = "minecraft".equals(id.getNamespace());
        // Ordinary vanilla food has a flat price of 3 points; golden apples are excluded so they
        // fall through to the listed, benchmark or rarity pricing below.
        if (vanilla && stack.has(DataComponents.FOOD)
            && !stack.is(Items.GOLDEN_APPLE)
            && !stack.is(Items.ENCHANTED_GOLDEN_APPLE)) {
            return 3;
        }
        NpcTradePrice listed = NPC_TRADE_PRICES.get(itemId);
        if (listed != null) {
            int price = listed.price() * systemCurrencyValue(listed.currencyItemId());
            int clamped = Mth.clamp(price, 1, 1_000_000);
            if (!vanilla) return clamped;
            int comparablePrice = benchmarkSystemPointPrice(stack, id);
            // A listed vanilla item is capped at the discounted price of comparable items, so it
            // never costs more than half of what matching benchmarks cost.
            return comparablePrice <= 0 ? clamped : Math.min(clamped, discountedVanillaPrice(comparablePrice));
        }
        int benchmarkPrice = benchmarkSystemPointPrice(stack, id);
        if (benchmarkPrice > 0) {
            int price = vanilla ? discountedVanillaPrice(benchmarkPrice) : benchmarkPrice;
            // Vanilla food that reaches the benchmark path keeps the same floor of 3 as ordinary
            // food, even after the discount.
            if (vanilla && stack.has(DataComponents.FOOD)) {
                price = Math.max(3, price);
            }
            return price;
        }
        // Items with no listed price and no benchmark are priced by rarity gift value, clamped to
        // 1..1,000,000.
        int value = Mth.clamp(CultivationItemRarity.giftValue(stack), 1, 1_000_000);
        return vanilla ? discountedVanillaPrice(value) : value;
    }

    private static int discountedVanillaPrice(int comparableModPrice) {
        if (comparableModPrice <= 1) {
            return 1;
        }
        // Roughly halves the comparable mod price but always stays at least one point below it and
        // never under 1, e.g. 9 gives 4, 2 gives 1, 3 gives 1.
        return Math.max(1, Math.min(comparableModPrice - 1, comparableModPrice / 2));
    }

    // Relaxes the group, exact-level and mod-only constraints in turn until some benchmark matches.
    private static int benchmarkSystemPointPrice(ItemStack stack, ResourceLocation id) {
        int itemLevel = CultivationItemRarity.giftValue(stack);
        String group = systemPriceGroup(stack, id);
        List<SystemPriceBenchmark> benchmarks = systemPriceBenchmarks();
        int price = benchmarkPrice(benchmarks, itemLevel, group, true, true, true);
        if (price <= 0) price = benchmarkPrice(benchmarks, itemLevel, group, false, true, true);
        if (price <= 0) price = benchmarkPrice(benchmarks, itemLevel, group, true, false, true);
        if (price <= 0) price = benchmarkPrice(benchmarks, itemLevel, group, false, false, true);
        if (price <= 0) price = benchmarkPrice(benchmarks, itemLevel, group, true, true, false);
        if (price <= 0) price = benchmarkPrice(benchmarks, itemLevel, group, false, true, false);
        if (price <= 0) price = benchmarkPrice(benchmarks, itemLevel, group, true, false, false);
        if (price <= 0) price = benchmarkPrice(benchmarks, itemLevel, group, false, false, false);
        return Mth.clamp(price, 0, 1_000_000);
    }

    // Median price of the benchmarks closest in item level that pass the given filters; 0 if none.
    private static int benchmarkPrice(List<SystemPriceBenchmark> benchmarks, int itemLevel, String group,
                                      boolean sameGroup, boolean exactLevel, boolean modOnly) {
        int nearestDiff = Integer.MAX_VALUE;
        List<Integer> nearestPrices = new ArrayList<>();
        for (SystemPriceBenchmark benchmark : benchmarks) {
            if (modOnly && !benchmark.modItem()) continue;
            if (sameGroup && !group.equals(benchmark.group())) continue;
            int diff = Math.abs(itemLevel - benchmark.itemLevel());
            // With exactLevel set, only benchmarks at the same item level count; otherwise the
            // closest level wins even when it is far off.
            if (exactLevel && diff != 0) continue;
            // A strictly closer level discards every price collected so far, so only the prices
            // tied at the smallest level gap survive to the median.
            if (diff < nearestDiff) {
                nearestDiff = diff;
                nearestPrices.clear();
            }
            if (diff == nearestDiff) {
                nearestPrices.add(benchmark.price());
            }
        }
        if (nearestPrices.isEmpty()) return 0;
        nearestPrices.sort(Integer::compareTo);
        int middle = nearestPrices.size() / 2;
        if ((nearestPrices.size() & 1) == 1) {
            return nearestPrices.get(middle);
        }
        // Averages the two middle prices in long so their sum cannot overflow int; prices are
        // already capped at 1,000,000, e.g. 7 and 10 give 8 after truncation.
        return (int) (((long) nearestPrices.get(middle - 1) + (long) nearestPrices.get(middle)) / 2L);
    }

    // Lazily builds the benchmark list from the listed trade prices, once.
    private static List<SystemPriceBenchmark> systemPriceBenchmarks() {
        // Double-checked lazy init: the volatile read lets callers skip the lock once the list is
        // published.
        List<SystemPriceBenchmark> result = systemPriceBenchmarks;
        if (result != null) {
            return result;
        }
        synchronized (NpcProfile.class) {
            if (systemPriceBenchmarks == null) {
                List<SystemPriceBenchmark> benchmarks = new ArrayList<>();
                for (Map.Entry<String, NpcTradePrice> entry : NPC_TRADE_PRICES.entrySet()) {
                    ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
                    if (id == null) continue;
                    Item item = BuiltInRegistries.ITEM.get(id);
                    // Skips ids that resolve to air, so stale or unknown listed items add no
                    // benchmark.
                    if (item == Items.AIR) continue;
                    ItemStack stack = item.getDefaultInstance();
                    NpcTradePrice tradePrice = entry.getValue();
                    // Converts the listed price to spirit-stone points and clamps it, the same way
                    // systemPointPrice prices listed items.
                    int points = Mth.clamp(tradePrice.price() * systemCurrencyValue(tradePrice.currencyItemId()), 1, 1_000_000);
                    benchmarks.add(new SystemPriceBenchmark(
                            CultivationItemRarity.giftValue(stack),
                            systemPriceGroup(stack, id),
                            points,
                            "immortal_cultivation_mod".equals(id.getNamespace())
                    ));
                }
                // Published only after it is fully built, as an unmodifiable copy, so no thread
                // sees a half-filled list.
                systemPriceBenchmarks = List.copyOf(benchmarks);
            }
            return systemPriceBenchmarks;
        }
    }

    private static String systemPriceGroup(ItemStack stack, ResourceLocation id) {
        String path = id.getPath();
        // Order matters: pill and spell names win over the block and damageable checks, and
        // anything that is not armor or damageable falls back to material.
        if (isPillPath(path)) {
            return "pill";
        }
        if (path.endsWith("_scroll") || path.endsWith("_method") || path.contains("manual")) {
            return "spell";
        }
        if (stack.getItem() instanceof BlockItem) {
            return "block";
        }
        // Armor and damageable items are grouped as weapon.
        if (!(stack.getItem() instanceof ArmorItem) && !stack.isDamageableItem()) {
            return "material";
        }
        return "weapon";
    }

    private static boolean isPillPath(String path) {
        return path.equals("pill")
                || path.endsWith("_pill")
                || path.contains("potion")
                || path.contains("elixir");
    }

    /**
     * Value in spirit-stone points. Copper coins, spirit stones and any unknown id all count as 1.
     */
    private static int systemCurrencyValue(String currencyItemId) {
        if ("immortal_cultivation_mod:medium_spirit_stone".equals(currencyItemId)) {
            return 10;
        }
        if ("immortal_cultivation_mod:high_spirit_stone".equals(currencyItemId)) {
            return 100;
        }
        return 1;
    }

    static List<ItemStack> inventory(PathfinderMob npc) {
        // Always returns a list of exactly 27 slots, empty where the profile has no entry.
        List<ItemStack> items = new ArrayList<>(27);
        for (int i = 0; i < 27; i++) items.add(ItemStack.EMPTY);
        ListTag list = profile(npc).getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getInt("Slot");
            // Entries with a slot outside 0..26 or with no stack are dropped; a repeated slot
            // keeps its last entry.
            if (slot >= 0 && slot < 27 && entry.contains("Stack")) {
                items.set(slot, ItemStack.parseOptional(npc.registryAccess(), entry.getCompound("Stack")));
            }
        }
        return items;
    }

    static void writeInventory(PathfinderMob npc, CompoundTag profile, List<ItemStack> inventory) {
        ListTag list = new ListTag();
        for (int i = 0; i < Math.min(27, inventory.size()); i++) {
            ItemStack stack = inventory.get(i);
            // Empty slots are not written; reading back restores them as empty.
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", i);
            entry.put("Stack", stack.saveOptional(npc.registryAccess()));
            list.add(entry);
        }
        profile.put("Inventory", list);
    }

    private static boolean insertInventory(List<ItemStack> inventory, ItemStack stack) {
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack existing = inventory.get(i);
            // Fills partial matching stacks first and changes them in place, then puts any
            // remainder into the first empty slot.
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)
                    && existing.getCount() < existing.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(move);
                stack.shrink(move);
                if (stack.isEmpty()) return true;
            }
        }
        for (int i = 0; i < inventory.size(); i++) {
            if (inventory.get(i).isEmpty()) {
                inventory.set(i, stack.copy());
                return true;
            }
        }
        // Returns false when no empty slot is left. Any part already merged stays merged, and the
        // passed stack has been shrunk.
        return false;
    }

    private static int countInventoryItem(List<ItemStack> inventory, Item item) {
        // Air always counts as zero, so an air reward never looks stocked.
        if (item == Items.AIR) return 0;
        int total = 0;
        for (ItemStack stack : inventory) {
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    private record NpcTradePrice(String currencyItemId, int price) {}

    private record SystemPriceBenchmark(int itemLevel, String group, int price, boolean modItem) {}

    private record QuestDef(String id, String requiredItemId, int requiredCount, String rewardItemId, int rewardCount) {}
}
