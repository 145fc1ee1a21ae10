/*
 * Builds a fixed, ordered spell table once, in a static block, and answers lookups against it.
 * Entries go in through three helpers. Plain spells take their tier from the realm of their level.
 * Realm-innate spells also carry the realm marker. Method spells take the tier from their
 * cultivation method and leave the level blank. Every lookup passes the id through normalizeId, so
 * callers may pass untrimmed or mixed-case ids. The learning, innate, trust and reward checks all
 * read the level, innate and fate data of the same records.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * The table of spells. element is "" or a comma-separated list of spirit root elements; tier is
 * human, earth, heaven or immortal. A method spell has no required level: it is innate to whoever
 * runs its method. Realm-innate spells are known by everyone who reaches their level. Costs are in
 * qi, cooldowns in ticks; prepared spells are charged before release.
 */
public final class ModSpells {
    /**
     * innate is "" for a learnable spell, "realm" for a realm-innate one, or a method id.
     * requiredLevel is blank for method spells and beast arts, which makes meetsRequirement pass
     * and makes the trust check fall back to the tier.
     */
    public record SpellDef(String id, String element, String tier, String requiredLevel, int qiCost, int cooldown,
                           boolean prepared, String innate) {
        public String translationKey() {
            return id;
        }

        /**
         * The key is the prefix plus the id, e.g. spell.immortal_cultivation_mod.fireball.
         */
        public Component name() {
            return Component.translatable("spell.immortal_cultivation_mod." + translationKey());
        }
    }

    /**
     * Stored in SpellDef.innate to tell realm-innate spells apart from method spells, whose innate
     * holds a method id.
     */
    private static final String REALM_INNATE = "realm";
    /** Fate spells come from their own scrolls and never as random rewards. */
    private static final Set<String> FATE_SPELLS = Set.of("jietian_duoyun_shu", "bijie_shu", "guanyun_shu", "yinfu_shu", "bihuo_jue");
    /**
     * LinkedHashMap keeps registration order, so all() and innateSpellIds() list spells as the
     * static block adds them. A repeated id would replace the earlier value but keep its first
     * position.
     */
    private static final Map<String, SpellDef> SPELLS = new LinkedHashMap<>();

    static {
        // 练气
        spell("fireball", "火", "练气前期", 10, 30, true);
        spell("beam", "光", "练气前期", 12, 20, false);
        spell("cleanse", "", "练气前期", 20, 200, false);
        // A qi cost of 0 means casting spends no qi; only the 600-tick cooldown limits it.
        spell("qi_gathering", "", "练气前期", 0, 600, false);
        spell("spirit_sight", "", "练气前期", 15, 400, false);
        spell("lingzhi_bullet", "木", "练气前期", 8, 15, true);
        spell("wind_blade", "风", "练气前期", 12, 25, true);
        spell("wind_step", "风", "练气前期", 15, 300, false);
        spell("smoke_art", "", "练气前期", 10, 60, true);
        spell("ignite_flare", "火", "练气前期", 18, 40, true);
        spell("guanyun_shu", "", "练气前期", 100, 100, false);
        spell("regeneration", "木", "练气中期", 30, 400, false);
        spell("sliding_water", "水", "练气中期", 20, 60, true);
        spell("earth_escape", "土", "练气中期", 40, 400, false);
        spell("huti_qi", "", "练气中期", 35, 300, false);
        spell("michen_zhang", "土", "练气中期", 25, 80, false);
        spell("jinfeng_zhi", "金", "练气中期", 25, 40, true);
        spell("shuiren_lianzhan", "水", "练气中期", 30, 60, true);
        spell("yinfu_shu", "", "练气中期", 35, 600, false);
        spell("lingbeng", "", "练气后期", 40, 400, false);
        spell("yufeng_jue", "风", "练气后期", 50, 400, false);
        spell("yinlei_jue", "雷", "练气后期", 35, 60, true);
        spell("kongshi_shu", "暗", "练气后期", 50, 200, false);
        spell("dielang_shield", "水", "练气后期", 60, 400, false);
        spell("jingji_tusheng", "木", "练气后期", 45, 100, true);
        spell("pokong_jianhen", "金", "练气后期", 50, 100, true);
        spell("yaoguang_shan", "光", "练气后期", 45, 120, true);
        spell("bihuo_jue", "火", "练气后期", 60, 900, false);
        // 筑基
        spell("light_beam_attack", "光", "筑基前期", 60, 80, false);
        spell("suokong_shu", "", "筑基前期", 100, 600, false);
        spell("bijie_shu", "", "筑基后期", 500, 4_800, false);
        spell("dingshen", "", "筑基前期", 60, 200, true);
        spell("diyan_qiang", "土,火", "筑基前期", 80, 100, true);
        spell("gushi_shield", "土", "筑基前期", 90, 400, false);
        spell("leishan", "雷", "筑基前期", 90, 120, true);
        spell("luohua_chanshen", "木", "筑基前期", 80, 120, true);
        spell("xuanyan_huti", "土", "筑基前期", 120, 600, false);
        spell("yanbao_dan", "火", "筑基前期", 80, 80, true);
        spell("yingxi", "暗", "筑基前期", 70, 120, true);
        spell("bingzhui_yu", "冰", "筑基中期", 110, 160, true);
        spell("muling_shengxi", "木", "筑基中期", 100, 400, false);
        spell("wulei_zhengfa", "雷", "筑基中期", 100, 120, true);
        spell("xuying_ta", "暗", "筑基中期", 100, 300, false);
        spell("canglang_chong", "水", "筑基后期", 140, 160, true);
        spell("liufeng_xiejin", "风", "筑基后期", 180, 600, false);
        spell("duanliu_kongdun", "风", "筑基后期", 160, 300, false);
        spell("sanjian_zhuiming", "金", "筑基后期", 150, 160, true);
        spell("shengxi_baofa", "木", "筑基后期", 160, 600, false);
        spell("sifang_jie", "风", "筑基后期", 150, 400, false);
        spell("xue_guiyuan_shu", "", "筑基后期", 180, 600, false);
        spell("yihen_ci", "雷", "筑基后期", 140, 120, false);
        // 金丹
        spell("jinmang_chuansha", "金", "金丹前期", 300, 160, false);
        spell("liuguang_jianying", "金", "金丹前期", 320, 200, true);
        spell("wanteng_jiaosha", "木", "金丹前期", 280, 200, true);
        spell("zhenshan_palm", "土", "金丹前期", 300, 160, true);
        spell("baihua_zang", "木", "金丹前期", 320, 240, true);
        spell("lianshen_shu", "", "金丹前期", 0, 2_400, false);
        spell("jietian_duoyun_shu", "", "金丹后期", 1_800, 6_000, false);
        spell("xuesha_hushen", "", "金丹中期", 550, 900, false);
        spell("chiyan_longjuan", "火", "金丹中期", 420, 240, true);
        spell("hanyu_fengdi", "冰", "金丹中期", 420, 300, true);
        spell("suigui_xingyun", "金", "金丹中期", 450, 300, true);
        spell("tianfeng_zhui", "风", "金丹中期", 450, 300, true);
        spell("wanren_chuanxin", "金", "金丹中期", 400, 240, true);
        spell("wulei_hongding", "雷", "金丹中期", 480, 300, true);
        spell("jinhuo_xinliao", "火", "金丹后期", 600, 300, true);
        spell("jingling_fanzhao", "光", "金丹后期", 1_200, 1_200, false);
        spell("shanbeng_yin", "土", "金丹后期", 650, 360, true);
        spell("shixu_chiliu", "", "金丹后期", 600, 600, false);
        spell("tianguang_guansha", "光", "金丹后期", 700, 360, true);
        spell("tianyun_fencheng", "火", "金丹后期", 800, 400, true);
        // 元婴
        spell("yuangang_hujie", "", "元婴前期", 3_000, 1_200, false);
        // Realm-innate
        innate("weiya", "", "练气前期", 0, 100, false);
        innate("zibao", "", "金丹前期", 0, 6_000, false);
        innate("dongtian_jieling", "", "金丹前期", 0, 2_400, false);
        // Spells of a method
        method("xuanyue_bi", "土", "xuanyue_suifeng_jue", 200, 200, true);
        method("jinyan_shengfeng", "金", "xuanyue_suifeng_jue", 360, 240, true);
        method("shansuo_zhenyu", "土", "xuanyue_suifeng_jue", 300, 300, true);
        method("wanfeng_yuezang", "土,金", "xuanyue_suifeng_jue", 700, 400, true);
        method("dongliu_suo", "水,冰", "hanlan_ningyuan_jing", 400, 240, true);
        method("cangyuan_hongliu", "水", "hanlan_ningyuan_jing", 600, 300, true);
        method("hanyuan_fengjie", "冰", "hanlan_ningyuan_jing", 800, 400, true);
        method("wanmu_sheng", "木", "changqing_jue", 300, 400, true);
        method("qingteng_fu", "木", "changqing_jue", 250, 200, true);
        method("yangyan_futi", "火,光", "dari_bati_jue", 300, 400, true);
        method("dari_zhen", "火,光", "dari_bati_jue", 800, 400, true);
        method("lieyang_bu", "火", "dari_bati_jue", 400, 200, true);
        method("rilun", "火,光", "dari_bati_jue", 1_000, 400, true);
        method("jiyang_yike", "火,光", "dari_bati_jue", 3_000, 2_400, true);
        method("leixiao_guanyun", "雷,风", "gangting_xiaokong_lu", 600, 200, true);
        method("jiuxiao_fenglei_yu", "雷,风", "gangting_xiaokong_lu", 1_500, 600, true);
        method("hanjing_suozhua", "冰", "hanti_bingqin", 500, 200, false);
        method("shuangtian_qi", "冰", "hanti_bingqin", 600, 400, false);
        method("suishuang_lingxiao", "冰", "hanti_bingqin", 50, 400, false);
        method("absorb_cultivation", "", "reincarnation_true_art", 500, 600, false);
        method("tuntian", "暗", "tuntian_demon_art", 800, 600, false);
        method("fengya", "风", "pokong_jue", 300, 200, false);
        method("cuigu_lianshen", "土", "cuigu_lianshen_jue", 0, 1_200, false);
        // Beast arts, never learned by players
        SPELLS.put("frost_cry", new SpellDef("frost_cry", "冰", "human", "", 0, 60, false, ""));
        SPELLS.put("spirit_silk", new SpellDef("spirit_silk", "木", "human", "", 0, 60, false, ""));
    }

    private ModSpells() {
    }

    /**
     * innate is empty and the level is set, so these spells are learnable and count as random
     * rewards unless listed in FATE_SPELLS.
     */
    private static void spell(String id, String element, String level, int cost, int cooldown, boolean prepared) {
        SPELLS.put(id, new SpellDef(id, element, tierOf(level), level, cost, cooldown, prepared, ""));
    }

    private static void innate(String id, String element, String level, int cost, int cooldown, boolean prepared) {
        SPELLS.put(id, new SpellDef(id, element, tierOf(level), level, cost, cooldown, prepared, REALM_INNATE));
    }

    private static void method(String id, String element, String methodId, int cost, int cooldown, boolean prepared) {
        SPELLS.put(id, new SpellDef(id, element, CultivationMethods.get(methodId).tier(), "", cost, cooldown, prepared, methodId));
    }

    private static String tierOf(String level) {
        int realm = CultivationLevels.getRealmIndex(level);
        // Realm indexes 0 to 2 give human, 3 and 4 earth, 5 heaven, and anything higher immortal.
        // An unrecognised level gives -1 and so falls to human.
        return realm <= 2 ? "human" : realm <= 4 ? "earth" : realm == 5 ? "heaven" : "immortal";
    }

    /** Trimmed and lower-cased; null gives "". */
    public static String normalizeId(String spellId) {
        // Locale.ROOT keeps lower-casing the same whatever the server's default locale is.
        return spellId == null ? "" : spellId.trim().toLowerCase(Locale.ROOT);
    }

    /** Null for a blank or unknown id. */
    public static SpellDef get(String spellId) {
        // A blank or null id normalizes to "", which matches no entry, so the lookup returns null.
        return SPELLS.get(normalizeId(spellId));
    }

    public static Collection<SpellDef> all() {
        // A read-only view over the live map, not a snapshot.
        return Collections.unmodifiableCollection(SPELLS.values());
    }

    /** A blank required level is always met; an unknown level meets nothing else. */
    public static boolean meetsRequirement(String level, SpellDef spell) {
        if (spell == null) return false;
        // Method spells and beast arts have a blank level, so they pass whatever level the caller
        // passes.
        if (spell.requiredLevel().isBlank()) return true;
        int stage = CultivationLevels.getStageIndex(level);
        // Comparison is by stage index, so any stage at or after the required one passes. A caller
        // level that CultivationLevels does not recognise gives a negative index and fails even
        // against the lowest requirement.
        return stage >= 0 && stage >= CultivationLevels.getStageIndex(spell.requiredLevel());
    }

    /** Method spells are innate while their method runs, realm-innate ones from their level on. */
    public static boolean isInnateKnown(String spellId, ModAttachments.CultivationData data) {
        SpellDef spell = get(spellId);
        if (spell == null || data == null || spell.innate().isEmpty()) return false;
        // A realm-innate spell is known once its level is reached. A method spell is known only
        // while its exact method id is the active method.
        return REALM_INNATE.equals(spell.innate())
                ? meetsRequirement(data.cultivationLevel(), spell)
                : spell.innate().equals(data.activeCultivationMethod());
    }

    public static Set<String> innateSpellIds() {
        Set<String> ids = new LinkedHashSet<>();
        // Collects realm-innate and method spells alike, in table order. A new set is built on
        // every call, so changing it leaves the table untouched.
        SPELLS.values().stream().filter(spell -> !spell.innate().isEmpty()).forEach(spell -> ids.add(spell.id()));
        return ids;
    }

    /** Unknown spells have no cooldown. */
    public static int cooldownTicks(String spellId) {
        SpellDef spell = get(spellId);
        return spell == null ? 0 : spell.cooldown();
    }

    /** Seconds, e.g. "1.5s"; "" for an unknown spell. */
    public static String cooldownText(String spellId) {
        if (get(spellId) == null) return "";
        int ticks = cooldownTicks(spellId);
        // Whole seconds print with no decimal, e.g. 600 ticks gives "30s". Otherwise one decimal,
        // rounded half up: 30 ticks gives "1.5s" and 15 ticks gives "0.8s".
        return (ticks % 20 == 0 ? String.valueOf(ticks / 20) : String.format(Locale.ROOT, "%.1f", ticks / 20.0F)) + "s";
    }

    public static boolean requiresPreparation(String spellId) {
        SpellDef spell = get(spellId);
        return spell != null && spell.prepared();
    }

    public static Component spellProficiencyLevel(ModAttachments.CultivationData data, String spellId) {
        // Null data shows 0. The id is normalized first, so the proficiency key matches the table
        // id.
        return Component.literal(String.valueOf(data == null ? 0 : data.spellProficiency(normalizeId(spellId))));
    }

    /**
     * 10 trust per realm of the required level; without one the tier stands for its first realm
     * (earth 金丹, heaven 化神, immortal 炼虚). Unknown spells ask 100.
     */
    public static int npcLearningTrustRequired(String spellId) {
        SpellDef spell = get(spellId);
        if (spell == null) return 100;
        // With a blank level, the tier stands in for a realm: earth asks 30, heaven 50, immortal
        // or divine 60, and human or any other tier 10.
        if (spell.requiredLevel().isBlank()) {
            return switch (spell.tier()) {
                case "earth" -> 30;
                case "heaven" -> 50;
                case "immortal", "divine" -> 60;
                default -> 10;
            };
        }
        // E.g. a required level in realm index 3 asks 30 trust. An unrecognised level gives -1,
        // which is held at 0.
        return 10 * Math.max(0, CultivationLevels.getRealmIndex(spell.requiredLevel()));
    }

    /** Learnable spells with a required level that are neither innate nor fate spells. */
    public static boolean isRandomRewardEligible(String spellId) {
        SpellDef spell = get(spellId);
        // Innate spells, blank-level spells (method spells and beast arts) and fate-scroll spells
        // are all excluded.
        return spell != null && spell.innate().isEmpty() && !spell.requiredLevel().isBlank()
                && !FATE_SPELLS.contains(spell.id());
    }
}
