/*
 * Keeps a fixed table of cultivation methods, keyed by id and filled in a static block through
 * add. Level checks compare stage indexes from CultivationLevels, so whether a method still gives
 * progress depends on both tables. The resource accessors read and write per-method floats in
 * CultivationData.methodResources. Each write returns a new record that the caller must store with
 * ModAttachments.setData.
 */
package com.example.immortal_cultivation_mod.attachment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Every cultivation method. A method carries its player up to limitLevel and no further: at that
 * level it gives no more progress. element is "any", "none" or a comma-separated list of spirit
 * root elements; tier is human, earth, heaven, immortal or divine.
 */
public final class CultivationMethods {
    /**
     * nameKey is always built from the id as a translation key. bloodDemon is true only for the
     * three blood_demon entries.
     */
    public record MethodDef(String id, String nameKey, String element, String tier, String limitLevel,
                            boolean bloodDemon) {
    }

    /**
     * A LinkedHashMap keeps the order of the add calls, so allMethods lists the methods in that
     * order.
     */
    private static final Map<String, MethodDef> METHODS = new LinkedHashMap<>();

    static {
        // limitLevel must be a name that CultivationLevels knows. An unknown name has stage index
        // -1, every level's index is at least -1, and so such a method would never give progress.
        add("basic_breathing", "any", "human", "练气后期", false);
        add("clear_heart", "any", "human", "筑基后期", false);
        add("blood_demon_jindan", "火", "earth", "金丹后期", true);
        add("blood_demon_yuanying", "火", "heaven", "元婴后期", true);
        add("blood_demon_huashen", "火", "heaven", "化神后期", true);
        add("changqing_jue", "木", "earth", "元婴后期", false);
        add("fentian_life_renewal", "火", "earth", "元婴后期", false);
        add("pokong_jue", "风", "earth", "元婴后期", false);
        add("cuigu_lianshen_jue", "土", "earth", "金丹后期", false);
        // Multiple elements are written as one comma-separated string with no spaces.
        add("xuanyue_suifeng_jue", "土,金", "earth", "元婴后期", false);
        add("gangting_xiaokong_lu", "雷,风", "heaven", "化神后期", false);
        add("hanlan_ningyuan_jing", "水,冰", "heaven", "化神后期", false);
        add("hanti_bingqin", "冰", "heaven", "化神后期", false);
        add("jiuyou_lianshi_jue", "暗", "heaven", "化神后期", false);
        add("dari_bati_jue", "火,光", "immortal", "炼虚后期", false);
        add("reincarnation_true_art", "any", "immortal", "炼虚后期", false);
        add("tuntian_demon_art", "暗", "immortal", "炼虚后期", false);
    }

    /**
     * These keys share the methodResources map with any other resource key, so two resources given
     * the same key would overwrite each other.
     */
    private static final String SOLAR_POWER = "solar_power";
    private static final String FENGLEI_MOMENTUM = "fenglei_momentum";
    private static final String CHANGQING_LIFE_FORCE = "changqing_life_force";

    private CultivationMethods() {
    }

    /**
     * Adding the same id twice replaces the earlier entry, but the entry keeps the table position
     * of the first add.
     */
    private static void add(String id, String element, String tier, String limitLevel, boolean bloodDemon) {
        METHODS.put(id, new MethodDef(id, "method.immortal_cultivation_mod." + id, element, tier, limitLevel, bloodDemon));
    }

    /** Null for a blank or unknown id. */
    public static MethodDef get(String id) {
        return id == null ? null : METHODS.get(id);
    }

    public static List<MethodDef> allMethods() {
        // Returns an unmodifiable copy, so callers cannot change the table through the returned
        // list.
        return List.copyOf(METHODS.values());
    }

    /** An unknown method counts as past its limit, since it gives no progress at all. */
    public static boolean isAtOrPastLimit(String methodId, String level) {
        MethodDef method = get(methodId);
        // For example, basic_breathing has its limit at 练气后期, which is index 3. A player at 练气中期
        // (index 2) still gains progress, and one at 练气后期 (3 ≥ 3) does not. 半步金丹 counts as 筑基后期
        // (index 6), so it is already at clear_heart's limit. An unknown player level has index -1
        // and can still gain progress.
        return method == null
                || CultivationLevels.getStageIndex(level) >= CultivationLevels.getStageIndex(method.limitLevel());
    }

    public static boolean canGainProgress(String methodId, String level) {
        return !isAtOrPastLimit(methodId, level);
    }

    public static Component methodProficiencyDescription(ModAttachments.CultivationData data, String methodId) {
        // A null data record shows 0 proficiency.
        return Component.literal(String.valueOf(data == null ? 0 : data.methodProficiency(methodId)));
    }

    public static boolean isBloodDemon(String id) {
        MethodDef method = get(id);
        // An unknown or null id counts as not blood-demon.
        return method != null && method.bloodDemon();
    }

    /**
     * These checks compare the id string directly and do not look it up in the table. A null id
     * gives false.
     */
    public static boolean isReincarnationTrueArt(String id) { return "reincarnation_true_art".equals(id); }
    public static boolean isTuntianDemonArt(String id) { return "tuntian_demon_art".equals(id); }
    public static boolean isPokongJue(String id) { return "pokong_jue".equals(id); }
    public static boolean isChangqingJue(String id) { return "changqing_jue".equals(id); }
    public static boolean isFentianLifeRenewal(String id) { return "fentian_life_renewal".equals(id); }
    public static boolean isHantiBingqin(String id) { return "hanti_bingqin".equals(id); }
    public static boolean isCuiguLianshenJue(String id) { return "cuigu_lianshen_jue".equals(id); }
    public static boolean isJiuyouLianshiJue(String id) { return "jiuyou_lianshi_jue".equals(id); }
    public static boolean isDariBatiJue(String id) { return "dari_bati_jue".equals(id); }
    public static boolean isGangtingXiaokongLu(String id) { return "gangting_xiaokong_lu".equals(id); }
    public static boolean isXuanyueSuifengJue(String id) { return "xuanyue_suifeng_jue".equals(id); }
    public static boolean isHanlanNingyuanJing(String id) { return "hanlan_ningyuan_jing".equals(id); }

    /** Dari Bati Jue's stored solar power; values are kept as written, callers clamp. */
    public static float solarPower(ModAttachments.CultivationData data) {
        // A resource that was never written reads as 0.0.
        return data.methodResources().getOrDefault(SOLAR_POWER, 0.0F);
    }

    /**
     * Returns a new record and leaves the player unchanged until the caller stores it.
     */
    public static ModAttachments.CultivationData withSolarPower(ModAttachments.CultivationData data, float value) {
        return data.withMethodResource(SOLAR_POWER, value);
    }

    /** Full 100 from 500 Dari Bati Jue proficiency, the level the peak state needs; 80 before. */
    public static int solarPowerCap(ModAttachments.CultivationData data) {
        // For example, a proficiency of 499 gives a cap of 80, and 500 or more gives 100.
        return data.methodProficiency("dari_bati_jue") >= 500 ? 100 : 80;
    }

    public static float fengleiMomentum(ModAttachments.CultivationData data) {
        // Reads 0.0 until the first write, like the other resources.
        return data.methodResources().getOrDefault(FENGLEI_MOMENTUM, 0.0F);
    }

    public static ModAttachments.CultivationData withFengleiMomentum(ModAttachments.CultivationData data, float value) {
        return data.withMethodResource(FENGLEI_MOMENTUM, value);
    }

    public static float changqingLifeForce(ModAttachments.CultivationData data) {
        return data.methodResources().getOrDefault(CHANGQING_LIFE_FORCE, 0.0F);
    }

    public static ModAttachments.CultivationData withChangqingLifeForce(ModAttachments.CultivationData data, float value) {
        return data.withMethodResource(CHANGQING_LIFE_FORCE, value);
    }
}
