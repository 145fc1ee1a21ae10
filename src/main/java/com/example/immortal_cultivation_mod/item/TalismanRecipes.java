/*
 * Holds the fixed table of talisman formulas and the rules built on a player's method-proficiency
 * map. Learned formulas and success counts are stored in that map under prefixed keys, while
 * overall drawing skill under DRAWING_PROFICIENCY is turned into a master tier through a threshold
 * table. Lookups scan the table by recipe id, and an unknown id gives null, -1, false or 0
 * depending on the method. Material checks compare paper and ink item tiers against each recipe's
 * minimums.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Talisman formula definitions and drawing-profession rules. */
public final class TalismanRecipes {
    public static final String DRAWING_PROFICIENCY = "craft_talisman";
    /**
     * The two prefixes keep formula and success entries apart from each other and from other keys
     * in the same proficiency map.
     */
    public static final String FORMULA_PREFIX = "talisman_formula:";
    public static final String SUCCESS_PREFIX = "talisman_success:";
    public static final int BASE_MASTERY_SUCCESSES = 10;
    /**
     * Indexed by master tier: entry n is the proficiency needed for tier n; entries 0 and 1 are
     * both 0, so tier 1 needs nothing.
     */
    private static final int[] MASTER_THRESHOLDS = {0,0,100,500,1000,2500,5000,7500,10000};

    /**
     * strengthTier sets the mastery count, minPaperTier and minInkTier gate materials, masterTier
     * and qiCost appear in the formula tooltip, and patternId forms the pattern translation key.
     */
    public record Def(String id, Supplier<? extends Item> output, int strengthTier, int minPaperTier,
                      int minInkTier, int masterTier, int qiCost, String patternId) {
        /**
         * Builds a new stack from the supplier on each call.
         */
        public ItemStack result() { return new ItemStack(output.get()); }
    }

    private static Def def(String id, Supplier<? extends Item> output, int strength, int paper,
                           int ink, int master, int cost, String pattern) {
        return new Def(id, output, strength, paper, ink, master, cost, pattern);
    }

    /**
     * Order matters for indexOf, and ids must be unique, since byId returns the first match.
     */
    private static final List<Def> RECIPES = List.of(
        def("qingchen_talisman", ModItems.QINGCHEN_TALISMAN, 1, 1, 1, 1, 15, "fuchen"),
        def("weiguang_talisman", ModItems.WEIGUANG_TALISMAN, 1, 1, 1, 1, 20, "juguang"),
        def("liansheng_talisman", ModItems.LIANSHENG_TALISMAN, 1, 1, 1, 1, 25, "shouyin"),
        def("fireball_talisman", ModItems.FIREBALL_TALISMAN, 1, 1, 1, 1, 35, "juhuo"),
        def("fengren_talisman", ModItems.FENGREN_TALISMAN, 1, 1, 1, 1, 40, "fengqie"),

        def("xinghuo_talisman", ModItems.XINGHUO_TALISMAN, 2, 2, 2, 2, 80, "fenhuo_xing"),
        def("bojin_hufu", ModItems.BOJIN_HUFU, 2, 2, 2, 2, 100, "bojia_hu"),
        def("chansi_kun_talisman", ModItems.CHANSI_KUN_TALISMAN, 2, 2, 2, 2, 120, "fusi"),
        def("duantu_shenxing_talisman", ModItems.DUANTU_SHENXING_TALISMAN, 2, 2, 2, 2, 110, "xingqi"),
        def("chuanyin_talisman", ModItems.CHUANYIN_TALISMAN, 2, 2, 2, 2, 90, "chuansheng"),
        def("zhenshi_talisman", ModItems.ZHENSHI_TALISMAN, 2, 2, 2, 2, 140, "zhenshi_gu"),
        def("fengyan_talisman", ModItems.FENGYAN_TALISMAN, 2, 2, 2, 2, 120, "bimu"),
        def("xiufu_talisman", ModItems.XIUFU_TALISMAN, 2, 2, 2, 2, 150, "xuhe"),

        def("bixie_anhun_talisman", ModItems.BIXIE_ANHUN_TALISMAN, 3, 2, 3, 3, 280, "dingshen_anhun"),
        def("zhenrao_talisman", ModItems.ZHENRAO_TALISMAN, 3, 2, 3, 3, 300, "zhenyu"),
        def("baofeng_talisman", ModItems.BAOFENG_TALISMAN, 3, 3, 3, 3, 360, "juya_baofeng"),
        def("huoyu_fenxie_talisman", ModItems.HUOYU_FENXIE_TALISMAN, 3, 3, 3, 3, 450, "huoyu"),
        def("wulei_xiaofa_talisman", ModItems.WULEI_XIAOFA_TALISMAN, 3, 3, 3, 3, 500, "wulei_yin"),
        def("biaoji_talisman", ModItems.BIAOJI_TALISMAN, 3, 2, 3, 3, 220, "liuyin_zhuiji"),
        def("dunkong_talisman", ModItems.DUNKONG_TALISMAN, 3, 3, 3, 3, 420, "dunkong"),
        def("huabing_talisman", ModItems.HUABING_TALISMAN, 3, 3, 3, 3, 400, "huabing"),

        def("jinguang_huti_talisman", ModItems.JINGUANG_HUTI_TALISMAN, 4, 3, 4, 4, 800, "chongguang_hushen"),
        def("fengling_talisman", ModItems.FENGLING_TALISMAN, 4, 3, 4, 4, 900, "suomai_fengling"),
        def("pozhang_kaishan_talisman", ModItems.POZHANG_KAISHAN_TALISMAN, 4, 3, 4, 4, 1000, "xunxi_pozhang"),

        def("qianli_chuanxun_talisman", ModItems.QIANLI_CHUANXUN_TALISMAN, 5, 4, 5, 5, 1500, "qianli_chuanshen"),
        def("xuanyan_fenjie_talisman", ModItems.XUANYAN_FENJIE_TALISMAN, 6, 5, 6, 6, 1200, "xuanyan_fenjie"),
        def("wuyue_bie_talisman", ModItems.WUYUE_BIE_TALISMAN, 6, 5, 6, 6, 1800, "wuyue_zhene"),
        def("jinkong_talisman", ModItems.JINKONG_TALISMAN, 6, 4, 5, 5, 2400, "gu_jinkong")
    );

    private TalismanRecipes() {}
    public static List<Def> all() { return RECIPES; }
    public static Def byId(String id) {
        if (id == null) return null;
        for (Def recipe : RECIPES) if (recipe.id.equals(id)) return recipe;
        return null;
    }

    /**
     * Returns the position in RECIPES or -1; a null id also gives -1, as String.equals(null) is
     * false.
     */
    public static int indexOf(String id) {
        for (int index = 0; index < RECIPES.size(); index++) if (RECIPES.get(index).id.equals(id)) return index;
        return -1;
    }

    public static String formulaKey(String recipeId) { return FORMULA_PREFIX + recipeId; }
    /**
     * Needs both a known recipe and the formula key in the map; the stored value is not read.
     */
    public static boolean isLearned(ModAttachments.CultivationData data, String recipeId) {
        return data != null && byId(recipeId) != null
                && data.methodProficiencies().containsKey(formulaKey(recipeId));
    }

    public static String successKey(String recipeId) { return SUCCESS_PREFIX + recipeId; }

    /**
     * Reads the success entry, defaulting to 0 and clamping negatives to 0; null data or an
     * unknown recipe counts 0.
     */
    public static int successCount(ModAttachments.CultivationData data, String recipeId) {
        if (data == null || byId(recipeId) == null) return 0;
        return Math.max(0, data.methodProficiencies().getOrDefault(successKey(recipeId), 0).intValue());
    }

    /**
     * Ten successes per strength tier, e.g. strength 3 needs 30; a null recipe or a tier below 1
     * counts as 1, giving 10.
     */
    public static int masterySuccesses(Def recipe) {
        return BASE_MASTERY_SUCCESSES * Math.max(1, recipe == null ? 1 : recipe.strengthTier());
    }

    public static boolean isMastered(ModAttachments.CultivationData data, String recipeId) {
        Def recipe = byId(recipeId);
        return recipe != null && successCount(data, recipeId) >= masterySuccesses(recipe);
    }

    /**
     * Keeps the highest tier whose threshold the proficiency reaches, scanning tiers 2 to 8; e.g.
     * 600 passes 100 and 500 but not 1000, so tier 3. Null data gives proficiency 0 and tier 1.
     */
    public static int masterTier(ModAttachments.CultivationData data) {
        int proficiency = data == null ? 0 : data.methodProficiency(DRAWING_PROFICIENCY);
        int tier = 1;
        for (int index = 2; index < MASTER_THRESHOLDS.length; index++) {
            if (proficiency >= MASTER_THRESHOLDS[index]) tier = index;
        }
        return tier;
    }

    public static int thresholdForMasterTier(int tier) {
        // The tier is clamped to 1..8 before indexing, so tier 0 reads tier 1's threshold of 0 and
        // tier 12 reads 10000.
        return MASTER_THRESHOLDS[Math.max(1, Math.min(8, tier))];
    }

    /**
     * Accepts a paper material at or above the recipe's minimum paper tier; acceptsInk below
     * applies the minimum ink tier the same way.
     */
    public static boolean acceptsPaper(Def recipe, ItemStack stack) {
        return recipe != null && TalismanMaterialItem.isPaper(stack) && TalismanMaterialItem.tier(stack) >= recipe.minPaperTier;
    }

    public static boolean acceptsInk(Def recipe, ItemStack stack) {
        return recipe != null && TalismanMaterialItem.isInk(stack) && TalismanMaterialItem.tier(stack) >= recipe.minInkTier;
    }

    public static String patternNameKey(Def recipe) {
        return "talisman_pattern.immortal_cultivation_mod." + recipe.patternId;
    }
}
