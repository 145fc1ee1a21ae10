/*
 * Forging is a data pipeline over item custom data. recipeById builds recipe records on demand,
 * and recipe maps a slip item to one of them. hasRequiredMaterials and canUseFire then gate a
 * batch. createMold turns the inputs, their average heat and the fire into a quality score and
 * flame stats. It writes them into the forging sub-tag of the output, which for a non-direct
 * recipe is a mold flagged "mold". temper later converts that mold into the weapon. The combat
 * helpers read the same sub-tag back through forgedStat, so every forged bonus lives only on the
 * stack.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.AlchemyForgeRecipes;
import com.example.immortal_cultivation_mod.alchemy.AlchemyFormulaItem;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.flame.FlameKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;

/**
 * Forging rules: recipes named by jade slips, which fire can reach a recipe's heat, the mold a
 * batch produces (quality from heat, purity and flame) and the tempered weapon with its flame
 * bonuses. Forging data lives in the custom-data sub-tag "immortal_cultivation_mod.forging",
 * material purity in "immortal_cultivation_mod.purity".
 */
public final class ForgingSystem {
    /**
     * Key of the sub-compound holding the recipe id, heat record, quality and flame stats. A
     * "mold" boolean inside it separates an untempered mold from a finished forged item.
     */
    private static final String FORGING = "immortal_cultivation_mod.forging";
    private static final String PURITY = "immortal_cultivation_mod.purity";
    /**
     * Luck offset stored on a dropped material; ensurePurity adds it to the rolled purity once and
     * then deletes it.
     */
    private static final String PENDING_LUCK = "immortal_cultivation_mod.pending_purity_luck";
    /**
     * The entries mix bare mod paths with full vanilla ids because key() strips only this mod's
     * namespace. primaryKind checks this set before MATERIAL_KINDS, so ids listed in both are
     * classed as metal.
     */
    private static final Set<String> METALS = Set.of("jingtie_motherstone", "moxuan_iron", "yunwen_silver_crystal",
            "liujin_sand", "chitong_sui", "star_dust_stone", "xuanduan_iron_shard", "minecraft:iron_ingot",
            "minecraft:gold_ingot", "minecraft:copper_ingot", "minecraft:netherite_ingot");
    /** Purity-bearing materials by id, with their kind. */
    private static final Map<String, String> MATERIAL_KINDS = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps this insertion order, which is the order materials() returns.
        for (String id : List.of("jingtie_motherstone", "moxuan_iron", "yunwen_silver_crystal", "liujin_sand", "chitong_sui",
                "mineral_marrow", "star_dust_stone", "spirit_storage_crystal", "hanpo_jade", "thunder_patterned_rock_plate",
                "xuanduan_iron_shard", "kongming_stone")) MATERIAL_KINDS.put(id, "mineral");
        for (String id : List.of("qingling_grass", "chiyan_flower", "ziyun_vine", "ninglu_zhi", "jiuye_xianlan",
                "xuanbing_lotus", "shihun_grass", "qiannian_lingmu_heart", "lingquan_leaf", "ningling_flower",
                "harmonizing_herb", "catalyst_blossom")) MATERIAL_KINDS.put(id, "plant");
        for (String id : List.of("spirit_silkworm_silk", "spirit_guiding_thread")) MATERIAL_KINDS.put(id, "silk");
        for (String id : List.of("huo_xi_blood", "chi_lin", "yanjiao_horn", "zhuji_yaodan", "jindan_yaodan",
                "yuanying_yaodan", "blood_crystal", "wind_feather", "thunder_horn", "ink_armor_plate", "flame_radiance_bone",
                "iron_scale_plate", "lingjiao_scale", "ember_feather", "profound_iron_armor_core")) MATERIAL_KINDS.put(id, "beast");
    }

    private ForgingSystem() {
    }

    /**
     * A forging recipe. The mold item is the direct output when directOutput is set; otherwise the
     * batch makes that mold, and tempering turns it into the weapon named by the id. Higher-realm
     * weapons always carry their native heat, whatever temperature the caller passes.
     */
    public record ForgingRecipe(String id, ItemLike moldItem, int averageTemp, Map<Item, Integer> required,
                                boolean directOutput, int spiritStoneCount, String requiredFireType) {
        /**
         * Each recipeById call constructs a fresh record, so this override and the slot check run
         * on every lookup. A higher-realm weapon gets 6,500 at realm 3 and 4,500 otherwise, and an
         * oversized recipe throws on every request, not just once.
         */
        public ForgingRecipe {
            for (HigherWeaponSpec spec : HigherWeaponSpec.values()) {
                if (spec.id.equals(id)) averageTemp = spec.realm == 3 ? 6_500 : 4_500;
            }
            // Twenty is the limit here regardless of which ding the batch is forged in.
            if (slotCount(required, spiritStoneCount) > 20) throw new IllegalArgumentException("Forging recipe " + id + " exceeds the largest ding's 20 slots");
        }

        public int ingredientSlotCount() {
            return slotCount(required, spiritStoneCount);
        }

        /** Ding slots the inputs take: unstackable materials one slot a unit, spirit stones by 64. */
        private static int slotCount(Map<Item, Integer> required, int spiritStoneCount) {
            // Example for flying_sword: 3 iron ingots stack to 64, so (3+63)/64 = 1 slot. 2
            // jingtie_motherstone are purity materials and take 2 slots, and 1
            // yunwen_silver_crystal takes 1. The 16 stones take (16+63)/64 = 1 slot, for 5 in all.
            int slots = 0;
            for (Map.Entry<Item, Integer> entry : required.entrySet()) {
                ItemStack sample = new ItemStack(entry.getKey());
                int size = canStackInForgingRecipe(sample) ? sample.getMaxStackSize() : 1;
                slots += (entry.getValue() + size - 1) / size;
            }
            return slots + (spiritStoneCount + 63) / 64;
        }
    }

    public record MaterialDef(Item item, String kind) {
    }

    /**
     * Ids whose item lookup yields AIR are dropped, so the list only holds materials that resolve
     * to a real item.
     */
    public static List<MaterialDef> materials() {
        List<MaterialDef> result = new ArrayList<>();
        MATERIAL_KINDS.forEach((id, kind) -> {
            Item item = HigherWeaponRecipes.item(id);
            if (item != Items.AIR) result.add(new MaterialDef(item, kind));
        });
        return result;
    }

    /**
     * This format (bare path for own items, full id otherwise, empty for an unkeyed item) is what
     * METALS, MATERIAL_KINDS and the slip-suffix parsing all match against.
     */
    private static String key(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (id == null) return "";
        return "immortal_cultivation_mod".equals(id.getNamespace()) ? id.getPath() : id.toString();
    }

    /**
     * Arguments alternate between an Item or a mod item id and its Integer count. The insertion
     * order matters to primaryKind, where the first entry with the highest count wins ties.
     */
    private static Map<Item, Integer> items(Object... pairs) {
        Map<Item, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            Item item = pairs[i] instanceof Item it ? it : HigherWeaponRecipes.item((String) pairs[i]);
            map.put(item, (Integer) pairs[i + 1]);
        }
        return map;
    }

    /**
     * Not a direct recipe, so the batch yields the named mold and resultItem later maps the id to
     * the weapon item.
     */
    private static ForgingRecipe weapon(String id, String mold, int temp, String fire, int stones, Object... pairs) {
        return new ForgingRecipe(id, HigherWeaponRecipes.item(mold), temp, items(pairs), false, stones, fire);
    }

    /**
     * The output item is looked up from the recipe id itself.
     */
    private static ForgingRecipe direct(String id, int temp, String fire, int stones, Object... pairs) {
        return new ForgingRecipe(id, HigherWeaponRecipes.item(id), temp, items(pairs), true, stones, fire);
    }

    /** Null for an unknown id. */
    public static ForgingRecipe recipeById(String id) {
        // The higher-weapon table is checked first, then the alchemy table, then the built-in
        // list. The first non-null answer wins, so an id defined in an earlier table shadows a
        // later one.
        if (id == null || id.isEmpty()) return null;
        ForgingRecipe higher = HigherWeaponRecipes.recipe(id);
        if (higher != null) return higher;
        ForgingRecipe alchemy = AlchemyForgeRecipes.recipe(id);
        if (alchemy != null) return alchemy;
        return switch (id) {
            case "dao" -> weapon(id, "weapon_mold", 3_500, "normal_fire", 16, Items.IRON_INGOT, 4, "jingtie_motherstone", 3);
            case "flying_sword" -> weapon(id, "sword_mold", 3_500, "normal_fire", 16, Items.IRON_INGOT, 3, "jingtie_motherstone", 2, "yunwen_silver_crystal", 1);
            case "jingtie_spear" -> weapon(id, "weapon_mold", 3_500, "normal_fire", 16, "jingtie_motherstone", 4, Items.IRON_INGOT, 2);
            case "heavy_iron_bracer" -> weapon(id, "weapon_mold", 3_500, "normal_fire", 16, Items.IRON_INGOT, 8, "jingtie_motherstone", 2);
            case "throwing_knife" -> weapon(id, "weapon_mold", 3_500, "normal_fire", 8, Items.IRON_INGOT, 3, "jingtie_motherstone", 1);
            case "flying_needle" -> weapon(id, "weapon_mold", 3_500, "normal_fire", 8, Items.IRON_INGOT, 2, "yunwen_silver_crystal", 1);
            case "tiegu_shan" -> weapon(id, "weapon_mold", 3_500, "normal_fire", 16, Items.IRON_INGOT, 4, "moxuan_iron", 2, "spirit_silkworm_silk", 1);
            case "fuchen" -> weapon(id, "weapon_mold", 2_200, "normal_fire", 16, "qiannian_lingmu_heart", 3, "spirit_silkworm_silk", 2);
            case "whip" -> weapon(id, "weapon_mold", 2_400, "normal_fire", 16, Items.LEATHER, 4, "spirit_silkworm_silk", 2);
            case "shihunfan" -> weapon(id, "weapon_mold", 3_200, "ling_fire", 32, "shihun_grass", 3, Items.STRING, 2, "blood_crystal", 1);
            case "zhenpan" -> direct(id, 1_800, "normal_fire", 16, Items.COPPER_INGOT, 4, "yunwen_silver_crystal", 1);
            // Both ids share materials and heat, but direct() takes the output from the id, so
            // each yields its own item.
            case "zhenhun_bell", "yinhun_gong" -> direct(id, 3_000, "ling_fire", 32, Items.COPPER_INGOT, 4, "hanpo_jade", 1, "shihun_grass", 2);
            case "fog_revealing_mirror" -> direct(id, 3_000, "ling_fire", 32, "yunwen_silver_crystal", 2, "hanpo_jade", 1, Items.GLASS, 2);
            case "yinyang_compass" -> direct(id, 3_000, "ling_fire", 32, Items.COPPER_INGOT, 3, "yunwen_silver_crystal", 1, "hanpo_jade", 1);
            case "yuanhun_bottle" -> direct(id, 3_000, "ling_fire", 32, "hanpo_jade", 2, "shihun_grass", 2, Items.GLASS_BOTTLE, 1);
            case "fortune_mirror" -> direct(id, 4_800, "zhen_fire", 64, "yunwen_silver_crystal", 4, "hanpo_jade", 3, "mineral_marrow", 3, "spirit_storage_crystal", 2, "zhuji_yaodan", 2);
            case "precise_fortune_mirror" -> direct(id, 6_400, "zhen_fire", 64, "yunwen_silver_crystal", 4, "hanpo_jade", 4, "star_dust_stone", 2, "spirit_storage_crystal", 2, "jindan_yaodan", 2);
            case "fortune_guard_coin" -> direct(id, 5_200, "zhen_fire", 64, "chitong_sui", 5, "yunwen_silver_crystal", 4, "blood_crystal", 2, "mineral_marrow", 2, "zhuji_yaodan", 1);
            case "fortune_lamp" -> direct(id, 6_000, "zhen_fire", 64, "qiannian_lingmu_heart", 3, "ember_feather", 3, "yunwen_silver_crystal", 3, "spirit_storage_crystal", 3, "jindan_yaodan", 2);
            case "tribulation_doll" -> direct(id, 4_200, "zhen_fire", 32, "thunder_patterned_rock_plate", 5, "spirit_silkworm_silk", 4, "qiannian_lingmu_heart", 3, "zhuji_yaodan", 2);
            // Consumes one already forged tribulation_doll, so the plain doll must be made first.
            case "purified_tribulation_doll" -> direct(id, 5_200, "zhen_fire", 64, "tribulation_doll", 1, "hanpo_jade", 5, "thunder_horn", 4, "zhuji_yaodan", 4);
            case "crimson_flame_seed" -> direct(id, 2_000, "normal_fire", 8, "chi_lin", 1, "huo_xi_blood", 1);
            case "dragon_flame_seed" -> direct(id, 8_500, "zhen_fire", 64, "yuanying_yaodan", 1, "yanjiao_horn", 1);
            case "jade_pendant" -> direct(id, 1_800, "normal_fire", 16, "hanpo_jade", 2, Items.STRING, 1);
            case "blood_fang_pendant" -> direct(id, 2_400, "normal_fire", 16, Items.BONE, 3, "blood_crystal", 1, Items.STRING, 1);
            case "disguise_mask" -> direct(id, 2_200, "normal_fire", 16, Items.LEATHER, 2, "spirit_silkworm_silk", 2, Items.GRAY_DYE, 1);
            case "sword_case" -> direct(id, 2_400, "normal_fire", 16, Items.LEATHER, 4, Items.IRON_INGOT, 2, "spirit_silkworm_silk", 1);
            case "qi_pouch" -> direct(id, 2_200, "normal_fire", 16, "spirit_silkworm_silk", 3, Items.LEATHER, 2, "spirit_storage_crystal", 1);
            case "water_avoiding_pearl" -> direct(id, 3_000, "ling_fire", 32, Items.PRISMARINE_SHARD, 4, "xuanbing_lotus", 2, "hanpo_jade", 1);
            case "shield_breaker_ring" -> direct(id, 3_000, "ling_fire", 32, "moxuan_iron", 2, Items.GOLD_INGOT, 2, "blood_crystal", 1);
            case "black_tortoise_heartguard_mirror" -> direct(id, 3_200, "ling_fire", 32, Items.IRON_INGOT, 4, "yunwen_silver_crystal", 2, "ink_armor_plate", 2);
            case "blank_formation_flag" -> direct(id, 1_800, "normal_fire", 8, Items.STICK, 2, Items.WHITE_WOOL, 2, "spirit_silkworm_silk", 1);
            // Each coloured flag uses a blank_formation_flag as its base input.
            case "duration_flag" -> direct(id, 2_000, "normal_fire", 16, "blank_formation_flag", 1, "ninglu_zhi", 2, "hanpo_jade", 1);
            case "amplifier_flag" -> direct(id, 2_000, "normal_fire", 16, "blank_formation_flag", 1, "chiyan_flower", 2, "yunwen_silver_crystal", 1);
            case "spirit_gathering_flag" -> direct(id, 2_000, "normal_fire", 16, "blank_formation_flag", 1, "qingling_grass", 2, "spirit_storage_crystal", 1);
            case "haste_flag" -> direct(id, 2_000, "normal_fire", 16, "blank_formation_flag", 1, "wind_feather", 2, "lingquan_leaf", 1);
            case "qi_return_flag" -> direct(id, 2_000, "normal_fire", 16, "blank_formation_flag", 1, "lingquan_leaf", 2, "ningling_flower", 1);
            // The 128 spirit stones alone take (128+63)/64 = 2 ding slots.
            case "lingzhou" -> direct(id, 5_200, "zhen_fire", 128, "qiannian_lingmu_heart", 3, Items.IRON_INGOT, 16, "wind_feather", 3, "spirit_storage_crystal", 2, "zhenpan", 1);
            case "lingzhou_core_low" -> direct(id, 4_800, "zhen_fire", 64, "spirit_storage_crystal", 3, "yunwen_silver_crystal", 2, "mineral_marrow", 2, "zhenpan", 1, "zhuji_yaodan", 1);
            case "lingzhou_core_medium" -> direct(id, 6_500, "zhen_fire", 128, "spirit_storage_crystal", 4, "star_dust_stone", 2, "mineral_marrow", 2, "zhenpan", 2, "jindan_yaodan", 1);
            case "lingzhou_core_high" -> direct(id, 8_000, "zhen_fire", 192, "spirit_storage_crystal", 4, "star_dust_stone", 3, "zhenpan", 3, "jindan_yaodan", 2);
            // 256 stones fill 4 slots.
            case "lingzhou_core_sect" -> direct(id, 9_500, "zhen_fire", 256, "spirit_storage_crystal", 4, "zhenpan", 4, "yuanying_yaodan", 2, "star_dust_stone", 1);
            // The output is a block's item, produced directly as a block rather than through a
            // mold.
            case "chi_jin_sanyang_ding" -> new ForgingRecipe(id, com.example.immortal_cultivation_mod.block.ModBlocks.CHI_JIN_SANYANG_DING.get(), 6_500, items("chitong_sui", 7, "jingtie_motherstone", 4, "ember_feather", 2, "zhuji_yaodan", 1), true, 64, "zhen_fire");
            // It needs no materials, only 128 stones. Because it is not direct, weapon shards are
            // accepted as additives, and targetTemperature swaps in the heat of the weapon saved
            // in them.
            case WeaponShardSystem.REFORGE -> new ForgingRecipe(id, HigherWeaponRecipes.item("weapon_mold"), 3_500, Map.of(), false, 128, "normal_fire");
            default -> null;
        };
    }

    /** The recipe a jade slip (or pill formula) names; null for anything else. */
    public static ForgingRecipe recipe(ItemStack slip) {
        // Three slip forms are recognised. Formula items map to "alchemy/<formula>". A registry
        // path ending in "_formula" maps to "legacy_alchemy/<name>", but only for names in the
        // legacy table. A path ending in "_yujian" has the suffix stripped, so "dao_yujian" gives
        // "dao" and "feijian_yujian" gives "flying_sword".
        if (slip == null || slip.isEmpty()) return null;
        if (slip.getItem() instanceof AlchemyFormulaItem formula) return recipeById("alchemy/" + formula.formula);
        String path = key(slip.getItem());
        if (path.endsWith("_formula")) {
            String name = path.substring(0, path.length() - "_formula".length());
            return AlchemyForgeRecipes.LEGACY_REQUIRED.containsKey(name) ? recipeById("legacy_alchemy/" + name) : null;
        }
        if (!path.endsWith("_yujian")) return null;
        String id = path.substring(0, path.length() - "_yujian".length());
        return recipeById("feijian".equals(id) ? "flying_sword" : id);
    }

    /**
     * Direct recipes output their stored item; the rest look up the weapon by recipe id.
     */
    public static ItemLike resultItem(ForgingRecipe recipe) {
        return recipe.directOutput() ? recipe.moldItem().asItem() : HigherWeaponRecipes.item(recipe.id());
    }

    /**
     * Returns a copy of the custom data, so an edit only sticks once it is written back with
     * stack.set; reads never alter the stack.
     */
    private static CompoundTag root(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static CompoundTag data(ItemStack stack) {
        return root(stack).getCompound(FORGING);
    }

    /**
     * Only the forging sub-tag is replaced; purity and any other custom-data keys survive.
     */
    private static void setData(ItemStack stack, CompoundTag data) {
        CompoundTag root = root(stack);
        root.put(FORGING, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * A missing stat reads as 0, so an unforged or partly tagged stack contributes no bonus.
     */
    public static int forgedStat(ItemStack stack, String stat) {
        return data(stack).getInt(stat);
    }

    /**
     * Direct outputs also count, because they carry a recipe id and never get the mold flag.
     */
    public static boolean isForgedWeapon(ItemStack stack) {
        CompoundTag data = data(stack);
        return data.contains("recipe") && !data.getBoolean("mold");
    }

    // Purity

    public static boolean isPurityMaterial(Item item) {
        return MATERIAL_KINDS.containsKey(key(item));
    }

    public static boolean isPurityMaterial(ItemStack stack) {
        return !stack.isEmpty() && isPurityMaterial(stack.getItem());
    }

    public static boolean hasDeterminedPurity(ItemStack stack) {
        return root(stack).contains(PURITY);
    }

    /** Spirit stones come in fixed grades and never roll a purity. */
    public static boolean hasFixedPurity(ItemStack stack) {
        return isRecipeSpiritStone(stack);
    }

    /** Undetermined material counts as middling purity 50. */
    public static int purity(ItemStack stack) {
        CompoundTag root = root(stack);
        // An undetermined material reads as 50.
        return root.contains(PURITY) ? root.getInt(PURITY) : 50;
    }

    /**
     * Fixes purity once, from the seed plus any luck offset saved when the material dropped:
     * 1 + (seed * 31 + 17) mod 100 + luck, within 1..100. Known purity never changes.
     */
    public static void ensurePurity(ItemStack stack, int seed) {
        // Spirit stones and materials that already have a purity are skipped.
        if (stack.isEmpty() || hasDeterminedPurity(stack) || hasFixedPurity(stack)) return;
        CompoundTag root = root(stack);
        // floorMod keeps the roll in 0..99 even for a negative or overflowed seed product. Seed 3
        // gives 110 mod 100 = 10, so purity 11, or 31 with a luck of 20. Seed -1 gives -14, which
        // floorMods to 86, so purity 87. The clamp absorbs a large or negative luck.
        int purity = Math.clamp(1 + Math.floorMod(seed * 31 + 17, 100) + root.getInt(PENDING_LUCK), 1, 100);
        // Luck is removed with the roll so it is applied only once.
        root.remove(PENDING_LUCK);
        root.putInt(PURITY, purity);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    public static void copyPurity(ItemStack from, ItemStack to) {
        // An undetermined source leaves the target's purity state untouched.
        if (!hasDeterminedPurity(from)) return;
        CompoundTag root = root(to);
        root.putInt(PURITY, purity(from));
        to.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /** Materials picked up unidentified get their purity once they sit in a cultivator's pack. */
    public static void tickForgedInventory(ServerPlayer player) {
        // Walks the main item list only; the armour and offhand lists of the inventory are not
        // visited. The random seed can be any int, including a negative one, which ensurePurity
        // handles.
        for (ItemStack stack : player.getInventory().items) {
            if (isPurityMaterial(stack) && !hasDeterminedPurity(stack)) ensurePurity(stack, player.getRandom().nextInt());
        }
    }

    // Ingredients

    public static boolean isRecipeSpiritStone(ItemStack stack) {
        String path = key(stack.getItem());
        return path.equals("spirit_stone") || path.equals("medium_spirit_stone") || path.equals("high_spirit_stone");
    }

    /** Purity materials keep their own purity, so each unit takes its own slot. */
    public static boolean canStackInForgingRecipe(ItemStack stack) {
        // A purity material keeps its own purity per unit, so it never stacks here. A single-item
        // stack type and a populated shard never stack either.
        return !isPurityMaterial(stack) && !WeaponShardSystem.populated(stack) && stack.getMaxStackSize() > 1;
    }

    /** Weapon shards may join any weapon batch as additives. */
    public static boolean isIngredientForRecipe(ForgingRecipe recipe, ItemStack stack) {
        // Spirit stones of any grade always count. Populated shards count only for mold recipes,
        // so direct recipes reject them.
        return recipe.required().containsKey(stack.getItem()) || isRecipeSpiritStone(stack)
                || !recipe.directOutput() && WeaponShardSystem.populated(stack);
    }

    /** Every material in its count and spirit stones of any grade; extra inputs do not hurt. */
    public static boolean hasRequiredMaterials(ForgingRecipe recipe, List<ItemStack> inputs) {
        // Stones are pooled by count across grades, so 16 low-grade stones satisfy a 16-stone
        // requirement just as 16 high-grade ones do.
        Map<Item, Integer> counts = new HashMap<>();
        int stones = 0;
        for (ItemStack stack : inputs) {
            if (stack.isEmpty()) continue;
            if (isRecipeSpiritStone(stack)) stones += stack.getCount();
            else counts.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        for (Map.Entry<Item, Integer> entry : recipe.required().entrySet()) {
            if (counts.getOrDefault(entry.getKey(), 0) < entry.getValue()) return false;
        }
        // Even with all materials present, the batch fails if WeaponShardSystem rejects the shard
        // additives.
        return stones >= recipe.spiritStoneCount() && WeaponShardSystem.validAdditives(inputs);
    }

    /**
     * Each unit weighs equally, and an undetermined material counts as 50. For 2 units at 80 and 1
     * at 20, the average is (160+20)/3 = 60. With no purity materials at all, the average is 100.
     */
    private static double averagePurity(List<ItemStack> inputs) {
        long total = 0;
        int units = 0;
        for (ItemStack stack : inputs) {
            if (!isPurityMaterial(stack)) continue;
            total += (long) purity(stack) * stack.getCount();
            units += stack.getCount();
        }
        return units == 0 ? 100.0 : (double) total / units;
    }

    /** 50% at purity 0 up to 100% at full purity, from the average purity of the materials. */
    public static double forgingSuccessChancePercent(List<ItemStack> inputs) {
        // An average of 60 gives 50 + 30 = 80%, and a batch without purity materials gets 100%.
        return Math.min(100.0, 50.0 + averagePurity(inputs) / 2.0);
    }

    // Heat and fire

    /** A shard reforge needs the heat of the weapon saved inside the shards. */
    public static int targetTemperature(ForgingRecipe recipe, List<ItemStack> materials) {
        // Only the first populated shard decides the heat. An empty, unparseable or foreign id, or
        // one that is itself a reforge, falls back to the reforge recipe's 3,500. A shard holding
        // "immortal_cultivation_mod:dao" yields dao's 3,500.
        if (WeaponShardSystem.REFORGE.equals(recipe.id())) {
            for (ItemStack stack : materials) {
                if (!WeaponShardSystem.populated(stack)) continue;
                String saved = WeaponShardSystem.data(stack).getCompound("weapon").getString("id");
                ResourceLocation id = saved.isEmpty() ? null : ResourceLocation.tryParse(saved);
                ForgingRecipe original = id == null || !"immortal_cultivation_mod".equals(id.getNamespace())
                        || WeaponShardSystem.REFORGE.equals(id.getPath()) ? null : recipeById(id.getPath());
                return original == null ? recipe.averageTemp() : original.averageTemp();
            }
        }
        return recipe.averageTemp();
    }

    /** Ordinary fire 0, spirit fire 1, true fire and every catalog flame 2. */
    private static int fireRank(String fire) {
        // Any name not matched below ranks 0, the same as ordinary fire.
        if ("ling_fire".equals(fire)) return 1;
        if ("zhen_fire".equals(fire)) return 2;
        for (FlameKind kind : FlameKind.values()) {
            if (kind.special() && kind.id().equals(fire)) return 2;
        }
        return 0;
    }

    /**
     * Without materials, a reforge is judged against its own 3,500 rather than the saved weapon's
     * heat.
     */
    public static boolean canUseFire(ForgingRecipe recipe, String fire) {
        return canUseFire(recipe, fire, List.of());
    }

    /** The fire must be of the recipe's kind or better and its ceiling must reach the target heat. */
    public static boolean canUseFire(ForgingRecipe recipe, String fire, List<ItemStack> materials) {
        // A null recipe is refused. Otherwise both tests must pass: a spirit fire clears a
        // normal_fire recipe by rank but still needs a temperature ceiling at or above the target.
        return recipe != null && fireRank(fire) >= fireRank(recipe.requiredFireType())
                && FlameKind.temperatureCeiling(fire) >= targetTemperature(recipe, materials);
    }

    public static boolean requiresHeavenlyFire(ForgingRecipe recipe, List<ItemStack> materials) {
        // Targets above the dragon flame's maximum need the heavenly flame.
        return targetTemperature(recipe, materials) > FlameKind.DRAGON.maxTemperature();
    }

    public static int qualityCeiling(String fire) {
        // Only the heavenly flame lets quality pass 100. applyForgedDurability and
        // adjustInjectedQiDamage turn that excess into a percent bonus.
        return FlameKind.HEAVENLY.id().equals(fire) ? 125 : 100;
    }

    public static String qualityName(int quality) {
        // Bands: 100 and above is perfect, 95–99 supreme, 85–94 excellent, 70–84 fine, 50–69
        // common and below 50 crude.
        return quality >= 100 ? "perfect" : quality >= 95 ? "supreme" : quality >= 85 ? "excellent"
                : quality >= 70 ? "fine" : quality >= 50 ? "common" : "crude";
    }

    /**
     * The kind comes from the largest-count material, with ties going to the earlier entry. dao
     * has iron 4 against jingtie 3, and the iron id is in METALS, so it is metal. fuchen has 3
     * lingmu hearts and is plant. whip is led by leather, which is in neither table, so it gets
     * "". The reforge recipe's empty map also gives "".
     */
    private static String primaryKind(ForgingRecipe recipe) {
        Item primary = null;
        int most = 0;
        for (Map.Entry<Item, Integer> entry : recipe.required().entrySet()) {
            if (entry.getValue() > most) {
                most = entry.getValue();
                primary = entry.getKey();
            }
        }
        if (primary == null) return "";
        String id = key(primary);
        return METALS.contains(id) ? "metal" : MATERIAL_KINDS.getOrDefault(id, "");
    }

    /** Solar flame sharpens weapons whose body is mainly metal. */
    public static boolean solarFlameCompatible(ForgingRecipe recipe) {
        // Direct outputs never qualify, whatever their materials.
        return !recipe.directOutput() && "metal".equals(primaryKind(recipe));
    }

    /** Wood flame spares plant, wood and silk work and pills. */
    public static boolean woodFlameCompatible(ForgingRecipe recipe) {
        String kind = primaryKind(recipe);
        return "plant".equals(kind) || "silk".equals(kind) || AlchemyForgeRecipes.isPill(recipe.id());
    }

    /** On a failed wood-flame batch a quarter of each input (rounded up) survives; stones never do. */
    public static int woodFlameSalvageCount(ForgingRecipe recipe, String fire, ItemStack stack) {
        if (!FlameKind.WOOD.id().equals(fire) || !woodFlameCompatible(recipe) || stack.isEmpty()
                || isRecipeSpiritStone(stack)) return 0;
        // Rounds up: 7 leaves (7+3)/4 = 2, and a single item leaves 1.
        return (stack.getCount() + 3) / 4;
    }

    // Molds and tempering

    public static ItemStack createMold(ForgingRecipe recipe, List<ItemStack> inputs, double averageTemperature, String fire) {
        // A new RandomSource is made on each call, and the target heat comes from the inputs, so a
        // reforge uses its shard's weapon.
        return createMold(recipe, inputs, averageTemperature, fire, targetTemperature(recipe, inputs), RandomSource.create());
    }

    /**
     * Heat quality is 100 at the target and falls 2 points per percent off it; purity scales it
     * (full purity keeps it), and Earth adds 5 and Heavenly 25, up to the fire's quality ceiling.
     */
    public static ItemStack createMold(ForgingRecipe recipe, List<ItemStack> inputs, double averageTemperature,
                                       String fire, int targetTemperature, RandomSource random) {
        // The floor of 1 avoids dividing by zero for a zero or negative target.
        int target = Math.max(1, targetTemperature);
        // Against a 3,500 target, an average of 3,325 is 5% off and gives 100 − 10 = 90. An
        // average of 5,250 is 50% off, scores 0 and is raised to the floor of 1.
        double heat = Math.clamp(100.0 - Math.abs(averageTemperature - target) / target * 200.0, 1.0, 100.0);
        // The purity factor runs from 0.5 to 1.0: an average purity of 60 gives 0.8, so a heat
        // score of 90 becomes 72.
        int quality = (int) Math.round(heat * (0.5 + averagePurity(inputs) / 200.0));
        if (FlameKind.EARTH.id().equals(fire)) quality += 5;
        if (FlameKind.HEAVENLY.id().equals(fire)) quality += 25;
        // A full heat score with full purity under the heavenly flame gives 100 + 25 = 125,
        // exactly its ceiling.
        quality = Math.clamp(quality, 1, qualityCeiling(fire));

        CompoundTag data = new CompoundTag();
        data.putString("recipe", recipe.id());
        data.putInt("target_temp", targetTemperature);
        data.putDouble("average_temp", averageTemperature);
        data.putString("fire", fire);
        data.putInt("quality", quality);
        data.putString("quality_name", qualityName(quality));
        // A pill batch returns whatever the alchemy output builds, with this record attached and
        // no flame stats. An empty output comes back empty.
        if (recipe.directOutput() && AlchemyForgeRecipes.isPill(recipe.id())) {
            // A pill batch keeps its brewed chemistry and also carries the forge's quality and heat record.
            ItemStack pills = AlchemyForgeRecipes.output(recipe.id(), inputs);
            if (!pills.isEmpty()) setData(pills, data);
            return pills;
        }
        boolean solar = solarFlameCompatible(recipe);
        // Fires not listed here add no stats. The solar bonuses need a metal-bodied mold recipe,
        // and thunder fire adds its lightning bonus on half of the rolls.
        switch (fire) {
            case "crimson_fire" -> { data.putInt("flame_durability_percent", 5); data.putInt("fire_storage", 1); data.putInt("qi_damage_percent", 10); }
            case "solar_fire" -> { if (solar) { data.putInt("flame_sharpness_percent", 5); data.putInt("armor_pen_percent", 10); } }
            case "nether_fire" -> { data.putInt("flame_spirit_damage_percent", 10); data.putInt("flame_soul_damage", 2); }
            case "thunder_fire" -> { data.putInt("tribulation_resistance_percent", 15); if (random.nextBoolean()) data.putInt("flame_lightning_damage_percent", 5); }
            case "dragon_fire" -> { data.putInt("qi_damage_percent", 20); data.putInt("fire_storage", 3); data.putInt("flame_fire_affinity_percent", 35); data.putInt("flame_qi_burn_chance_percent", 25); }
            case "heavenly_fire" -> data.putInt("flame_heavenly_quality_percent", 25);
            default -> { }
        }
        // A direct output takes the record without a mold flag, so it already counts as a forged
        // item.
        if (recipe.directOutput()) {
            ItemStack result = new ItemStack(recipe.moldItem());
            if (!result.isEmpty()) setData(result, data);
            return result;
        }
        // Each populated shard's whole custom data is copied into the mold so temper can rebuild
        // the shards later.
        data.putBoolean("mold", true);
        ListTag shards = new ListTag();
        for (ItemStack stack : inputs) {
            if (WeaponShardSystem.populated(stack)) shards.add(root(stack));
        }
        if (!shards.isEmpty()) data.put("shards", shards);
        ItemStack mold = new ItemStack(recipe.moldItem());
        setData(mold, data);
        return mold;
    }

    /**
     * Quenches a mold into its weapon, keeping the forging record (and the forge's fortune marks)
     * and passing on shard layers once.
     */
    public static ItemStack temper(ItemStack mold) {
        // data() is a copy, so the key removals below never change the mold itself. A non-mold or
        // an unknown recipe returns EMPTY.
        CompoundTag data = data(mold);
        ForgingRecipe recipe = recipeById(data.getString("recipe"));
        if (recipe == null || !data.getBoolean("mold")) return ItemStack.EMPTY;
        ItemStack result = new ItemStack(resultItem(recipe));
        if (result.isEmpty()) return ItemStack.EMPTY;
        // The mold's whole custom data is carried over first, so purity and other keys survive.
        // The forging tag is replaced afterwards.
        result.set(DataComponents.CUSTOM_DATA, mold.get(DataComponents.CUSTOM_DATA));
        List<ItemStack> shards = new ArrayList<>();
        // Each saved compound becomes a weapon-shard stack again for WeaponShardSystem.inherit.
        for (Tag tag : data.getList("shards", Tag.TAG_COMPOUND)) {
            ItemStack shard = new ItemStack(ModItems.WEAPON_SHARD.get());
            shard.set(DataComponents.CUSTOM_DATA, CustomData.of((CompoundTag) tag));
            shards.add(shard);
        }
        // The mold flag must be gone before setData, because applyForgedDurability checks
        // isForgedWeapon and would otherwise skip the stack.
        data.remove("mold");
        data.remove("shards");
        setData(result, data);
        applyForgedDurability(result);
        WeaponShardSystem.inherit(result, shards);
        return result;
    }

    /** Max durability from the item's own base, so applying it again changes nothing. */
    public static void applyForgedDurability(ItemStack stack) {
        if (!isForgedWeapon(stack)) return;
        // The base comes from a fresh stack of the same item. A repeat call therefore recomputes
        // from the base instead of compounding on an earlier result.
        int base = new ItemStack(stack.getItem()).getMaxDamage();
        if (base <= 0) return;
        int percent = forgedStat(stack, "flame_durability_percent") + Math.max(0, forgedStat(stack, "quality") - 100);
        // A base of 200 with heavenly quality 125 gets 25%, giving 250. A base of 0 or less is
        // left alone.
        stack.set(DataComponents.MAX_DAMAGE, Math.max(1, Math.round(base * (1.0F + percent / 100.0F))));
    }

    // Combat

    /** Flame sharpness, spirit, lightning and heavenly bonuses, armor penetration and Fire affinity. */
    public static float adjustWeaponDamage(ItemStack stack, LivingEntity target, float damage) {
        if (!isForgedWeapon(stack)) return damage;
        // The percent bonuses add before multiplying: nether fire's 10 gives ×1.10.
        float multiplier = 1.0F + (forgedStat(stack, "flame_sharpness_percent") + forgedStat(stack, "flame_spirit_damage_percent")
                + forgedStat(stack, "flame_lightning_damage_percent") + forgedStat(stack, "flame_heavenly_quality_percent")) / 100.0F;
        if (target != null && target.getArmorValue() > 0) {
            // Penetration scales with armour up to 20 points: 10% penetration against armour 10
            // adds 10 × 0.5 = 5%.
            multiplier += forgedStat(stack, "armor_pen_percent") / 100.0F * Math.min(1.0F, target.getArmorValue() / 20.0F);
        }
        float result = damage * multiplier;
        // Fire affinity multiplies the already adjusted damage: dragon fire's 35 gives ×1.35
        // against a burning target that is not fire-immune.
        if (target != null && target.isOnFire() && !target.fireImmune()) {
            result *= 1.0F + forgedStat(stack, "flame_fire_affinity_percent") / 100.0F;
        }
        return result;
    }

    public static float adjustInjectedQiDamage(ItemStack stack, float damage) {
        if (!isForgedWeapon(stack)) return damage;
        // Quality above 100 adds to the Qi bonus, so a heavenly-forged weapon of quality 120 deals
        // ×1.20 injected Qi.
        int percent = forgedStat(stack, "qi_damage_percent") + Math.max(0, forgedStat(stack, "quality") - 100);
        return damage * (1.0F + percent / 100.0F);
    }

    /** Stored fire ignites the target; soul damage costs a struck player Thoughts. */
    public static void applyWeaponHitEffects(ItemStack stack, LivingEntity target) {
        int fire = forgedStat(stack, "fire_storage");
        // Each stored fire point burns for 2 seconds: dragon fire's 3 gives 6 seconds and
        // crimson's 1 gives 2.
        if (fire > 0 && !target.fireImmune()) target.igniteForSeconds(fire * 2.0F);
        int soul = forgedStat(stack, "flame_soul_damage");
        // Only players lose Thoughts, and only on the server side.
        if (soul > 0 && target instanceof Player player && !player.level().isClientSide) ServerEvents.adjustThoughts(player, -soul);
    }

    /** After damage was really accepted: the Qi-burn chance sets a stronger Qi fire on the target. */
    public static void applyAcceptedWeaponHitEffects(ItemStack stack, LivingEntity target) {
        int chance = forgedStat(stack, "flame_qi_burn_chance_percent");
        // Dragon fire's 25 succeeds when nextInt(100) is below 25. The effect lasts 100 ticks,
        // which is 5 seconds at the normal tick rate, at amplifier 1.
        if (chance > 0 && target.getRandom().nextInt(100) < chance) {
            target.addEffect(new MobEffectInstance(ModEffects.QI_FIRE_BURN, 100, 1));
        }
    }
}
