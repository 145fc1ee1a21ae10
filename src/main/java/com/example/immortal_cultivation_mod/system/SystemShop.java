/*
 * Runs a per-player point shop whose state lives in a "Shop" compound inside OuterSystemData. A
 * catalog is built lazily from the item registry, priced by SystemShopPrices and given a stock
 * tier and a category. buy, recycle and submitRequest move points and items between player and
 * shop. The mutating methods read the player's data, edit a copy of the Shop compound, put it back
 * and save. buy, submitRequest and writeClientState call ensureDay first, so an expired refresh
 * window resets limited stock and regenerates the three delivery requests before anything is read.
 */
package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.item.ManifestedWeaponItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.TalismanFormulaItem;
import com.example.immortal_cultivation_mod.item.TalismanItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.ShulkerBoxBlock;

import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class SystemShop {
    /**
     * Keys of the Shop compound and of each request compound; renaming one makes data saved under
     * the old key unreadable.
     */
    private static final String SHOP = "Shop";
    private static final String POINTS = "Points";
    private static final String DAY = "Day";
    private static final String NEXT_REFRESH_AT = "NextRefreshAt";
    private static final String PURCHASES = "Purchases";
    private static final String UNIQUE_BOUGHT = "UniqueBought";
    private static final String REQUESTS = "Requests";
    private static final String REQUEST_ITEM = "Item";
    private static final String REQUEST_COUNT = "Count";
    private static final String REQUEST_REWARD = "Reward";
    private static final String REQUEST_COMPLETE = "Complete";
    /**
     * Share of catalog price paid when recycling, also used as the request deposit floor; price 50
     * × 10 items × 20 / 100 = 100 points.
     */
    private static final int RECYCLE_PERCENT = 20;
    /**
     * Share of catalog price paid for a completed request; price 50 × 10 items × 35 / 100 = 175
     * points.
     */
    private static final int REQUEST_PERCENT = 35;
    /**
     * 20 min × 60 s × 1000 ms = 1,200,000 ms between refreshes.
     */
    private static final long REFRESH_INTERVAL_MILLIS = 20L * 60L * 1000L;

    // Items with these IDs can be bought only once per player and never restock.
    private static final List<String> NON_REFRESHABLE_ITEM_IDS = List.of(
            "immortal_cultivation_mod:reincarnation_true_art_method",
            "immortal_cultivation_mod:tuntian_demon_art_method",
            "minecraft:dragon_egg",
            "blood_demon_huashen_method",
            "dari_bati_method",
            "hanti_bingqin_method",
            "reincarnation_true_art_method",
            "tuntian_demon_art_method",
            "corpse_refining_secret",
            "qianli_chuanxun_talisman",
            "xuanyan_fenjie_talisman",
            "wuyue_bie_talisman",
            "jinkong_talisman");

    /**
     * Price bands run contiguously from 1 to 1,000,000,000; a non-unique price outside them makes
     * stockTier and dailyStock throw, which aborts catalog building. Minimum and maximum stock are
     * equal in every rule, so each band yields a fixed daily stock, and -1/-1 means unlimited.
     */
    private static final List<DailyStockRule> DAILY_STOCK_RULES = List.of(
            new DailyStockRule(1, 9, StockTier.COMMON, -1, -1),
            new DailyStockRule(10, 99, StockTier.COMMON, 128, 128),
            new DailyStockRule(100, 999, StockTier.UNCOMMON, 64, 64),
            new DailyStockRule(1_000, 9_999, StockTier.UNCOMMON, 32, 32),
            new DailyStockRule(10_000, 99_999, StockTier.RARE, 16, 16),
            new DailyStockRule(100_000, 999_999, StockTier.RARE, 8, 8),
            new DailyStockRule(1_000_000, 9_999_999, StockTier.RARE, 4, 4),
            new DailyStockRule(10_000_000, 99_999_999, StockTier.RARE, 2, 2),
            new DailyStockRule(100_000_000, 1_000_000_000, StockTier.RARE, 1, 1));

    /**
     * The id is sent to the client as "Rarity"; UNIQUE is assigned only through
     * NON_REFRESHABLE_ITEM_IDS, since DailyStockRule rejects it.
     */
    public enum StockTier {
        COMMON("common"),
        UNCOMMON("uncommon"),
        RARE("rare"),
        UNIQUE("unique");

        private final String id;

        StockTier(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    /**
     * The id is sent to the client as "Category"; catalog order comes from categoryOrder, not from
     * declaration order.
     */
    public enum Category {
        MATERIAL("material"),
        PILL("pill"),
        FOOD("food"),
        TALISMAN("talisman"),
        WEAPON("weapon"),
        ACCESSORY("accessory"),
        SPELL("spell"),
        FORMATION("formation"),
        BLOCK("block");

        private final String id;

        Category(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    /**
     * The id is the full registry key string and is also the key in catalogById, in Purchases, in
     * UniqueBought and in a request's Item field.
     */
    public record CatalogEntry(
            String id,
            Item item,
            int price,
            StockTier stockTier,
            Category category) {
    }

    /**
     * Compared against the registry path only, so an entry excludes items with that path in any
     * namespace.
     */
    private static final Set<String> DENIED_PATHS = Set.of(
            "air", "barrier", "bedrock", "command_block", "chain_command_block", "repeating_command_block",
            "command_block_minecart", "structure_block", "structure_void", "jigsaw", "debug_stick",
            "light", "knowledge_book", "end_portal_frame", "reinforced_deepslate",
            "spawner", "trial_spawner", "vault",
            "debug_stat_editor",
            "heavy_iron_bracer_chestplate_debug",
            "yaoyuan_fist_bone_chestplate_debug",
            "spell_model_metal_needle", "spell_model_metal_blade", "spell_model_thorns",
            "spell_model_vines", "spell_model_earth_spear", "spell_model_mountain_seal",
            "spell_model_mountain_pillar", "spell_model_mountain_cliff", "spell_model_mountain_spire",
            "spell_model_metal_spear", "spell_model_metal_broad_blade", "spell_model_metal_hook_blade",
            "spell_model_wanfeng_metal_bloom", "spell_model_water_crescent", "spell_model_wave",
            "spell_model_ice_spike", "spell_model_xuanyan_plate", "spell_model_solar_orb",
            "spell_model_solar_halo",
            "zhenshi_seal_helmet", "talisman_formula",
            "system", "lottery_ticket", "great_creation_shard", "ashes", "infinite_spirit_stone",
            "mysterious_ring", "noob_hat", "wanted_order", "family_token", "royal_token",
            "lianqi_cultivator_spawn_egg", "zhuji_cultivator_spawn_egg", "jindan_cultivator_spawn_egg",
            "fanren_npc_spawn_egg", "hotel_npc_spawn_egg", "crimson_scale_flame_lizard_spawn_egg",
            "crimson_sky_flame_flood_dragon_spawn_egg", "blood_ape_demon_general_spawn_egg",
            "zhuji_vault_guardian_spawn_egg", "jindan_vault_guardian_spawn_egg",
            "azure_spirit_silkworm_spawn_egg", "kongming_beetle_spawn_egg", "thunderhorn_rock_badger_spawn_egg",
            "frostspine_cave_bear_spawn_egg",
            "magic_center_block", "magic_circle_block", "dead_skeleton");

    /**
     * Both caches are set together under the class lock; null means the next catalog() call
     * rebuilds them.
     */
    private static volatile List<CatalogEntry> catalog;
    private static volatile Map<String, CatalogEntry> catalogById;

    private SystemShop() {
    }

    /**
     * Clears both caches under the same lock that catalog() builds them with, so the next lookup
     * rebuilds from the registry.
     */
    static void invalidateCatalog() {
        synchronized (SystemShop.class) {
            catalog = null;
            catalogById = null;
        }
    }

    /**
     * The refresh runs when Day or the Requests list is missing, when the deadline has passed (a
     * missing NextRefreshAt reads as 0), or when the deadline is more than one interval ahead, as
     * after the system clock moves back. Only Day, NextRefreshAt, Purchases and Requests are
     * overwritten, so Points and UniqueBought survive. Data is saved only when a refresh happens.
     */
    public static void ensureDay(ServerPlayer player) {
        CompoundTag data = OuterSystemData.read(player);
        CompoundTag shop = data.getCompound(SHOP).copy();
        long now = System.currentTimeMillis();
        long nextRefresh = shop.getLong(NEXT_REFRESH_AT);
        boolean needsRefresh = !shop.contains(DAY) || !shop.contains(REQUESTS, Tag.TAG_LIST)
                || nextRefresh <= now || nextRefresh > now + REFRESH_INTERVAL_MILLIS;
        if (needsRefresh) {
            // Day holds the refresh timestamp in milliseconds, not a calendar day; it seeds both
            // dailyStock and the request generator.
            long day = now;
            shop.putLong(DAY, day);
            shop.putLong(NEXT_REFRESH_AT, now + REFRESH_INTERVAL_MILLIS);
            shop.put(PURCHASES, new CompoundTag());
            shop.put(REQUESTS, generateRequests(player, day));
            data.put(SHOP, shop);
            OuterSystemData.save(player, data);
        }
    }

    /**
     * Calls ensureDay and then re-reads the data, so the client sees post-refresh values; the
     * catalog is optional because it lists every entry.
     */
    public static void writeClientState(ServerPlayer player, CompoundTag tag, boolean includeCatalog) {
        ensureDay(player);
        CompoundTag shop = OuterSystemData.read(player).getCompound(SHOP);
        tag.putLong("ShopPoints", shop.getLong(POINTS));
        tag.putLong("ShopDay", shop.getLong(DAY));
        long remainingMillis = Math.max(0L, shop.getLong(NEXT_REFRESH_AT) - System.currentTimeMillis());
        // Rounds up, so 1,001 ms left shows as 2 s, and clamps to the int range.
        tag.putInt("ShopRefreshSeconds", (int) Math.min(Integer.MAX_VALUE, (remainingMillis + 999L) / 1000L));
        tag.put("ShopPurchases", shop.getCompound(PURCHASES).copy());
        tag.put("ShopUniqueBought", shop.getList(UNIQUE_BOUGHT, Tag.TAG_STRING).copy());
        tag.put("ShopRequests", shop.getList(REQUESTS, Tag.TAG_COMPOUND).copy());
        if (includeCatalog) {
            ListTag entries = new ListTag();
            for (CatalogEntry entry : catalog()) {
                CompoundTag item = new CompoundTag();
                item.putString("Id", entry.id());
                item.putInt("Price", entry.price());
                item.putString("Rarity", entry.stockTier().id());
                item.putString("Category", entry.category().id());
                entries.add(item);
            }
            tag.put("ShopCatalog", entries);
        }
    }

    /**
     * Buys a single item.
     */
    public static void buy(ServerPlayer player, String entryId) {
        buy(player, entryId, false);
    }

    /**
     * Checks run in order: shop active, refresh, catalog lookup, stock, then points; nothing is
     * given or charged if one fails. With purchaseStack the quantity is the item's max stack size,
     * clipped to limited stock. Example: price 10, stack size 64, remaining 128 gives 64 items for
     * 640 points, while remaining 20 gives 20 for 200.
     */
    public static void buy(ServerPlayer player, String entryId, boolean purchaseStack) {
        if (!isShopActive(player)) return;
        ensureDay(player);
        CatalogEntry entry = byId().get(entryId);
        if (entry == null) {
            fail(player, "message.immortal_cultivation_mod.system.shop.restricted");
            return;
        }
        CompoundTag data = OuterSystemData.read(player);
        CompoundTag shop = data.getCompound(SHOP).copy();
        long points = shop.getLong(POINTS);
        // -1 means unlimited, 0 sold out, otherwise the count left in this refresh window.
        int remaining = remainingStock(player, shop, entry);
        if (remaining == 0) {
            fail(player, "message.immortal_cultivation_mod.system.shop.no_stock");
            return;
        }
        ItemStack result = new ItemStack(entry.item());
        int quantity = purchaseStack ? result.getMaxStackSize() : 1;
        if (remaining > 0) quantity = Math.min(quantity, remaining);
        // Long arithmetic: a price near 1,000,000,000 times 64 would overflow int.
        long totalCost = (long) entry.price() * quantity;
        if (points < totalCost) {
            fail(player, "message.immortal_cultivation_mod.system.shop.no_points");
            return;
        }
        result.setCount(quantity);
        ManifestedWeaponItem.bindToOwner(result, player);
        // Captured before the inventory add, which can use up the stack's count and leave nothing
        // to name.
        Component name = result.getHoverName();
        // Whatever did not fit in the inventory is dropped at the player.
        if (!player.getInventory().add(result)) player.drop(result, false);
        shop.putLong(POINTS, points - totalCost);
        // Unique buys go into UniqueBought, which refreshes never clear. Limited buys add to
        // Purchases, which each refresh resets. Unlimited buys are not recorded.
        if (entry.stockTier() == StockTier.UNIQUE) {
            ListTag uniqueBought = shop.getList(UNIQUE_BOUGHT, Tag.TAG_STRING).copy();
            if (!containsString(uniqueBought, entry.id())) uniqueBought.add(StringTag.valueOf(entry.id()));
            shop.put(UNIQUE_BOUGHT, uniqueBought);
        } else if (maxStock(entry, shop.getLong(DAY)) >= 0) {
            CompoundTag purchases = shop.getCompound(PURCHASES).copy();
            purchases.putInt(entry.id(), purchases.getInt(entry.id()) + quantity);
            shop.put(PURCHASES, purchases);
        }
        data.put(SHOP, shop);
        OuterSystemData.save(player, data);
        // Syncs the changed inventory to the client.
        player.containerMenu.broadcastChanges();
        player.displayClientMessage(quantity == 1
                ? Component.translatable("message.immortal_cultivation_mod.system.shop.bought", name, totalCost)
                : Component.translatable("message.immortal_cultivation_mod.system.shop.bought_multiple",
                        name, quantity, totalCost), true);
    }

    /**
     * index addresses the main inventory list. The whole stack is sold at 20% of price × count
     * with a floor of 1, so price 3 × 1 item gives 0 and is paid as 1. Points go through addPoints
     * with their own read and save, not through ensureDay.
     */
    public static void recycle(ServerPlayer player, int index) {
        if (!isShopActive(player) || index < 0 || index >= player.getInventory().items.size()) return;
        ItemStack stack = player.getInventory().items.get(index);
        // Lookup uses the same registry id string as CatalogEntry.id.
        CatalogEntry entry = stack.isEmpty() ? null : byId().get(itemId(stack.getItem()));
        if (entry == null || !isSellable(stack)) {
            fail(player, "message.immortal_cultivation_mod.system.shop.restricted");
            return;
        }
        int count = stack.getCount();
        long points = Math.max(1L, (long) entry.price() * count * RECYCLE_PERCENT / 100L);
        stack.shrink(count);
        addPoints(player, points);
        player.containerMenu.broadcastChanges();
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.system.shop.recycled", points), true);
    }

    /**
     * Pays a request from the current list once: a completed request returns early until the next
     * refresh replaces the list. Only sellable stacks in the main inventory count toward the
     * required amount.
     */
    public static void submitRequest(ServerPlayer player, int index) {
        if (!isShopActive(player)) return;
        ensureDay(player);
        CompoundTag data = OuterSystemData.read(player);
        CompoundTag shop = data.getCompound(SHOP).copy();
        ListTag requests = shop.getList(REQUESTS, Tag.TAG_COMPOUND).copy();
        if (index < 0 || index >= requests.size()) return;
        CompoundTag request = requests.getCompound(index).copy();
        if (request.getBoolean(REQUEST_COMPLETE)) return;
        CatalogEntry entry = byId().get(request.getString(REQUEST_ITEM));
        int requiredCount = request.getInt(REQUEST_COUNT);
        if (entry == null || countSellable(player, entry.item()) < requiredCount) {
            fail(player, "message.immortal_cultivation_mod.system.shop.request_missing");
            return;
        }
        // Safe to remove without checking the result, because the count was verified just above
        // against the same isSellable filter.
        removeSellable(player, entry.item(), requiredCount);
        long reward = request.getLong(REQUEST_REWARD);
        request.putBoolean(REQUEST_COMPLETE, true);
        requests.set(index, request);
        shop.put(REQUESTS, requests);
        // safeAdd caps the balance at Long.MAX_VALUE instead of wrapping.
        shop.putLong(POINTS, safeAdd(shop.getLong(POINTS), reward));
        data.put(SHOP, shop);
        OuterSystemData.save(player, data);
        player.containerMenu.broadcastChanges();
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.system.shop.request_paid", reward), true);
    }

    /**
     * Returns -1 for unlimited, 0 or 1 for unique entries based on UniqueBought, and otherwise the
     * day's maximum minus purchases, never below 0.
     */
    public static int remainingStock(ServerPlayer player, CompoundTag shop, CatalogEntry entry) {
        int max = maxStock(entry, shop.getLong(DAY));
        if (max < 0) return -1;
        if (entry.stockTier() == StockTier.UNIQUE) {
            return containsString(shop.getList(UNIQUE_BOUGHT, Tag.TAG_STRING), entry.id()) ? 0 : 1;
        }
        int purchased = shop.getCompound(PURCHASES).getInt(entry.id());
        return Math.max(0, max - purchased);
    }

    /**
     * Unique entries always allow one; others take the price band's stock for the given day.
     */
    public static int maxStock(CatalogEntry entry, long day) {
        if (entry.stockTier() == StockTier.UNIQUE) return 1;
        return dailyStock(entry.id(), entry.price(), day);
    }

    /**
     * The first band containing the price decides; a price outside every band throws.
     */
    public static int dailyStock(String itemId, int price, long day) {
        for (DailyStockRule rule : DAILY_STOCK_RULES) {
            if (rule.includes(price)) return rule.stock(itemId, day);
        }
        throw new IllegalStateException("Missing daily stock rule for price " + price);
    }

    /**
     * One price band with its tier and daily stock range; the constructor rejects bad bands at
     * class initialisation.
     */
    private record DailyStockRule(
            int minimumPrice,
            int maximumPrice,
            StockTier stockTier,
            int minimumStock,
            int maximumStock) {

        private DailyStockRule(
                int minimumPrice,
                int maximumPrice,
                StockTier stockTier,
                int minimumStock,
                int maximumStock) {
            // Prices must start at 1 with a non-empty range; UNIQUE is refused here.
            boolean validRange = minimumPrice >= 1
                    && maximumPrice >= minimumPrice;
            // Unique stock is decided by item ID, never by a price range.
            if (!validRange || stockTier == StockTier.UNIQUE) {
                throw new IllegalArgumentException("Invalid daily stock price range: "
                        + minimumPrice + "-" + maximumPrice);
            }
            // -1/-1 is the only accepted unlimited form; otherwise both bounds are non-negative
            // and minimum ≤ maximum.
            boolean unlimited = minimumStock == -1 && maximumStock == -1;
            if (!unlimited && (minimumStock < 0 || maximumStock < minimumStock)) {
                throw new IllegalArgumentException("Invalid daily stock amount for "
                        + stockTier);
            }
            this.minimumPrice = minimumPrice;
            this.maximumPrice = maximumPrice;
            this.stockTier = stockTier;
            this.minimumStock = minimumStock;
            this.maximumStock = maximumStock;
        }

        private boolean includes(int price) {
            return price >= minimumPrice && price <= maximumPrice;
        }

        private int stock(String itemId, long day) {
            // -1 means unlimited stock; otherwise pick a per-item, per-day amount inside the range.
            if (minimumStock < 0) return -1;
            // Number of possible stock values; 1 when the bounds are equal.
            int range = maximumStock - minimumStock + 1;
            // floorMod keeps the offset in 0..range-1 even for a negative hash, so the amount
            // depends only on item id and Day. With equal bounds the offset is 0; price 500 gives
            // 64 every refresh.
            int offset = Math.floorMod(31 * itemId.hashCode() + Long.hashCode(day), range);
            return minimumStock + offset;
        }
    }

    /**
     * Double-checked build: the fast path reads the volatile field without locking. Under the lock
     * the registry is scanned, disallowed items and those with a price ≤ 0 are skipped, and the
     * rest get a tier and category. The list is frozen and catalogById is built from it before the
     * lock is released.
     */
    public static List<CatalogEntry> catalog() {
        List<CatalogEntry> result = catalog;
        if (result != null) return result;
        synchronized (SystemShop.class) {
            if (catalog == null) {
                List<CatalogEntry> entries = new ArrayList<>();
                for (Item item : BuiltInRegistries.ITEM) {
                    ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
                    if (key == null || !isCatalogAllowed(item, key)) continue;
                    ItemStack stack = item.getDefaultInstance();
                    int price = SystemShopPrices.price(stack);
                    if (price <= 0) continue;
                    entries.add(new CatalogEntry(key.toString(), item, price, stockTier(key, price),
                            category(item, key)));
                }
                // Sorted by category display order, this mod's items first, substring group, then
                // id as a tie-breaker, so the order is deterministic.
                entries.sort(Comparator.comparingInt((CatalogEntry entry) -> categoryOrder(entry.category()))
                        .thenComparingInt(SystemShop::namespaceOrder)
                        .thenComparingInt(SystemShop::catalogGroup)
                        .thenComparing(CatalogEntry::id));
                catalog = List.copyOf(entries);
                Map<String, CatalogEntry> byId = new HashMap<>();
                for (CatalogEntry entry : catalog) byId.put(entry.id(), entry);
                catalogById = Map.copyOf(byId);
            }
            return catalog;
        }
    }

    /**
     * A stack qualifies only if its item is in the catalog, it carries no name, custom data or
     * contents, and it has at most 75% wear: max 100 rejects damage 76 (304 > 300) and accepts 75.
     * The final check allows damage as the only changed component, so enchanted or otherwise
     * changed stacks are refused.
     */
    public static boolean isSellable(ItemStack stack) {
        if (stack.isEmpty() || !byId().containsKey(itemId(stack.getItem()))) return false;
        if (stack.has(DataComponents.CUSTOM_NAME)
                || stack.has(DataComponents.CUSTOM_DATA)
                || stack.has(DataComponents.CONTAINER)
                || stack.has(DataComponents.BUNDLE_CONTENTS)) {
            return false;
        }
        if (stack.isDamageableItem() && stack.getDamageValue() * 4 > stack.getMaxDamage() * 3) return false;
        return stack.getComponentsPatch().entrySet().stream()
                .allMatch(entry -> entry.getKey() == DataComponents.DAMAGE);
    }

    /**
     * Calling catalog() first ensures the map has been built.
     */
    private static Map<String, CatalogEntry> byId() {
        catalog();
        return catalogById;
    }

    /**
     * Picks up to three distinct non-unique, non-damageable entries via a Fisher–Yates shuffle
     * seeded from Day and the player's UUID, so one player gets the same requests for the same
     * Day. Counts are 12–32 for common, 4–12 for uncommon and 1–3 for rare, clipped to stack size.
     * The reward is 35% of value but at least the 20% recycle value plus 1. Example: price 10 × 20
     * items gives deposit 40 and reward 70; price 1 × 1 item gives deposit 1 and reward 2.
     */
    private static ListTag generateRequests(ServerPlayer player, long day) {
        List<CatalogEntry> available = catalog().stream()
                .filter(entry -> entry.stockTier() != StockTier.UNIQUE)
                .filter(entry -> !entry.item().getDefaultInstance().isDamageableItem())
                .toList();
        List<CatalogEntry> shuffled = new ArrayList<>(available);
        RandomSource random = RandomSource.create(day * 31L
                ^ player.getUUID().getMostSignificantBits()
                ^ player.getUUID().getLeastSignificantBits());
        for (int i = shuffled.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            CatalogEntry value = shuffled.get(i);
            shuffled.set(i, shuffled.get(j));
            shuffled.set(j, value);
        }
        ListTag result = new ListTag();
        Set<String> seen = new HashSet<>();
        for (CatalogEntry entry : shuffled) {
            // After three requests, later entries are skipped rather than breaking out of the
            // loop.
            if (result.size() >= 3 || !seen.add(entry.id())) continue;
            int count = switch (entry.stockTier()) {
                case COMMON -> 12 + random.nextInt(21);
                case UNCOMMON -> 4 + random.nextInt(9);
                case RARE -> 1 + random.nextInt(3);
                // Needed for an exhaustive switch; UNIQUE entries were filtered out above.
                case UNIQUE -> 1;
            };
            // The max with 1 keeps the count at least 1 even if the stack size reads 0.
            count = Math.min(count, Math.max(1, entry.item().getDefaultMaxStackSize()));
            long deposit = Math.max(1L, (long) entry.price() * count * RECYCLE_PERCENT / 100L);
            long reward = Math.max(deposit + 1L, (long) entry.price() * count * REQUEST_PERCENT / 100L);
            CompoundTag request = new CompoundTag();
            request.putString(REQUEST_ITEM, entry.id());
            request.putInt(REQUEST_COUNT, count);
            request.putLong(REQUEST_REWARD, reward);
            request.putBoolean(REQUEST_COMPLETE, false);
            result.add(request);
        }
        return result;
    }

    /**
     * Excludes air, spawn eggs, bundles, shulker boxes, debug items, denied paths, and items whose
     * default stack already carries container, bundle or custom data.
     */
    private static boolean isCatalogAllowed(Item item, ResourceLocation key) {
        String path = key.getPath();
        if (item == Items.AIR || item instanceof SpawnEggItem || item instanceof BundleItem
                || path.endsWith("_spawn_egg") || path.endsWith("_spell_scroll_block")
                || path.equals("painting_scroll") || path.endsWith("_painting_scroll")
                || path.contains("debug") || DENIED_PATHS.contains(path)) return false;
        if (item instanceof BlockItem blockItem
                && blockItem.getBlock() instanceof ShulkerBoxBlock) return false;
        ItemStack stack = item.getDefaultInstance();
        return !stack.has(DataComponents.CONTAINER)
                && !stack.has(DataComponents.BUNDLE_CONTENTS)
                && !stack.has(DataComponents.CUSTOM_DATA);
    }

    /**
     * Display order of categories, pills first and blocks last.
     */
    private static int categoryOrder(Category category) {
        return switch (category) {
            case PILL -> 0;
            case FOOD -> 1;
            case MATERIAL -> 2;
            case TALISMAN -> 3;
            case WEAPON -> 4;
            case ACCESSORY -> 5;
            case SPELL -> 6;
            case FORMATION -> 7;
            case BLOCK -> 8;
        };
    }

    /**
     * Items in this mod's namespace sort before all others within a category.
     */
    private static int namespaceOrder(CatalogEntry entry) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(entry.item());
        return key != null && "immortal_cultivation_mod".equals(key.getNamespace()) ? 0 : 1;
    }

    /**
     * Sub-orders entries within a category by substrings of the path; a missing key sorts last as
     * 99. Checks apply in order: in MATERIAL, "iron_ingot" gives 1, "red_dye" 2, "water_bucket" 3,
     * and edible materials 0 before any substring test.
     */
    private static int catalogGroup(CatalogEntry entry) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(entry.item());
        if (key == null) return 99;
        String path = key.getPath();
        ItemStack stack = entry.item().getDefaultInstance();
        return switch (entry.category()) {
            case PILL -> path.contains("potion") ? 0 : 1;
            case FOOD -> path.contains("cooked") || path.contains("meal") ? 1 : 0;
            case MATERIAL -> stack.has(DataComponents.FOOD) ? 0 :
                    (containsAny(path, "_ingot", "_nugget", "raw_", "diamond", "emerald", "coal",
                            "redstone", "lapis", "quartz", "amethyst") ? 1 :
                    (path.endsWith("_dye") ? 2 : (path.contains("bucket") ? 3 : 4)));
            case TALISMAN -> path.contains("formula") || path.contains("yujian") ? 1 : 0;
            case WEAPON -> containsAny(path, "sword", "spear", "dao", "knife", "whip", "trident", "mace", "bow") ? 0 :
                    (containsAny(path, "helmet", "chestplate", "leggings", "boots") ? 1 : 2);
            case ACCESSORY -> 0;
            case SPELL -> 0;
            case FORMATION -> path.contains("flag") ? 0 : 1;
            case BLOCK -> containsAny(path, "log", "wood", "planks", "stem") ? 0 :
                    (containsAny(path, "stone", "deepslate", "granite", "diorite", "andesite") ? 1 :
                    (containsAny(path, "dirt", "grass", "sand", "gravel", "clay", "mud") ? 2 :
                    (path.contains("glass") ? 3 : 4)));
        };
    }

    /**
     * True on the first needle found as a substring.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) if (value.contains(needle)) return true;
        return false;
    }

    /**
     * A listed id matches either the full key or the bare path, so a bare path marks that path
     * unique in every namespace.
     */
    private static StockTier stockTier(ResourceLocation key, int price) {
        // Listed IDs are one-time purchases; everything else is tiered by price.
        if (NON_REFRESHABLE_ITEM_IDS.contains(key.toString())
                || NON_REFRESHABLE_ITEM_IDS.contains(key.getPath())) return StockTier.UNIQUE;
        for (DailyStockRule rule : DAILY_STOCK_RULES) {
            if (rule.includes(price)) return rule.stockTier();
        }
        throw new IllegalStateException("Missing daily stock rule for price " + price);
    }
    /**
     * The first matching check wins, so order matters: a path ending in "_pill" becomes PILL even
     * when edible, food beats talisman, and armor or other damageable non-block items fall to
     * WEAPON.
     */
    private static Category category(Item item, ResourceLocation key) {
        String path = key.getPath();
        // The yujian variant is listed as a material rather than a weapon.
        if (path.equals("throwing_knife_yujian")) return Category.MATERIAL;
        if (path.equals("throwing_knife") || path.equals("manifested_talisman_sword")) return Category.WEAPON;
        if (path.equals("pill") || path.endsWith("_pill") || path.contains("potion") || path.contains("elixir")) {
            return Category.PILL;
        }
        if (item.getDefaultInstance().has(DataComponents.FOOD)) return Category.FOOD;
        if (item instanceof TalismanItem || item instanceof TalismanFormulaItem) return Category.TALISMAN;
        if (isFormationItem(path)) return Category.FORMATION;
        if (item instanceof ICurioItem) return Category.ACCESSORY;
        if (item instanceof ModItems.CultivationMethodItem || path.endsWith("_scroll") || path.endsWith("_method")
                || path.contains("manual")) return Category.SPELL;
        if (item instanceof BlockItem) return Category.BLOCK;
        if (item instanceof ArmorItem || item.getDefaultInstance().isDamageableItem()) return Category.WEAPON;
        return Category.MATERIAL;
    }

    /**
     * Substring match, so any path containing "flag" counts as formation.
     */
    private static boolean isFormationItem(String path) {
        return path.contains("zhenpan") || path.contains("formation") || path.contains("flag");
    }

    /**
     * Scans only the main inventory list and counts only stacks that pass isSellable.
     */
    private static int countSellable(ServerPlayer player, Item item) {
        int total = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(item) && isSellable(stack)) total += stack.getCount();
        }
        return total;
    }

    /**
     * Takes from the earliest matching slots first and stops once count is removed; with too
     * little, it removes what it finds.
     */
    private static void removeSellable(ServerPlayer player, Item item, int count) {
        int remaining = count;
        for (ItemStack stack : player.getInventory().items) {
            if (remaining <= 0) return;
            if (stack.is(item) && isSellable(stack)) {
                int amount = Math.min(remaining, stack.getCount());
                stack.shrink(amount);
                remaining -= amount;
            }
        }
    }

    /**
     * Reads, edits a copy and saves on its own, so callers must not hold a Shop copy they later
     * write back.
     */
    private static void addPoints(ServerPlayer player, long amount) {
        CompoundTag data = OuterSystemData.read(player);
        CompoundTag shop = data.getCompound(SHOP).copy();
        shop.putLong(POINTS, safeAdd(shop.getLong(POINTS), amount));
        data.put(SHOP, shop);
        OuterSystemData.save(player, data);
    }

    /**
     * Non-positive amounts leave the balance unchanged and the sum saturates: Long.MAX_VALUE - 5
     * plus 10 gives Long.MAX_VALUE.
     */
    private static long safeAdd(long left, long right) {
        if (right <= 0) return left;
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * The shop acts only while a system is equipped and its type is SYSTEM_SHOP.
     */
    private static boolean isShopActive(ServerPlayer player) {
        return OuterSystemData.equipped(player).isPresent()
                && OuterSystemData.type(player) == OuterSystemType.SYSTEM_SHOP;
    }

    /**
     * Produces the same full-key format as CatalogEntry.id for map lookups.
     */
    private static String itemId(Item item) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
        return key == null ? "" : key.toString();
    }

    /**
     * Linear scan of a string list, used for UniqueBought.
     */
    private static boolean containsString(ListTag list, String value) {
        for (int i = 0; i < list.size(); i++) if (value.equals(list.getString(i))) return true;
        return false;
    }

    /**
     * Shows the translated key on the action bar instead of in chat.
     */
    private static void fail(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }
}
