/*
 * Gives every item stack a four-level rarity tier and a numeric gift value, and builds the tooltip
 * line that shows both. A fixed table, keyed by the full item id ("namespace:path"), is built once
 * when the class loads and is checked first. Forged weapons from this mod are forced to the RARE
 * tier. Unlisted items of this mod fall back to COMMON, and other items fall back to their vanilla
 * stack rarity. Gift values for unlisted items follow a separate formula based on vanilla rarity,
 * food, durability and enchantment, so the tier and the number that tooltip shows can come from
 * different rules.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class CultivationItemRarity {
    /**
     * Filled by a static initializer before any method can read it, and held as an unmodifiable
     * copy, so later lookups never see a partly built table.
     */
    private static final Map<String, Integer> ITEM_RARITY_NUMBERS = createItemRarityNumbers();

    private CultivationItemRarity() {
    }

    /**
     * A stack whose item has no registry key counts as not belonging to the mod, because the null
     * check short-circuits.
     */
    public static boolean isModItem(ItemStack stack) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return itemId != null && "immortal_cultivation_mod".equals(itemId.getNamespace());
    }

    public static Tier of(ItemStack stack) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The forged check runs before the table lookup, so a forged weapon of this mod is always
        // RARE, even if its id is listed at 0 or 500.
        if (itemId != null
                && "immortal_cultivation_mod".equals(itemId.getNamespace())
                && ForgingSystem.isForgedWeapon(stack)) {
            return Tier.RARE;
        }
        // Looks up the full id string, so "minecraft:diamond" finds its entry and a bare "diamond"
        // would not. The entry for diamond is 1, which tierForNumber turns into COMMON.
        Integer listedRarity = itemId == null ? null : ITEM_RARITY_NUMBERS.get(itemId.toString());
        if (listedRarity != null) {
            return tierForNumber(listedRarity);
        }
        // Unlisted items of this mod get COMMON whatever their vanilla rarity is; only items from
        // other namespaces reach the switch below.
        if (itemId != null && "immortal_cultivation_mod".equals(itemId.getNamespace())) {
            return Tier.COMMON;
        }
        // The switch maps each vanilla rarity to the tier of the same name.
        return switch (stack.getRarity()) {
            case COMMON -> Tier.COMMON;
            case UNCOMMON -> Tier.UNCOMMON;
            case RARE -> Tier.RARE;
            case EPIC -> Tier.EPIC;
        };
    }

    /**
     * Computes the number shown in the tooltip. A listed number always wins over the formula
     * below. A forged weapon is raised to at least the RARE threshold, for example listed 10
     * becomes 50 and listed 75 stays 75. Unlike of, a forged weapon with no listing does not get a
     * floor here and goes through the formula.
     */
    public static int giftValue(ItemStack stack) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        Integer listedRarity = itemId == null ? null : ITEM_RARITY_NUMBERS.get(itemId.toString());
        if (listedRarity != null) {
            return ForgingSystem.isForgedWeapon(stack) ? Math.max(Tier.RARE.giftValue(), listedRarity) : listedRarity;
        }
        // These base values are separate from the Tier gift values, so a vanilla RARE item starts
        // at 22 here even though the RARE tier's value is 50.
        int base = switch (stack.getRarity()) {
            case COMMON -> 2;
            case UNCOMMON -> 7;
            case RARE -> 22;
            case EPIC -> 70;
        };
        // Food is capped before the other bonuses are added, so an EPIC food item drops from 70 to
        // 3 and then only an enchantment can raise it.
        if (stack.has(DataComponents.FOOD)) {
            base = Math.min(base, 3);
        }
        // Adds one point per full 100 points of maximum durability, with integer division and a
        // cap of 30. For example, 1800 durability adds 18, 250 adds 2, and anything from 3000 up
        // adds 30.
        if (stack.isDamageableItem()) {
            base += Math.min(30, stack.getMaxDamage() / 100);
        }
        // Adds half of the running total, so durability counts toward this bonus. For example, a
        // RARE item with 1561 durability gives 22 + 15 = 37, and being enchanted adds 18 for a
        // total of 55.
        if (stack.isEnchanted()) {
            base += Math.max(1, base / 2);
        }
        return base;
    }

    /**
     * The tier name uses the translation key "rarity.immortal_cultivation_mod.<key>" coloured by
     * the tier. It is passed as the first argument and the gift value as the second to the
     * dark-gray rarity line.
     */
    public static Component tooltip(ItemStack stack) {
        Tier tier = of(stack);
        Component tierName = Component.translatable("rarity.immortal_cultivation_mod." + tier.key())
                .withStyle(tier.color());
        return Component.translatable("tooltip.immortal_cultivation_mod.rarity", tierName, giftValue(stack))
                .withStyle(ChatFormatting.DARK_GRAY);
    }

    /**
     * Returns the table itself rather than a copy. Because it was built with Map.copyOf, callers
     * can read it but any attempt to change it throws.
     */
    public static Map<String, Integer> listedNumbers() {
        return ITEM_RARITY_NUMBERS;
    }

    /**
     * Uses the Tier gift values as lower bounds, checked from highest to lowest: 500 or more gives
     * EPIC, 50 to 499 gives RARE, 10 to 49 gives UNCOMMON, and anything lower (including 0 and
     * negatives) gives COMMON. For example, 35 gives UNCOMMON and 150 gives RARE.
     */
    private static Tier tierForNumber(int number) {
        if (number >= Tier.EPIC.giftValue()) {
            return Tier.EPIC;
        }
        if (number >= Tier.RARE.giftValue()) {
            return Tier.RARE;
        }
        if (number >= Tier.UNCOMMON.giftValue()) {
            return Tier.UNCOMMON;
        }
        return Tier.COMMON;
    }

    /**
     * Entries go into a mutable map first, and a later put for the same id replaces an earlier
     * one. Groups with values such as 20, 35 or 75 fall inside a tier band rather than on its
     * threshold, so their gift value differs from the tier's own value.
     */
    private static Map<String, Integer> createItemRarityNumbers() {
        Map<String, Integer> values = new HashMap<>();
        // Items listed at 0 get the COMMON tier and a gift value of 0, instead of the formula's
        // minimum of 2.
        putMod(values, 0,
                "debug_stat_editor",
                "zhenshi_seal_helmet",
                "heavy_iron_bracer_chestplate_debug",
                "yaoyuan_fist_bone_chestplate_debug",
                "lianqi_cultivator_spawn_egg",
                "zhuji_cultivator_spawn_egg",
                "jindan_cultivator_spawn_egg",
                "fanren_npc_spawn_egg",
                "hotel_npc_spawn_egg",
                "crimson_scale_flame_lizard_spawn_egg",
                "crimson_sky_flame_flood_dragon_spawn_egg",
                "blood_ape_demon_general_spawn_egg",
                "zhuji_vault_guardian_spawn_egg",
                "jindan_vault_guardian_spawn_egg",
                "azure_spirit_silkworm_spawn_egg",
                "kongming_beetle_spawn_egg");

        putMod(values, 2,
                "blood",
                "nuomi",
                "nuomi_seed",
                "red_string",
                "copper_coin",
                "steamed_bun",
                "white_wool_strip",
                "orange_wool_strip",
                "magenta_wool_strip",
                "light_blue_wool_strip",
                "yellow_wool_strip",
                "lime_wool_strip",
                "pink_wool_strip",
                "gray_wool_strip",
                "light_gray_wool_strip",
                "cyan_wool_strip",
                "purple_wool_strip",
                "blue_wool_strip",
                "brown_wool_strip",
                "green_wool_strip",
                "red_wool_strip",
                "black_wool_strip",
                "nuomi_plant",
                "qingling_grass",
                "cloth_sheath",
                "sword_sheath",
                "dao_sheath",
                "xiujian",
                "wanted_order");

        putMod(values, 5,
                "nuomi_zhou",
                "wine",
                "noodle_bowl",
                "braised_pork",
                "roast_duck",
                "bigu_pill",
                "low_qi_recovery_pill",
                "low_yangjian_stone",
                "low_sword_grindstone",
                "low_saber_grindstone",
                "lethal_poison",
                "chiyan_flower",
                "ninglu_zhi",
                "ziyun_vine",
                "jinwen_fruit",
                "blindfold",
                "blindfold2",
                "straw_hat",
                "flag");

        putMod(values, 10,
                "xuanbing_lotus",
                "shihun_grass",
                "huanxia_si",
                "modou_line",
                "taomu_sword",
                "copper_coin_sword",
                "fengyan_talisman",
                "fireball_talisman",
                "cu_tie_xiaoding",
                "qingtong_yinhuo_ding",
                "sword_mold",
                "saber_mold",
                "spear_mold",
                "weapon_mold",
                "daofu_chestplate",
                "enlightenment_pill");

        putMod(values, 20,
                "fireball_scroll",
                "beam_scroll",
                "cleanse_scroll",
                "qi_gathering_scroll",
                "spirit_sight_scroll",
                "lingzhi_bullet_scroll",
                "wind_blade_scroll",
                "wind_step_scroll",
                "smoke_art_scroll",
                "ignite_flare_scroll",
                "basic_breathing_method",
                "body_tempering_pill",
                "blood_qi_pill",
                "blood_crystal",
                "zhenhun_bell",
                "yinhun_gong");
        putMod(values, 20, "lingmu_clasp");

        putMod(values, 35,
                "lingbeng_scroll",
                "earth_escape_scroll",
                "yufeng_jue_scroll",
                "yinlei_jue_scroll",
                "huti_qi_scroll",
                "michen_zhang_scroll",
                "sliding_water_scroll",
                "regeneration_scroll",
                "light_beam_attack_scroll",
                "kongshi_shu_scroll",
                "clear_heart_method",
                "middle_qi_recovery_pill",
                "middle_yangjian_stone",
                "middle_sword_grindstone",
                "middle_saber_grindstone",
                "qi_pouch",
                "breakthrough_pill",
                "zhenshi_talisman");

        putMod(values, 50,
                "jingtie_motherstone",
                "yunwen_silver_crystal",
                "lingjiao_scale",
                "bisui_stone",
                "hanpo_jade",
                "moxuan_iron",
                "liujin_sand",
                "chitong_sui",
                "flying_sword",
                "dao",
                "jingtie_spear",
                "tiegu_shan",
                "whip",
                "flying_needle",
                "heavy_iron_bracer_yujian",
                "small_level_up",
                "jiuye_xianlan",
                "family_token",
                "disguise_mask",
                "star_dust_stone",
                "sword_case",
                "kongming_stone",
                "xuanduan_iron_shard");

        putMod(values, 75,
                "dielang_shield_scroll",
                "zhenshan_palm_scroll",
                "dingshen_scroll",
                "wulei_zhengfa_scroll",
                "sifang_jie_scroll",
                "gushi_shield_scroll",
                "xuanyan_huti_scroll",
                "liufeng_xiejin_scroll",
                "xuesha_hushen_scroll",
                "jingling_fanzhao_scroll",
                "yuangang_hujie_scroll",
                "jinmang_chuansha_scroll",
                "jinfeng_zhi_scroll",
                "wanren_chuanxin_scroll",
                "jingji_tusheng_scroll",
                "wanteng_jiaosha_scroll",
                "yanbao_dan_scroll",
                "chiyan_longjuan_scroll",
                "diyan_qiang_scroll",
                "shanbeng_yin_scroll",
                "shuiren_lianzhan_scroll",
                "canglang_chong_scroll",
                "leishan_scroll",
                "wulei_hongding_scroll",
                "bingzhui_yu_scroll",
                "hanyu_fengdi_scroll",
                "yaoguang_shan_scroll",
                "tianguang_guansha_scroll",
                "yingxi_scroll",
                "tianfeng_zhui_scroll",
                "muling_shengxi_scroll",
                "xue_guiyuan_shu_scroll",
                "shengxi_baofa_scroll",
                "xuying_ta_scroll",
                "duanliu_kongdun_scroll",
                "yihen_ci_scroll",
                "jinhuo_xinliao_scroll",
                "suigui_xingyun_scroll",
                "shixu_chiliu_scroll",
                "liuguang_jianying_scroll",
                "yinyang_compass",
                "coffin",
                "fugu_tai",
                "high_qi_recovery_pill",
                "high_yangjian_stone",
                "high_sword_grindstone",
                "high_saber_grindstone",
                "big_level_up",
                "royal_token",
                "spirit_guiding_gear");

        putMod(values, 100,
                "blood_demon_jindan_method",
                "corpse_refining_secret",
                "qiannian_lingmu_heart",
                "damaged_forging_furnace_core");

        putMod(values, 150,
                "pokong_jue_method",
                "changqing_jue_method",
                "fentian_life_renewal_method",
                "blood_demon_yuanying_method",
                "feijian_yujian",
                "dao_yujian",
                "jingtie_spear_yujian",
                "flying_needle_yujian",
                "zhenhun_bell_yujian",
                "yinhun_gong_yujian",
                "fog_revealing_mirror_yujian",
                "yinyang_compass_yujian",
                "yuanhun_bottle_yujian",
                "protective_jade_pendant",
                "fog_revealing_mirror");

        putMod(values, 250,
                "cuigu_lianshen_method",
                "hanti_bingqin_method");

        putMod(values, 350,
                "blood_demon_huashen_method");

        putMod(values, 500,
                "reincarnation_true_art_method",
                "tuntian_demon_art_method",
                "jade_pendant");

        // Vanilla items are listed by full id through put. Their numbers replace the
        // vanilla-rarity path in both of and giftValue, so a listed vanilla item is tiered only by
        // its number.
        put(values, 0,
                "minecraft:dirt",
                "minecraft:cobblestone",
                "minecraft:rotten_flesh",
                "minecraft:poisonous_potato",
                "minecraft:stick");
        put(values, 1,
                "minecraft:diamond");
        put(values, 3,
                "minecraft:golden_apple");
        put(values, 5,
                "minecraft:netherite_ingot");
        put(values, 8,
                "minecraft:enchanted_golden_apple");
        put(values, 10,
                "minecraft:nether_star");
        // Spirit stones are listed under several id spellings. Each one gets the same number, and
        // an id that has no registered item is simply never matched.
        put(values, 10,
                "immortal_cultivation_mod:spirit_stone",
                "immortal_cultivation_mod:low_grade_spirit_stone",
                "immortal_cultivation_mod:low_spirit_stone",
                "immortal_cultivation_mod:lower_grade_spirit_stone");
        put(values, 100,
                "immortal_cultivation_mod:middle_grade_spirit_stone",
                "immortal_cultivation_mod:medium_grade_spirit_stone",
                "immortal_cultivation_mod:mid_grade_spirit_stone",
                "immortal_cultivation_mod:middle_spirit_stone",
                "immortal_cultivation_mod:medium_spirit_stone");
        // At 1000 these are above the EPIC threshold, so they show EPIC with a gift value of 1000.
        put(values, 1000,
                "immortal_cultivation_mod:high_grade_spirit_stone",
                "immortal_cultivation_mod:high_spirit_stone",
                "immortal_cultivation_mod:upper_grade_spirit_stone",
                "immortal_cultivation_mod:upper_spirit_stone");

        // Map.copyOf makes the table unmodifiable and would reject null keys or values.
        return Map.copyOf(values);
    }

    /**
     * Prefixes each path with the mod namespace, so the keys match ResourceLocation.toString() for
     * this mod's items.
     */
    private static void putMod(Map<String, Integer> values, int number, String... itemPaths) {
        for (String itemPath : itemPaths) {
            values.put("immortal_cultivation_mod:" + itemPath, number);
        }
    }

    /**
     * Takes ids that already include their namespace, which lets vanilla and mod entries share one
     * table.
     */
    private static void put(Map<String, Integer> values, int number, String... itemIds) {
        for (String itemId : itemIds) {
            values.put(itemId, number);
        }
    }

    /**
     * Each tier's gift value serves three roles: it is the lower threshold in tierForNumber, the
     * floor for forged listed weapons in giftValue, and the value behind the tier. The key becomes
     * the suffix of the translation key and the colour styles the tier name.
     */
    public enum Tier {
        COMMON("common", 2, ChatFormatting.GRAY),
        UNCOMMON("uncommon", 10, ChatFormatting.YELLOW),
        RARE("rare", 50, ChatFormatting.AQUA),
        EPIC("epic", 500, ChatFormatting.LIGHT_PURPLE);

        private final String key;
        private final int giftValue;
        private final ChatFormatting color;

        Tier(String key, int giftValue, ChatFormatting color) {
            this.key = key;
            this.giftValue = giftValue;
            this.color = color;
        }

        public String key() {
            return key;
        }

        public int giftValue() {
            return giftValue;
        }

        public ChatFormatting color() {
            return color;
        }
    }
}
