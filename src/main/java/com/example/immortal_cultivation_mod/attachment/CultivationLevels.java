package com.example.immortal_cultivation_mod.attachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * The cultivation ladder: the mortal tier (stage index 0) and then nine realms of three stages
 * each, 28 levels in all. Realm index 0 is the mortal tier and 1..9 run from 练气 to 渡劫.
 * 半步金丹 is a side level reached only by failing the Golden Core tribulation: it keeps late
 * Foundation Establishment stats, needs twice its progress, and leads to 金丹前期.
 */
public final class CultivationLevels {
    private static final String MORTAL = "凡人";
    private static final String HALF_STEP_JINDAN = "半步金丹";
    private static final String[] REALMS = {"练气", "筑基", "金丹", "元婴", "化神", "炼虚", "合体", "大乘", "渡劫"};
    private static final String[] STAGES = {"前期", "中期", "后期"};
    /** Per stage, after the mortal tier: max Qi, max HP, armor, lifespan and progress to the next stage. */
    private static final int[] MAX_QI = {100, 200, 300, 500, 1_000, 1_500, 3_000, 5_000, 8_000,
            15_000, 25_000, 40_000, 60_000, 80_000, 100_000, 150_000, 200_000, 250_000, 350_000, 450_000, 550_000,
            700_000, 850_000, 1_000_000, 1_300_000, 1_600_000, 2_000_000};
    /** The flames' damage is a share of these (FlameKind), which fixes them from 筑基前期 to 元婴后期. */
    private static final int[] MAX_HP = {40, 60, 80, 250, 450, 700, 1_500, 2_500, 4_000, 8_000, 13_000, 22_000,
            30_000, 40_000, 50_000, 65_000, 80_000, 100_000, 130_000, 160_000, 200_000, 260_000, 330_000, 400_000,
            500_000, 650_000, 800_000};
    private static final int[] ARMOR = {2, 3, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 25, 28, 30, 34, 38, 42, 46, 50, 55,
            60, 65, 70, 80, 90, 100};
    private static final int[] MAX_AGE_BY_REALM = {120, 200, 500, 1_000, 2_000, 4_000, 8_000, 15_000, 30_000};
    private static final long[] QI_NEEDED = {5_000L, 10_000L, 20_000L, 40_000L, 60_000L, 80_000L, 150_000L,
            250_000L, 400_000L, 800_000L, 1_200_000L, 1_600_000L, 3_000_000L, 4_500_000L, 6_000_000L, 10_000_000L,
            15_000_000L, 20_000_000L, 30_000_000L, 40_000_000L, 50_000_000L, 70_000_000L, 85_000_000L,
            100_000_000L, 150_000_000L, 200_000_000L, 250_000_000L};

    public record LevelDef(String realm, String stage, int maxQi, int maxHp, int armor, int maxAge, long qiNeeded) {
    }

    private static final List<String> LEVELS = new ArrayList<>();
    /**
     * Callers get a read-only view of the ladder; 半步金丹 is never in it.
     */
    private static final List<String> LEVELS_VIEW = Collections.unmodifiableList(LEVELS);
    private static final Map<String, LevelDef> DEFS = new HashMap<>();
    /**
     * Mortal HP 20 matches the vanilla player's default.
     */
    private static final LevelDef MORTAL_DEF = new LevelDef(MORTAL, "", 0, 20, 0, 100, 0L);

    static {
        LEVELS.add(MORTAL);
        DEFS.put(MORTAL, MORTAL_DEF);
        // i / 3 picks the realm and i % 3 the stage: i = 4 gives 筑基中期, stored at LEVELS index 5
        // after the mortal entry.
        for (int i = 0; i < REALMS.length * STAGES.length; i++) {
            String realm = REALMS[i / 3];
            String name = realm + STAGES[i % 3];
            LEVELS.add(name);
            DEFS.put(name, new LevelDef(realm, STAGES[i % 3], MAX_QI[i], MAX_HP[i], ARMOR[i],
                    MAX_AGE_BY_REALM[i / 3], QI_NEEDED[i]));
        }
        LevelDef late = DEFS.get("筑基后期");
        // 半步金丹 copies 筑基后期 except for progress: 80,000 doubled to 160,000.
        DEFS.put(HALF_STEP_JINDAN, new LevelDef(late.realm(), late.stage(), late.maxQi(), late.maxHp(), late.armor(),
                late.maxAge(), late.qiNeeded() * 2L));
    }

    private CultivationLevels() {
    }

    public static List<String> allLevels() {
        return LEVELS_VIEW;
    }

    /** Unknown levels fall back to the mortal definition, so the result is never null. */
    public static LevelDef getLevelDef(String level) {
        return level == null ? MORTAL_DEF : DEFS.getOrDefault(level, MORTAL_DEF);
    }

    /** A bare realm name such as "练气" gives that realm's first stage; anything else gives null. */
    public static LevelDef getRealm(String realm) {
        for (int i = 0; i < REALMS.length; i++) {
            // The + 1 skips the mortal entry at LEVELS index 0.
            if (REALMS[i].equals(realm)) return DEFS.get(LEVELS.get(i * 3 + 1));
        }
        return MORTAL.equals(realm) ? MORTAL_DEF : null;
    }

    /** 0 for mortals, 1..9 from 练气 to 渡劫, also for bare realm names; -1 when unknown. */
    public static int getRealmIndex(String level) {
        LevelDef def = level == null ? null : DEFS.get(level);
        if (def == null) def = getRealm(level);
        // 半步金丹 reports realm 筑基, index 2.
        return def == null ? -1 : MORTAL.equals(def.realm()) ? 0 : List.of(REALMS).indexOf(def.realm()) + 1;
    }

    /** Position on the ladder, 0 for mortals; 半步金丹 shares 筑基后期's index; -1 when unknown. */
    public static int getStageIndex(String level) {
        // 半步金丹 is not in LEVELS, so it borrows 筑基后期's position, 6.
        return LEVELS.indexOf(HALF_STEP_JINDAN.equals(level) ? "筑基后期" : level);
    }

    /** Unknown levels count as mortal. */
    public static boolean isMortal(String level) {
        return getStageIndex(level) <= 0;
    }

    /** Null at the top of the ladder or for an unknown level. */
    public static String getNextStage(String level) {
        if (HALF_STEP_JINDAN.equals(level)) return "金丹前期";
        int index = LEVELS.indexOf(level);
        return index < 0 || index + 1 >= LEVELS.size() ? null : LEVELS.get(index + 1);
    }

    public static long getTotalQiNeeded(String level) {
        return getLevelDef(level).qiNeeded();
    }

    public static Component displayName(String level) {
        return Component.literal(level == null ? "" : level);
    }

    /** Crossing into a new major realm (练气后期 to 筑基前期 and above) needs a breakthrough pill. */
    public static boolean needsBreakthroughPill(String level) {
        String next = getNextStage(level);
        // Mortals are excluded, so the first step into 练气 never needs a pill; 半步金丹 to 金丹前期 does.
        return next != null && !isMortal(level) && getRealmIndex(next) != getRealmIndex(level);
    }

    /**
     * The realm's base chance (10% per realm index, at most 90%) holds at luck 50; luck 100 brings
     * it down to 0 and luck 0 up to 1, linearly on each side.
     */
    public static float getBreakthroughFailChance(int luck, String level) {
        // Mortal and unknown levels use realm 1's base of 0.1.
        float base = Math.min(0.9F, 0.1F * Math.max(1, getRealmIndex(level)));
        int n = Math.max(0, Math.min(100, luck));
        // Example at 金丹 (base 0.3): luck 75 gives 0.15, luck 25 gives 1 - 0.7 * 25 / 50 = 0.65.
        return n >= 50 ? base * (100 - n) / 50.0F : 1.0F - (1.0F - base) * n / 50.0F;
    }
}
