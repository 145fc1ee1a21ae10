/*
 * Computes a shop price for every registered item and returns it for an ItemStack. A fixed table
 * of base prices, keyed by registry id, pins selected vanilla and mod items. Every other item is
 * priced by walking its crafting recipes down to those base items, taking the cheapest recipe and
 * the cheapest option for each ingredient. When no recipe gives a positive price, the item falls
 * back to a rarity-based value. The full item-to-price map is built lazily by the first price()
 * call that finds a running server, cached in a volatile field keyed by the recipe manager
 * instance and its recipe count, and dropped by invalidate() or a datapack sync. All arithmetic
 * saturates at a one-billion cap instead of overflowing.
 */
package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.item.CultivationItemRarity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Registered on the NeoForge event bus under the mod id so the static onDatapackSync handler gets
 * called. All state is static and the constructor is private, so no instance of this class is ever
 * created.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SystemShopPrices {
    /**
     * Upper bound for every price. safeAdd, safeMultiply and ceilDivide saturate at it, and
     * fallbackPrice and resolvePrice clamp to it. Several base entries, such as dujie_beast_meat
     * and dacheng_yaodan, already sit exactly at this cap.
     */
    private static final int MAX_PRICE = 1_000_000_000;
    /**
     * Built once during class initialization. If a formula entry in createBasePrices has no
     * talisman price, the exception thrown there aborts initialization of the whole class.
     */
    private static final Map<String, Integer> BASE_PRICES = createBasePrices();

    /**
     * Current cache. It is null before the first build and after invalidate(). It is volatile so
     * the unlocked read in state() sees a fully built PriceState published by another thread; the
     * map inside is immutable, so readers share it without locking.
     */
    private static volatile PriceState state;

    private SystemShopPrices() {
    }

    /**
     * Only the item matters: the stack's count and components are never read, so a stack of 64
     * returns the same value as a single item. Empty stacks cost 0 whatever their item.
     */
    public static int price(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }

        PriceState current = state();
        if (current == null) {
            // With no running server there is no recipe manager to resolve against, so the item's
            // fallback price is returned and nothing is cached.
            return fallbackPrice(stack.getItem());
        }

        // The built map holds every item that was in the item registry at build time; an item
        // missing from it gets its fallback price instead.
        return current.prices().getOrDefault(stack.getItem(), fallbackPrice(stack.getItem()));
    }

    /**
     * Drops the cached prices so that the next state() call recomputes every item against the
     * current recipes. SystemShop.invalidateCatalog is called in the same step, so the shop side
     * is notified whenever prices are dropped.
     */
    public static void invalidate() {
        state = null;
        SystemShop.invalidateCatalog();
    }

    /**
     * NeoForge posts this event when datapack data is synced to players, which includes after a
     * reload. Dropping the cache here means recipe changes are picked up even when the
     * manager-and-count check in state() would not notice them.
     */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        invalidate();
    }

    /**
     * Returns the cached state if it still matches the server's current recipe manager, compared
     * by identity, and its recipe count; otherwise it rebuilds the state. A change that keeps both
     * the same manager instance and the same count is not detected here and is only picked up
     * after invalidate(). Returns null when no server is running, which price() answers with
     * fallback prices.
     */
    private static PriceState state() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }

        RecipeManager manager = server.getRecipeManager();
        // The recipe count is part of the cache key, so a reload that keeps the same manager but
        // adds or removes recipes still triggers a rebuild.
        int recipeCount = manager.getRecipes().size();
        PriceState current = state;
        // Fast path without locking. The single volatile read gives a consistent snapshot, and
        // repeated lookups against an unchanged manager are the common case.
        if (current != null && current.manager() == manager && current.recipeCount() == recipeCount) {
            return current;
        }

        // Double-checked: another thread may have rebuilt the state while this one waited for the
        // lock, so the check is repeated on a fresh read before doing the costly rebuild.
        synchronized (SystemShopPrices.class) {
            current = state;
            if (current == null || current.manager() != manager || current.recipeCount() != recipeCount) {
                // A new Resolver is made for each rebuild, so its memo and cycle tracking start
                // empty and reflect only the current recipes.
                Resolver resolver = new Resolver(server, manager);
                Map<Item, Integer> prices = new HashMap<>();
                // Each item is priced from the top level, where the resolving set is empty, so
                // every result is memoized. Later items reuse the prices of ingredients that were
                // already resolved.
                for (Item item : BuiltInRegistries.ITEM) {
                    prices.put(item, resolver.resolvePrice(item));
                }
                // Map.copyOf makes the published map unmodifiable, which lets price() read it from
                // any thread without the lock.
                state = new PriceState(manager, recipeCount, Map.copyOf(prices));
            }
            return state;
        }
    }

    /**
     * Builds the fixed price table, keyed by the full id string in the form
     * ResourceLocation.toString() produces: namespace and path joined by a colon. Items found here
     * are priced by this value alone, and their recipes are never consulted. A later put
     * overwrites an earlier one for the same key, so order matters: rabbit_foot ends at 8 rather
     * than 3, and heart_of_the_sea ends at 64 rather than 20.
     */
    private static Map<String, Integer> createBasePrices() {
        Map<String, Integer> values = new HashMap<>();

        // Vanilla entries are grouped by price, and putVanilla adds the minecraft namespace to
        // each path. resolvePrice looks items up by their registered id, so an entry whose id
        // matches no registered item is simply never read.
        putVanilla(values, 1,
                "stone", "cobblestone", "deepslate", "cobbled_deepslate", "granite", "diorite", "andesite",
                "tuff", "calcite", "dripstone_block", "pointed_dripstone", "dirt", "grass_block", "sand",
                "red_sand", "gravel", "clay_ball", "mud", "netherrack", "soul_sand", "soul_soil", "basalt",
                "blackstone", "end_stone", "snowball", "ice", "moss_block", "moss_carpet", "vine", "glow_lichen",
                "lily_pad", "seagrass", "kelp", "bamboo", "cactus", "sugar_cane", "wheat", "wheat_seeds",
                "carrot", "potato", "poisonous_potato", "beetroot", "beetroot_seeds", "melon_slice", "melon_seeds",
                "pumpkin_seeds", "sweet_berries", "brown_mushroom", "red_mushroom", "apple", "egg", "feather",
                "ink_sac", "rotten_flesh", "flint", "string", "spider_eye", "bone_meal", "white_dye", "black_dye",
                "red_dye", "green_dye", "brown_dye", "blue_dye", "purple_dye", "cyan_dye", "light_gray_dye",
                "gray_dye", "pink_dye", "lime_dye", "yellow_dye", "light_blue_dye", "magenta_dye", "orange_dye",
                "allium", "azure_bluet", "blue_orchid", "cornflower", "dandelion", "lily_of_the_valley", "oxeye_daisy",
                "poppy", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "torchflower", "torchflower_seeds",
                "pitcher_pod", "small_dripleaf", "big_dripleaf", "hanging_roots", "mangrove_roots", "dead_bush",
                "fern", "short_grass", "large_fern", "tall_grass");

        putVanilla(values, 2,
                "raw_copper", "copper_ingot", "copper_ore", "deepslate_copper_ore", "lapis_lazuli", "lapis_ore",
                "deepslate_lapis_ore", "quartz", "nether_quartz_ore", "bone", "leather", "rabbit", "rabbit_hide",
                "chicken", "cod", "salmon", "tropical_fish", "beef", "porkchop", "mutton", "glow_berries",
                "cocoa_beans", "crimson_fungus", "warped_fungus", "honeycomb", "prismarine_shard", "scute",
                "armadillo_scute", "goat_horn", "nautilus_shell_fragment");

        putVanilla(values, 3,
                "raw_iron", "iron_ingot", "iron_ore", "deepslate_iron_ore", "glow_ink_sac", "pufferfish",
                "rabbit_foot", "prismarine_crystals", "nether_wart", "chorus_fruit", "gunpowder", "slime_ball",
                "clay", "sponge", "wet_sponge", "honey_bottle");

        putVanilla(values, 4,
                "coal", "coal_ore", "deepslate_coal_ore", "amethyst_shard", "redstone_ore",
                "deepslate_redstone_ore", "glowstone_dust", "obsidian", "cobweb", "pumpkin", "chorus_flower",
                "sea_pickle", "turtle_egg", "sniffer_egg");

        putVanilla(values, 6,
                "raw_gold", "gold_ingot", "gold_ore", "deepslate_gold_ore", "nether_gold_ore", "ancient_debris",
                "netherite_scrap", "blaze_powder", "phantom_membrane", "magma_cream");

        putVanilla(values, 8,
                "emerald", "emerald_ore", "deepslate_emerald_ore", "crying_obsidian", "rabbit_foot", "sculk",
                "sculk_vein", "ochre_froglight", "verdant_froglight", "pearlescent_froglight");

        putVanilla(values, 12,
                "ender_pearl", "echo_shard", "disc_fragment_5", "dragon_breath", "trial_key", "breeze_rod",
                "shulker_shell");

        putVanilla(values, 16,
                "diamond", "diamond_ore", "deepslate_diamond_ore", "blaze_rod", "name_tag", "saddle",
                "ominous_bottle", "ominous_trial_key", "music_disc_13", "music_disc_cat", "music_disc_blocks",
                "music_disc_chirp", "music_disc_far", "music_disc_mall", "music_disc_mellohi", "music_disc_stal",
                "music_disc_strad", "music_disc_ward", "music_disc_11", "music_disc_wait", "music_disc_otherside",
                "music_disc_5", "music_disc_pigstep", "music_disc_relic", "music_disc_creator",
                "music_disc_creator_music_box", "music_disc_precipice");

        putVanilla(values, 20, "ghast_tear", "nautilus_shell", "heart_of_the_sea");
        putVanilla(values, 24, "iron_horse_armor", "golden_horse_armor", "wolf_armor");
        putVanilla(values, 32,
                "diamond_horse_armor", "creeper_head", "zombie_head", "skeleton_skull", "wither_skeleton_skull",
                "piglin_head", "player_head", "heavy_core");
        putVanilla(values, 64, "nether_star", "trident", "heart_of_the_sea");
        putVanilla(values, 128, "enchanted_golden_apple", "elytra", "totem_of_undying");
        putVanilla(values, 256, "dragon_egg");

        // Logs and wood are priced at 4, so recipe-derived prices of planks and of things built
        // from them start from this value. For example, a recipe turning one log into four planks
        // yields ceil(4 / 4) = 1 per plank.
        putVanilla(values, 4,
                "oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log", "mangrove_log",
                "cherry_log", "pale_oak_log", "crimson_stem", "warped_stem", "oak_wood", "spruce_wood",
                "birch_wood", "jungle_wood", "acacia_wood", "dark_oak_wood", "mangrove_wood", "cherry_wood",
                "pale_oak_wood", "crimson_hyphae", "warped_hyphae", "stripped_oak_log", "stripped_spruce_log",
                "stripped_birch_log", "stripped_jungle_log", "stripped_acacia_log", "stripped_dark_oak_log",
                "stripped_mangrove_log", "stripped_cherry_log", "stripped_pale_oak_log", "stripped_crimson_stem",
                "stripped_warped_stem", "stripped_oak_wood", "stripped_spruce_wood", "stripped_birch_wood",
                "stripped_jungle_wood", "stripped_acacia_wood", "stripped_dark_oak_wood",
                "stripped_mangrove_wood", "stripped_cherry_wood", "stripped_pale_oak_wood",
                "stripped_crimson_hyphae", "stripped_warped_hyphae");
        putVanilla(values, 1,
                "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves",
                "dark_oak_leaves", "mangrove_leaves", "cherry_leaves", "pale_oak_leaves", "azalea_leaves",
                "flowering_azalea_leaves");
        putVanilla(values, 2,
                "oak_sapling", "spruce_sapling", "birch_sapling", "jungle_sapling", "acacia_sapling",
                "dark_oak_sapling", "mangrove_propagule", "cherry_sapling", "pale_oak_sapling", "azalea",
                "flowering_azalea");
        putVanilla(values, 4,
                "white_wool", "orange_wool", "magenta_wool", "light_blue_wool", "yellow_wool", "lime_wool",
                "pink_wool", "gray_wool", "light_gray_wool", "cyan_wool", "purple_wool", "blue_wool",
                "brown_wool", "green_wool", "red_wool", "black_wool");
        // Buckets, filled or empty of creatures, get direct prices, so their value does not come
        // from iron plus contents through recipes.
        putVanilla(values, 10, "water_bucket", "milk_bucket", "powder_snow_bucket");
        putVanilla(values, 14, "lava_bucket");
        putVanilla(values, 16,
                "cod_bucket", "salmon_bucket", "pufferfish_bucket", "tropical_fish_bucket",
                "tadpole_bucket", "axolotl_bucket");
        putVanilla(values, 4,
                "angler_pottery_sherd", "archer_pottery_sherd", "arms_up_pottery_sherd",
                "blade_pottery_sherd", "brewer_pottery_sherd", "burn_pottery_sherd", "danger_pottery_sherd",
                "explorer_pottery_sherd", "flow_pottery_sherd", "friend_pottery_sherd", "guster_pottery_sherd",
                "heart_pottery_sherd", "heartbreak_pottery_sherd", "howl_pottery_sherd",
                "miner_pottery_sherd", "mourner_pottery_sherd", "plenty_pottery_sherd",
                "prize_pottery_sherd", "scrape_pottery_sherd", "sheaf_pottery_sherd",
                "shelter_pottery_sherd", "skull_pottery_sherd", "snort_pottery_sherd");

        // Mod items use explicit ids in the mod's namespace. Tiered entries step by fixed factors;
        // for example, the spirit stones are 10, 100 and 1,000.
        values.put("immortal_cultivation_mod:spirit_stone", 10);
        values.put("immortal_cultivation_mod:medium_spirit_stone", 100);
        values.put("immortal_cultivation_mod:high_spirit_stone", 1_000);
        values.put("immortal_cultivation_mod:qingling_grass", 10);
        values.put("immortal_cultivation_mod:chiyan_flower", 20);
        values.put("immortal_cultivation_mod:ninglu_zhi", 30);
        values.put("immortal_cultivation_mod:jinwen_fruit", 40);
        values.put("immortal_cultivation_mod:xuanbing_lotus", 60);
        values.put("immortal_cultivation_mod:jingtie_motherstone", 300);
        values.put("immortal_cultivation_mod:yunwen_silver_crystal", 400);
        values.put("immortal_cultivation_mod:hanpo_jade", 600);
        values.put("immortal_cultivation_mod:moxuan_iron", 800);
        values.put("immortal_cultivation_mod:qingtong_yinhuo_ding", 20_000);
        values.put("immortal_cultivation_mod:chi_lin", 100);
        values.put("immortal_cultivation_mod:huo_xi_blood", 10);
        values.put("immortal_cultivation_mod:lianqi_yaodan", 100);
        values.put("immortal_cultivation_mod:jindan_yaodan", 10_000);
        values.put("immortal_cultivation_mod:chiyan_bone", 9_000);
        values.put("immortal_cultivation_mod:xuanduan_iron_shard", 2_000);
        values.put("immortal_cultivation_mod:spirit_guiding_gear", 6_000);
        values.put("immortal_cultivation_mod:damaged_forging_furnace_core", 30_000);
        values.put("immortal_cultivation_mod:rock_badger_hide", 500);
        values.put("immortal_cultivation_mod:thunder_patterned_rock_plate", 800);
        values.put("immortal_cultivation_mod:zhuji_yaodan", 1_000);
        values.put("immortal_cultivation_mod:thunder_horn", 800);
        values.put("immortal_cultivation_mod:frostspine_hide", 650);
        // The beast meat tiers grow tenfold from 35 up to 350,000,000, and the last tier is set
        // straight to MAX_PRICE, the largest value any price can take.
        values.put("immortal_cultivation_mod:lianqi_beast_meat", 35);
        values.put("immortal_cultivation_mod:zhuji_beast_meat", 350);
        values.put("immortal_cultivation_mod:jindan_beast_meat", 3_500);
        values.put("immortal_cultivation_mod:yuanying_beast_meat", 35_000);
        values.put("immortal_cultivation_mod:huashen_beast_meat", 350_000);
        values.put("immortal_cultivation_mod:lianxu_beast_meat", 3_500_000);
        values.put("immortal_cultivation_mod:heti_beast_meat", 35_000_000);
        values.put("immortal_cultivation_mod:dacheng_beast_meat", 350_000_000);
        values.put("immortal_cultivation_mod:dujie_beast_meat", 1_000_000_000);
        values.put("immortal_cultivation_mod:cold_marrow", 900);

        // Every value here is a literal; apart from the formula entries added near the end, no
        // entry is computed from another.
        values.put("immortal_cultivation_mod:beam_scroll", 100);
        values.put("immortal_cultivation_mod:cleanse_scroll", 100);
        values.put("immortal_cultivation_mod:fireball_scroll", 100);
        values.put("immortal_cultivation_mod:huti_qi_scroll", 500);
        values.put("immortal_cultivation_mod:ignite_flare_scroll", 150);
        values.put("immortal_cultivation_mod:lingzhi_bullet_scroll", 100);
        values.put("immortal_cultivation_mod:qi_gathering_scroll", 100);
        values.put("immortal_cultivation_mod:sliding_water_scroll", 800);
        values.put("immortal_cultivation_mod:smoke_art_scroll", 300);
        values.put("immortal_cultivation_mod:spirit_sight_scroll", 250);
        values.put("immortal_cultivation_mod:wind_blade_scroll", 100);
        values.put("immortal_cultivation_mod:wind_step_scroll", 200);
        values.put("immortal_cultivation_mod:jinfeng_zhi_scroll", 400);
        values.put("immortal_cultivation_mod:michen_zhang_scroll", 300);
        values.put("immortal_cultivation_mod:regeneration_scroll", 800);
        values.put("immortal_cultivation_mod:shuiren_lianzhan_scroll", 500);
        values.put("immortal_cultivation_mod:dielang_shield_scroll", 1_500);
        values.put("immortal_cultivation_mod:earth_escape_scroll", 500);
        values.put("immortal_cultivation_mod:jingji_tusheng_scroll", 1_500);
        values.put("immortal_cultivation_mod:kongshi_shu_scroll", 2_000);
        values.put("immortal_cultivation_mod:lingbeng_scroll", 500);
        values.put("immortal_cultivation_mod:pokong_jianhen_scroll", 2_500);
        values.put("immortal_cultivation_mod:yaoguang_shan_scroll", 1_500);
        values.put("immortal_cultivation_mod:yinlei_jue_scroll", 1_500);
        values.put("immortal_cultivation_mod:yufeng_jue_scroll", 3_000);

        // These talisman prices are read back by putTalismanFormulaPrice further down, so each
        // must be put before its formula call.
        values.put("immortal_cultivation_mod:fengren_talisman", 200);
        values.put("immortal_cultivation_mod:fireball_talisman", 500);
        values.put("immortal_cultivation_mod:liansheng_talisman", 300);
        values.put("immortal_cultivation_mod:qingchen_talisman", 100);
        values.put("immortal_cultivation_mod:weiguang_talisman", 100);
        values.put("immortal_cultivation_mod:diyan_qiang_scroll", 2_000);
        values.put("immortal_cultivation_mod:gushi_shield_scroll", 3_000);
        values.put("immortal_cultivation_mod:leishan_scroll", 3_000);
        values.put("immortal_cultivation_mod:luohua_chanshen_scroll", 2_000);
        values.put("immortal_cultivation_mod:xuanyan_huti_scroll", 3_000);
        values.put("immortal_cultivation_mod:yanbao_dan_scroll", 2_000);
        values.put("immortal_cultivation_mod:yingxi_scroll", 2_800);

        values.put("immortal_cultivation_mod:bingzhui_yu_scroll", 2_500);
        values.put("immortal_cultivation_mod:liufeng_xiejin_scroll", 8_000);
        values.put("immortal_cultivation_mod:muling_shengxi_scroll", 5_000);
        values.put("immortal_cultivation_mod:wulei_zhengfa_scroll", 3_000);
        values.put("immortal_cultivation_mod:xuying_ta_scroll", 4_500);
        values.put("immortal_cultivation_mod:canglang_chong_scroll", 7_000);
        values.put("immortal_cultivation_mod:dingshen_scroll", 1_000);
        values.put("immortal_cultivation_mod:duanliu_kongdun_scroll", 12_000);
        values.put("immortal_cultivation_mod:light_beam_attack_scroll", 2_000);
        values.put("immortal_cultivation_mod:sanjian_zhuiming_scroll", 8_000);
        values.put("immortal_cultivation_mod:shengxi_baofa_scroll", 9_000);
        values.put("immortal_cultivation_mod:sifang_jie_scroll", 8_000);
        values.put("immortal_cultivation_mod:xue_guiyuan_shu_scroll", 10_000);
        values.put("immortal_cultivation_mod:yihen_ci_scroll", 8_000);
        values.put("immortal_cultivation_mod:basic_breathing_method", 100);
        values.put("immortal_cultivation_mod:clear_heart_method", 100);

        values.put("immortal_cultivation_mod:bojin_hufu", 6_000);
        values.put("immortal_cultivation_mod:chansi_kun_talisman", 6_000);
        values.put("immortal_cultivation_mod:chuanyin_talisman", 4_000);
        values.put("immortal_cultivation_mod:duantu_shenxing_talisman", 3_000);
        values.put("immortal_cultivation_mod:fengyan_talisman", 3_000);
        values.put("immortal_cultivation_mod:xinghuo_talisman", 3_000);
        values.put("immortal_cultivation_mod:xiufu_talisman", 5_000);
        values.put("immortal_cultivation_mod:zhenshi_talisman", 3_000);
        values.put("immortal_cultivation_mod:jinmang_chuansha_scroll", 9_000);
        values.put("immortal_cultivation_mod:liuguang_jianying_scroll", 10_000);
        values.put("immortal_cultivation_mod:wanteng_jiaosha_scroll", 8_000);
        values.put("immortal_cultivation_mod:xuesha_hushen_scroll", 18_000);
        values.put("immortal_cultivation_mod:zhenshan_palm_scroll", 12_000);
        values.put("immortal_cultivation_mod:baihua_zang_scroll", 13_000);
        values.put("immortal_cultivation_mod:chiyan_longjuan_scroll", 15_000);
        values.put("immortal_cultivation_mod:hanyu_fengdi_scroll", 15_000);
        values.put("immortal_cultivation_mod:jinhuo_xinliao_scroll", 25_000);
        values.put("immortal_cultivation_mod:suigui_xingyun_scroll", 18_000);
        values.put("immortal_cultivation_mod:tianfeng_zhui_scroll", 18_000);
        values.put("immortal_cultivation_mod:wanren_chuanxin_scroll", 16_000);
        values.put("immortal_cultivation_mod:jingling_fanzhao_scroll", 30_000);
        values.put("immortal_cultivation_mod:shanbeng_yin_scroll", 25_000);
        values.put("immortal_cultivation_mod:shixu_chiliu_scroll", 25_000);
        values.put("immortal_cultivation_mod:tianguang_guansha_scroll", 35_000);
        values.put("immortal_cultivation_mod:tianyun_fencheng_scroll", 35_000);
        values.put("immortal_cultivation_mod:wulei_hongding_scroll", 20_000);
        values.put("immortal_cultivation_mod:blood_demon_jindan_method", 32_000);
        values.put("immortal_cultivation_mod:changqing_jue_method", 32_000);
        values.put("immortal_cultivation_mod:fentian_life_renewal_method", 52_000);
        values.put("immortal_cultivation_mod:pokong_jue_method", 40_000);

        values.put("immortal_cultivation_mod:baofeng_talisman", 20_000);
        values.put("immortal_cultivation_mod:biaoji_talisman", 15_000);
        values.put("immortal_cultivation_mod:bixie_anhun_talisman", 30_000);
        values.put("immortal_cultivation_mod:dunkong_talisman", 28_000);
        values.put("immortal_cultivation_mod:huabing_talisman", 10_000);
        values.put("immortal_cultivation_mod:huoyu_fenxie_talisman", 25_000);
        values.put("immortal_cultivation_mod:wulei_xiaofa_talisman", 20_000);
        values.put("immortal_cultivation_mod:zhenrao_talisman", 15_000);
        values.put("immortal_cultivation_mod:yuangang_hujie_scroll", 225_000);
        values.put("immortal_cultivation_mod:blood_demon_yuanying_method", 325_000);
        values.put("immortal_cultivation_mod:gangting_xiaokong_method", 525_000);
        values.put("immortal_cultivation_mod:hanlan_ningyuan_method", 525_000);
        values.put("immortal_cultivation_mod:fengling_talisman", 325_000);
        values.put("immortal_cultivation_mod:jinguang_huti_talisman", 380_000);
        values.put("immortal_cultivation_mod:pozhang_kaishan_talisman", 420_000);
        values.put("immortal_cultivation_mod:cuigu_lianshen_method", 48_000);
        values.put("immortal_cultivation_mod:xuanyue_suifeng_method", 65_000);
        values.put("immortal_cultivation_mod:blood_demon_huashen_method", 500_000);
        values.put("immortal_cultivation_mod:dari_bati_method", 950_000);
        values.put("immortal_cultivation_mod:hanti_bingqin_method", 550_000);
        values.put("immortal_cultivation_mod:reincarnation_true_art_method", 750_000);
        values.put("immortal_cultivation_mod:tuntian_demon_art_method", 750_000);
        values.put("immortal_cultivation_mod:qianli_chuanxun_talisman", 550_000);
        values.put("immortal_cultivation_mod:wuyue_bie_talisman", 1_000_000);
        values.put("immortal_cultivation_mod:xuanyan_fenjie_talisman", 1_500_000);
        values.put("immortal_cultivation_mod:jinkong_talisman", 150_000_000);

        // Talisman papers step tenfold from 10 to 100,000. The inks start at 20 and step tenfold
        // up to 200,000, then rise to 20,000,000.
        values.put("immortal_cultivation_mod:ordinary_yellow_talisman_paper", 10);
        values.put("immortal_cultivation_mod:lingsang_talisman_paper", 100);
        values.put("immortal_cultivation_mod:red_veined_mulberry_paper", 1_000);
        values.put("immortal_cultivation_mod:jade_talisman_paper", 10_000);
        values.put("immortal_cultivation_mod:celestial_silkworm_talisman_paper", 100_000);
        values.put("immortal_cultivation_mod:mundane_cinnabar_ink", 20);
        values.put("immortal_cultivation_mod:spiritual_cinnabar_ink", 200);
        values.put("immortal_cultivation_mod:mysterious_spirit_ink", 2_000);
        values.put("immortal_cultivation_mod:gold_veined_spirit_ink", 20_000);
        values.put("immortal_cultivation_mod:jade_marrow_talisman_ink", 200_000);
        values.put("immortal_cultivation_mod:spirit_marrow_treasure_ink", 1_000_000);
        values.put("immortal_cultivation_mod:heavenly_spirit_mystic_ink", 5_000_000);
        values.put("immortal_cultivation_mod:dao_marrow_ink", 20_000_000);

        values.put("immortal_cultivation_mod:enlightenment_pill", 500);
        values.put("immortal_cultivation_mod:breakthrough_pill", 500);
        values.put("immortal_cultivation_mod:body_tempering_pill", 10_000);
        values.put("immortal_cultivation_mod:blood_qi_pill", 1_000);
        values.put("immortal_cultivation_mod:restriction_insight", 5_000);
        values.put("immortal_cultivation_mod:fog_revealing_mirror", 7_500);
        values.put("immortal_cultivation_mod:yinyang_compass", 8_500);
        values.put("immortal_cultivation_mod:zhenpan", 5_000);
        values.put("immortal_cultivation_mod:lingzhou_helm", 25_000);
        values.put("immortal_cultivation_mod:lingzhou_core_low", 100_000);
        values.put("immortal_cultivation_mod:lingzhou_core_medium", 500_000);
        values.put("immortal_cultivation_mod:lingzhou_core_high", 2_500_000);
        values.put("immortal_cultivation_mod:lingzhou_core_sect", 15_000_000);
        values.put("immortal_cultivation_mod:lingzhou", 175_000);

        values.put("immortal_cultivation_mod:blank_formation_flag", 3_000);
        values.put("immortal_cultivation_mod:duration_flag", 3_000);
        values.put("immortal_cultivation_mod:amplifier_flag", 3_000);
        values.put("immortal_cultivation_mod:spirit_gathering_flag", 3_000);
        values.put("immortal_cultivation_mod:haste_flag", 3_000);
        values.put("immortal_cultivation_mod:qi_return_flag", 3_000);

        values.put("immortal_cultivation_mod:zhenhun_bell", 2_600);
        values.put("immortal_cultivation_mod:yinhun_gong", 2_000);

        values.put("immortal_cultivation_mod:blood", 10);
        values.put("immortal_cultivation_mod:blood_crystal", 100);
        values.put("immortal_cultivation_mod:ashes", 1);
        values.put("immortal_cultivation_mod:nuomi", 5);
        values.put("immortal_cultivation_mod:nuomi_seed", 5);
        values.put("immortal_cultivation_mod:nuomi_zhou", 20);
        values.put("immortal_cultivation_mod:modou_line", 150);
        values.put("immortal_cultivation_mod:taomu_sword", 500);
        values.put("immortal_cultivation_mod:red_string", 10);
        values.put("immortal_cultivation_mod:copper_coin", 1);
        values.put("immortal_cultivation_mod:steamed_bun", 2);
        values.put("immortal_cultivation_mod:wine", 4);
        values.put("immortal_cultivation_mod:noodle_bowl", 5);
        values.put("immortal_cultivation_mod:braised_pork", 7);
        values.put("immortal_cultivation_mod:roast_duck", 8);
        values.put("immortal_cultivation_mod:bigu_pill", 40);
        values.put("immortal_cultivation_mod:qi_recovery_pill", 80);
        values.put("immortal_cultivation_mod:middle_qi_recovery_pill", 600);
        values.put("immortal_cultivation_mod:high_qi_recovery_pill", 1_600);
        values.put("immortal_cultivation_mod:low_yangjian_stone", 80);
        values.put("immortal_cultivation_mod:middle_yangjian_stone", 800);
        values.put("immortal_cultivation_mod:high_yangjian_stone", 5_000);
        values.put("immortal_cultivation_mod:low_sword_grindstone", 80);
        values.put("immortal_cultivation_mod:middle_sword_grindstone", 800);
        values.put("immortal_cultivation_mod:high_sword_grindstone", 5_000);
        values.put("immortal_cultivation_mod:low_saber_grindstone", 80);
        values.put("immortal_cultivation_mod:middle_saber_grindstone", 800);
        values.put("immortal_cultivation_mod:high_saber_grindstone", 5_000);
        values.put("immortal_cultivation_mod:family_token", 5_000);
        values.put("immortal_cultivation_mod:royal_token", 8_000);
        values.put("immortal_cultivation_mod:protective_jade_pendant", 25_000);
        values.put("immortal_cultivation_mod:black_tortoise_heartguard_mirror", 35_000);
        values.put("immortal_cultivation_mod:water_avoiding_pearl", 2_000);
        values.put("immortal_cultivation_mod:soul_anchor_pearl", 25_000);
        values.put("immortal_cultivation_mod:tribulation_doll", 15_000);
        values.put("immortal_cultivation_mod:fortune_mirror", 18_000);
        values.put("immortal_cultivation_mod:precise_fortune_mirror", 40_000);
        values.put("immortal_cultivation_mod:fortune_guard_coin", 14_000);
        values.put("immortal_cultivation_mod:fortune_lamp", 45_000);
        values.put("immortal_cultivation_mod:fortune_mirror_yujian", 20_000);
        values.put("immortal_cultivation_mod:precise_fortune_mirror_yujian", 65_000);
        values.put("immortal_cultivation_mod:fortune_guard_coin_yujian", 22_000);
        values.put("immortal_cultivation_mod:fortune_lamp_yujian", 40_000);

        values.put("immortal_cultivation_mod:purified_tribulation_doll", 25_000);
        values.put("immortal_cultivation_mod:tribulation_doll_yujian", 35_000);
        values.put("immortal_cultivation_mod:purified_tribulation_doll_yujian", 45_000);
        values.put("immortal_cultivation_mod:shield_breaker_ring", 15_000);
        values.put("immortal_cultivation_mod:blood_fang_pendant", 12_000);
        values.put("immortal_cultivation_mod:enlightenment_leaf", 50_000);
        values.put("immortal_cultivation_mod:lethal_poison", 50);
        values.put("immortal_cultivation_mod:wanted_order", 10);
        values.put("immortal_cultivation_mod:disguise_mask", 2_000);
        values.put("immortal_cultivation_mod:corpse_refining_secret", 600_000);
        values.put("immortal_cultivation_mod:copper_coin_sword", 100);
        values.put("immortal_cultivation_mod:coffin", 5_000);
        values.put("immortal_cultivation_mod:flag", 1_000);
        values.put("immortal_cultivation_mod:sword_case", 10_000);

        values.put("immortal_cultivation_mod:xiujian", 2_500);
        values.put("immortal_cultivation_mod:blindfold", 250);
        values.put("immortal_cultivation_mod:blindfold2", 500);
        values.put("immortal_cultivation_mod:straw_hat", 100);
        values.put("immortal_cultivation_mod:jade_pendant", 50_000);
        values.put("immortal_cultivation_mod:daofu_chestplate", 500);
        values.put("immortal_cultivation_mod:flying_sword", 5_000);
        values.put("immortal_cultivation_mod:feijian_yujian", 8_000);
        values.put("immortal_cultivation_mod:dao_yujian", 8_000);
        values.put("immortal_cultivation_mod:jingtie_spear_yujian", 8_000);
        values.put("immortal_cultivation_mod:heavy_iron_bracer_yujian", 8_000);
        values.put("immortal_cultivation_mod:throwing_knife_yujian", 8_000);
        values.put("immortal_cultivation_mod:flying_needle_yujian", 8_000);
        values.put("immortal_cultivation_mod:tiegu_shan_yujian", 8_000);
        values.put("immortal_cultivation_mod:fuchen_yujian", 8_000);
        values.put("immortal_cultivation_mod:whip_yujian", 8_000);
        values.put("immortal_cultivation_mod:black_iron_jian_yujian", 32_000);
        values.put("immortal_cultivation_mod:black_iron_greatsword_yujian", 32_000);
        values.put("immortal_cultivation_mod:moon_crescent_halberd_yujian", 32_000);
        values.put("immortal_cultivation_mod:spirit_silk_whip_yujian", 32_000);
        values.put("immortal_cultivation_mod:soul_hook_yujian", 56_000);
        values.put("immortal_cultivation_mod:wind_feather_fan_yujian", 56_000);
        values.put("immortal_cultivation_mod:thunderwood_sword_yujian", 56_000);
        values.put("immortal_cultivation_mod:flame_pattern_dao_yujian", 56_000);
        values.put("immortal_cultivation_mod:earthbreaker_hammer_yujian", 56_000);
        values.put("immortal_cultivation_mod:seven_star_sword_yujian", 180_000);
        values.put("immortal_cultivation_mod:shihunfan_yujian", 8_000);
        values.put("immortal_cultivation_mod:blood_fang_pendant_yujian", 8_000);
        values.put("immortal_cultivation_mod:water_avoiding_pearl_yujian", 8_000);
        values.put("immortal_cultivation_mod:jade_pendant_yujian", 8_000);
        values.put("immortal_cultivation_mod:shield_breaker_ring_yujian", 8_000);
        values.put("immortal_cultivation_mod:disguise_mask_yujian", 8_000);
        values.put("immortal_cultivation_mod:black_tortoise_heartguard_mirror_yujian", 8_000);
        values.put("immortal_cultivation_mod:zhenpan_yujian", 8_000);
        values.put("immortal_cultivation_mod:lingzhou_yujian", 250_000);
        values.put("immortal_cultivation_mod:lingzhou_core_low_yujian", 150_000);
        values.put("immortal_cultivation_mod:lingzhou_core_medium_yujian", 750_000);
        values.put("immortal_cultivation_mod:lingzhou_core_high_yujian", 3_500_000);
        values.put("immortal_cultivation_mod:lingzhou_core_sect_yujian", 20_000_000);
        values.put("immortal_cultivation_mod:blank_formation_flag_yujian", 8_000);
        values.put("immortal_cultivation_mod:duration_flag_yujian", 8_000);
        values.put("immortal_cultivation_mod:amplifier_flag_yujian", 8_000);
        values.put("immortal_cultivation_mod:spirit_gathering_flag_yujian", 8_000);
        values.put("immortal_cultivation_mod:haste_flag_yujian", 8_000);
        values.put("immortal_cultivation_mod:qi_return_flag_yujian", 8_000);
        values.put("immortal_cultivation_mod:sword_case_yujian", 8_000);
        values.put("immortal_cultivation_mod:zhenhun_bell_yujian", 8_000);
        values.put("immortal_cultivation_mod:yinhun_gong_yujian", 8_000);
        values.put("immortal_cultivation_mod:dao", 5_000);
        values.put("immortal_cultivation_mod:jingtie_spear", 8_000);
        values.put("immortal_cultivation_mod:throwing_knife", 3_000);
        values.put("immortal_cultivation_mod:flying_needle", 2_000);
        values.put("immortal_cultivation_mod:tiegu_shan", 5_000);
        values.put("immortal_cultivation_mod:fuchen", 3_000);
        values.put("immortal_cultivation_mod:whip", 3_000);
        values.put("immortal_cultivation_mod:heavy_iron_bracer", 5_000);
        values.put("immortal_cultivation_mod:sword_mold", 4_000);
        values.put("immortal_cultivation_mod:saber_mold", 4_000);
        values.put("immortal_cultivation_mod:spear_mold", 4_000);
        values.put("immortal_cultivation_mod:weapon_mold", 4_000);
        values.put("immortal_cultivation_mod:lingjiao_scale", 500);
        values.put("immortal_cultivation_mod:shihunfan", 10_000);
        values.put("immortal_cultivation_mod:yuanhun_bottle", 1_800);
        values.put("immortal_cultivation_mod:fog_revealing_mirror_yujian", 8_000);
        values.put("immortal_cultivation_mod:yinyang_compass_yujian", 8_000);
        values.put("immortal_cultivation_mod:yuanhun_bottle_yujian", 8_000);

        values.put("immortal_cultivation_mod:white_wool_strip", 1);
        values.put("immortal_cultivation_mod:orange_wool_strip", 1);
        values.put("immortal_cultivation_mod:magenta_wool_strip", 1);
        values.put("immortal_cultivation_mod:light_blue_wool_strip", 1);
        values.put("immortal_cultivation_mod:yellow_wool_strip", 1);
        values.put("immortal_cultivation_mod:lime_wool_strip", 1);
        values.put("immortal_cultivation_mod:pink_wool_strip", 1);
        values.put("immortal_cultivation_mod:gray_wool_strip", 1);
        values.put("immortal_cultivation_mod:light_gray_wool_strip", 1);
        values.put("immortal_cultivation_mod:cyan_wool_strip", 1);
        values.put("immortal_cultivation_mod:purple_wool_strip", 1);
        values.put("immortal_cultivation_mod:blue_wool_strip", 1);
        values.put("immortal_cultivation_mod:brown_wool_strip", 1);
        values.put("immortal_cultivation_mod:green_wool_strip", 1);
        values.put("immortal_cultivation_mod:red_wool_strip", 1);
        values.put("immortal_cultivation_mod:black_wool_strip", 1);
        values.put("immortal_cultivation_mod:neijia_chestplate", 500);
        values.put("immortal_cultivation_mod:zhongyi", 500);

        values.put("immortal_cultivation_mod:spirit_vein_center", 100_000);
        values.put("immortal_cultivation_mod:qi_pouch", 10_000);
        values.put("immortal_cultivation_mod:flowing_spirit_crystal", 6_000);
        values.put("immortal_cultivation_mod:lingmu_flagpole", 200);
        values.put("immortal_cultivation_mod:patterned_cloth", 500);
        values.put("immortal_cultivation_mod:ritual_dagger", 3_000);
        values.put("immortal_cultivation_mod:spirit_guiding_thread", 500);
        values.put("immortal_cultivation_mod:spirit_map", 1_000);
        values.put("immortal_cultivation_mod:spirit_silkworm_silk", 400);
        values.put("immortal_cultivation_mod:spirit_storage_crystal", 4_000);
        values.put("immortal_cultivation_mod:zhenwen_jade", 500);
        values.put("immortal_cultivation_mod:dunwu_stele", 500_000);
        values.put("immortal_cultivation_mod:lingmu", 300);
        values.put("immortal_cultivation_mod:lingmu_leaves", 10);
        values.put("immortal_cultivation_mod:lingmu_log", 100);
        values.put("immortal_cultivation_mod:restriction_table", 100);
        values.put("immortal_cultivation_mod:spirit_ore", 50);
        // From yuanying to heti the yaodan prices step tenfold from 300,000, and the two highest
        // tiers are both set to MAX_PRICE.
        values.put("immortal_cultivation_mod:yuanying_yaodan", 300_000);
        values.put("immortal_cultivation_mod:huashen_yaodan", 3_000_000);
        values.put("immortal_cultivation_mod:lianxu_yaodan", 30_000_000);
        values.put("immortal_cultivation_mod:heti_yaodan", 300_000_000);
        values.put("immortal_cultivation_mod:dacheng_yaodan", 1_000_000_000);
        values.put("immortal_cultivation_mod:dujie_yaodan", 1_000_000_000);
        values.put("immortal_cultivation_mod:yanjiao_horn", 100_000);
        values.put("immortal_cultivation_mod:yaoyuan_fist_bone", 300_000);
        values.put("immortal_cultivation_mod:yaoyuan_bone", 20_000);
        values.put("immortal_cultivation_mod:xuesha_hide", 40_000);
        values.put("immortal_cultivation_mod:phantom_veil_fur", 60_000);
        values.put("immortal_cultivation_mod:kongming_stone", 5_000);
        values.put("immortal_cultivation_mod:lingmu_clasp", 500);
        values.put("immortal_cultivation_mod:qi_pouch_yujian", 8_000);

        // Each call derives an entry named after the talisman id with _formula appended, from the
        // talisman price put above. These calls must therefore stay after those entries; a
        // talisman without a price throws and fails class initialization.
        putTalismanFormulaPrice(values, "qingchen_talisman");
        putTalismanFormulaPrice(values, "weiguang_talisman");
        putTalismanFormulaPrice(values, "liansheng_talisman");
        putTalismanFormulaPrice(values, "fireball_talisman");
        putTalismanFormulaPrice(values, "fengren_talisman");
        putTalismanFormulaPrice(values, "xinghuo_talisman");
        putTalismanFormulaPrice(values, "bojin_hufu");
        putTalismanFormulaPrice(values, "chansi_kun_talisman");
        putTalismanFormulaPrice(values, "duantu_shenxing_talisman");
        putTalismanFormulaPrice(values, "chuanyin_talisman");
        putTalismanFormulaPrice(values, "zhenshi_talisman");
        putTalismanFormulaPrice(values, "fengyan_talisman");
        putTalismanFormulaPrice(values, "xiufu_talisman");
        putTalismanFormulaPrice(values, "bixie_anhun_talisman");
        putTalismanFormulaPrice(values, "zhenrao_talisman");
        putTalismanFormulaPrice(values, "baofeng_talisman");
        putTalismanFormulaPrice(values, "huoyu_fenxie_talisman");
        putTalismanFormulaPrice(values, "wulei_xiaofa_talisman");
        putTalismanFormulaPrice(values, "biaoji_talisman");
        putTalismanFormulaPrice(values, "dunkong_talisman");
        putTalismanFormulaPrice(values, "huabing_talisman");
        putTalismanFormulaPrice(values, "jinguang_huti_talisman");
        putTalismanFormulaPrice(values, "fengling_talisman");
        putTalismanFormulaPrice(values, "pozhang_kaishan_talisman");
        putTalismanFormulaPrice(values, "qianli_chuanxun_talisman");
        putTalismanFormulaPrice(values, "xuanyan_fenjie_talisman");
        putTalismanFormulaPrice(values, "wuyue_bie_talisman");
        putTalismanFormulaPrice(values, "jinkong_talisman");
        values.put("immortal_cultivation_mod:talisman_drawing_table", 1_000);
        values.put("immortal_cultivation_mod:void_stone", 5);

        // Map.copyOf returns an unmodifiable map, so BASE_PRICES cannot change after
        // initialization; it also rejects null keys and values.
        return Map.copyOf(values);
    }

    /**
     * Writes the same price for each path under the minecraft namespace. A path repeated across
     * calls keeps the price from the last call.
     */
    private static void putVanilla(Map<String, Integer> values, int price, String... paths) {
        for (String path : paths) {
            values.put("minecraft:" + path, price);
        }
    }

    /**
     * Stores the formula price under the talisman id with _formula appended. The long arithmetic
     * (p × 13 + 9) / 10 equals ceil(13p / 10): a price of 300 gives 3909 / 10 = 390, and a price
     * of 15 would give 204 / 10 = 20 rather than 19. Math.toIntExact throws if the result leaves
     * int range. The largest talisman here, at 150,000,000, gives 195,000,000.
     */
    private static void putTalismanFormulaPrice(Map<String, Integer> values, String talismanPath) {
        String talismanId = "immortal_cultivation_mod:" + talismanPath;
        Integer talismanPrice = values.get(talismanId);
        // Throwing here stops class initialization, so the table can never be built with a formula
        // entry that lacks its talisman price.
        if (talismanPrice == null) {
            throw new IllegalStateException("Missing talisman price for " + talismanId);
        }
        // Formula costs 130% of the talisman, rounded up.
        int formulaPrice = Math.toIntExact((talismanPrice.longValue() * 13L + 9L) / 10L);
        values.put(talismanId + "_formula", formulaPrice);
    }

    /**
     * Price for items with neither a base price nor a usable recipe, and for every item while no
     * server runs. It starts from CultivationItemRarity.giftValue of the item's default stack,
     * raised to at least 1. Items in the minecraft namespace are then halved with integer division
     * and raised to 1 again. For example, a vanilla item valued 7 gives 3, one valued 1 gives 1,
     * and a mod item valued 7 stays 7. Only AIR returns 0; every other item gets at least 1.
     */
    private static int fallbackPrice(Item item) {
        if (item == Items.AIR) {
            return 0;
        }
        ItemStack stack = item.getDefaultInstance();
        int value = Math.max(1, CultivationItemRarity.giftValue(stack));
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (id != null && "minecraft".equals(id.getNamespace())) {
            value = Math.max(1, value / 2);
        }
        return Mth.clamp(value, 1, MAX_PRICE);
    }

    /**
     * Saturating sum of two prices. If either side is at or above the cap, the cap is returned.
     * Otherwise both sides are below one billion, so the long sum cannot overflow and is simply
     * cut to the cap; for example, 600,000,000 + 500,000,000 gives 1,000,000,000.
     */
    private static long safeAdd(long left, long right) {
        if (left >= MAX_PRICE || right >= MAX_PRICE) {
            return MAX_PRICE;
        }
        return Math.min(MAX_PRICE, left + right);
    }

    /**
     * Multiplies a price by a stack count. Non-positive inputs return 0. The comparison against
     * MAX_PRICE / count uses integer division before multiplying, so the product never exceeds
     * MAX_PRICE. For value 300,000,000 and count 4 the limit is 250,000,000, so the cap is
     * returned; for value 3 and count 4 the result is 12.
     */
    private static long safeMultiply(long value, int count) {
        if (value <= 0L || count <= 0) {
            return 0L;
        }
        if (value > MAX_PRICE / count) {
            return MAX_PRICE;
        }
        return value * count;
    }

    /**
     * Splits a recipe's total over its output count, rounding up: a total of 7 over 4 outputs
     * gives (7 + 3) / 4 = 2, and a total of 1 over 8 outputs gives 1. Non-positive inputs give 0,
     * which callers treat as no price. Any positive total yields a value between 1 and MAX_PRICE.
     */
    private static int ceilDivide(long value, int divisor) {
        if (value <= 0L || divisor <= 0) {
            return 0;
        }
        return Mth.clamp((int) Math.min(MAX_PRICE, (value + divisor - 1L) / divisor), 1, MAX_PRICE);
    }

    /**
     * Resolves prices for a single rebuild and is used only inside the synchronized block of
     * state(). It indexes recipes by their result item once. resolvePrice and recipePrice then
     * call each other depth-first: an item costs its cheapest positive recipe, and a recipe sums
     * the cheapest option of each ingredient. resolved memoizes finished items, resolving holds
     * the items on the current call path so recipe cycles can be caught, and cycleHit tells a
     * caller whether its result depended on such a cycle.
     */
    private static final class Resolver {
        private final MinecraftServer server;
        /**
         * Maps each result item to every recipe producing it, in the manager's iteration order. An
         * item with no entry here goes straight to fallbackPrice.
         */
        private final Map<Item, List<Recipe<?>>> recipesByOutput = new HashMap<>();
        /**
         * Memo of finished prices, including base prices. Results touched by an open cycle stay
         * out of it until they are computed at the top level.
         */
        private final Map<Item, Integer> resolved = new HashMap<>();
        /**
         * Items currently being priced on the recursion path; finding an item already here means a
         * recipe cycle.
         */
        private final Set<Item> resolving = new HashSet<>();
        /**
         * Set when a lookup ran into an item on the resolving path. resolvePrice saves and merges
         * it per frame so the flag reaches every enclosing frame.
         */
        private boolean cycleHit;

        /**
         * Builds the output index once, so each resolvePrice call looks up its candidate recipes
         * by item instead of scanning every recipe.
         */
        private Resolver(MinecraftServer server, RecipeManager manager) {
            this.server = server;
            for (RecipeHolder<?> holder : manager.getRecipes()) {
                Recipe<?> recipe = holder.value();
                ItemStack output;
                // A recipe whose result throws, or whose result is empty or has a zero count, is
                // left out of the index and never takes part in pricing.
                try {
                    output = recipe.getResultItem(server.registryAccess());
                } catch (RuntimeException exception) {
                    continue;
                }
                if (output.isEmpty() || output.getCount() <= 0) {
                    continue;
                }
                recipesByOutput.computeIfAbsent(output.getItem(), ignored -> new ArrayList<>()).add(recipe);
            }
        }

        /**
         * Prices one item in this order. AIR is 0, and a memoized value is reused. A base-price
         * entry wins outright, even when a recipe would be cheaper, so fixed entries anchor
         * everything crafted from them. Otherwise the cheapest recipe is taken, with fallbackPrice
         * when no recipe gives a positive price.
         */
        private int resolvePrice(Item item) {
            if (item == Items.AIR) {
                return 0;
            }
            Integer cached = resolved.get(item);
            if (cached != null) {
                return cached;
            }

            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            // The id is looked up in the same string form that createBasePrices uses for its keys.
            Integer base = id == null ? null : BASE_PRICES.get(id.toString());
            if (base != null) {
                // Base values are clamped to 0..MAX_PRICE and memoized at once. They skip the
                // cycle bookkeeping because they never recurse.
                int value = Mth.clamp(base, 0, MAX_PRICE);
                resolved.put(item, value);
                return value;
            }

            // Recipe cycle: the item is already being priced further up the stack.
            if (!resolving.add(item)) {
                // Returning 0 makes recipePrice skip this option, so a path looping back to an
                // item already being priced contributes nothing. Example: if A is crafted only
                // from B and B only from A, pricing A resolves B, and B sees A here and gets 0.
                // B's only recipe then fails, so B falls back to fallbackPrice, and A is priced
                // from that.
                cycleHit = true;
                return 0;
            }
            // The flag is reset so that it reports only cycles met while pricing this item's
            // recipes. The enclosing frame's value is saved and merged back below.
            boolean outerCycleHit = cycleHit;
            cycleHit = false;

            // Integer.MAX_VALUE marks that no usable recipe has been found yet. Recipes returning
            // 0 never replace it, and on equal prices the first recipe is kept.
            int best = Integer.MAX_VALUE;
            for (Recipe<?> recipe : recipesByOutput.getOrDefault(item, List.of())) {
                int value = recipePrice(recipe);
                if (value > 0 && value < best) {
                    best = value;
                }
            }

            // The item is removed before memoizing, so the check below sees whether any outer
            // frame is still open.
            resolving.remove(item);
            int result = best == Integer.MAX_VALUE ? fallbackPrice(item) : Mth.clamp(best, 1, MAX_PRICE);
            // A value that depended on an open cycle is memoized only once back at the top level.
            if (!cycleHit || resolving.isEmpty()) {
                // In the A and B example, B's fallback-based price is not stored because A is
                // still on the path. A, finishing at the top level, is stored. A later top-level
                // call for B then recomputes it from A's memoized price.
                resolved.put(item, result);
            }
            // Merging with the saved flag keeps a cycle seen by an earlier sibling lookup visible
            // to the enclosing frame, so that frame also skips memoizing.
            cycleHit |= outerCycleHit;
            return result;
        }

        /**
         * Cost of one unit of a recipe's result. For each non-empty ingredient slot, the cheapest
         * priced option times its stack count is added with saturation, and the total is divided
         * by the result count, rounding up. Returns 0 whenever the recipe cannot be priced, which
         * resolvePrice treats as no candidate.
         */
        private int recipePrice(Recipe<?> recipe) {
            ItemStack output;
            List<Ingredient> ingredients;
            try {
                output = recipe.getResultItem(server.registryAccess());
                ingredients = recipe.getIngredients();
            } catch (RuntimeException exception) {
                return 0;
            }
            // Recipes with no listed ingredients are rejected, so no item is priced as free from a
            // recipe.
            if (output.isEmpty() || output.getCount() <= 0 || ingredients.isEmpty()) {
                return 0;
            }

            long total = 0;
            int usedIngredients = 0;
            for (Ingredient ingredient : ingredients) {
                // Null or empty ingredients, such as blank cells of a shaped grid, are skipped
                // rather than making the recipe unpriceable.
                if (ingredient == null || ingredient.isEmpty()) {
                    continue;
                }

                long cheapest = Long.MAX_VALUE;
                // An ingredient that accepts several items, such as a tag, uses its cheapest
                // option. Options priced at 0, such as an item already on the cycle path, are
                // skipped.
                for (ItemStack option : ingredient.getItems()) {
                    if (option.isEmpty()) {
                        continue;
                    }
                    int optionPrice = resolvePrice(option.getItem());
                    if (optionPrice <= 0) {
                        continue;
                    }
                    // The option's count is treated as at least 1, and the product saturates at
                    // MAX_PRICE.
                    long candidate = safeMultiply(optionPrice, Math.max(1, option.getCount()));
                    if (candidate > 0L && candidate < cheapest) {
                        cheapest = candidate;
                    }
                }

                // One ingredient with no priced option makes the whole recipe unpriceable, rather
                // than the recipe being priced from its remaining ingredients.
                if (cheapest == Long.MAX_VALUE) {
                    return 0;
                }
                // Worked example: a recipe of two planks priced 1 each that yields four sticks
                // totals 2, and ceilDivide gives ceil(2 / 4) = 1 per stick.
                total = safeAdd(total, cheapest);
                usedIngredients++;
            }

            // usedIngredients is 0 when every slot was empty, so a recipe made only of blank slots
            // is rejected here.
            if (usedIngredients == 0 || total <= 0L) {
                return 0;
            }
            // Dividing by the result count spreads the cost over multi-output recipes; the count
            // is known to be positive from the earlier check.
            return ceilDivide(total, output.getCount());
        }
    }

    /**
     * Immutable snapshot holding three things: the recipe manager instance and the recipe count it
     * was built from, which state() compares to decide whether the snapshot is stale, and the
     * price of every item registered at build time.
     */
    private record PriceState(RecipeManager manager, int recipeCount, Map<Item, Integer> prices) {
    }
}
