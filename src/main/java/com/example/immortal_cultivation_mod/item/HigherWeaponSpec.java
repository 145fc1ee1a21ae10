/*
 * A fixed stat table for the ten higher-tier weapons, keyed by the same string ids that
 * HigherWeaponRecipes uses, with find mapping an id back to its constant.
 */
package com.example.immortal_cultivation_mod.item;

public enum HigherWeaponSpec {
    BLACK_IRON_JIAN("black_iron_jian", 12f, 1.8f, 2250, 3.0, false, 2),
    BLACK_IRON_GREATSWORD("black_iron_greatsword", 21f, 0.9f, 3200, 3.5, false, 2),
    MOON_CRESCENT_HALBERD("moon_crescent_halberd", 19f, 1.2f, 3000, 4.5, false, 2),
    SPIRIT_SILK_WHIP("spirit_silk_whip", 11f, 1.5f, 2400, 6.0, true, 2),
    SOUL_HOOK("soul_hook", 15f, 1.3f, 2500, 5.0, true, 2),
    WIND_FEATHER_FAN("wind_feather_fan", 11f, 1.5f, 2200, 3.0, false, 2),
    THUNDERWOOD_SWORD("thunderwood_sword", 17f, 1.6f, 2750, 3.0, false, 2),
    FLAME_PATTERN_DAO("flame_pattern_dao", 19f, 1.5f, 2800, 3.0, false, 2),
    EARTHBREAKER_HAMMER("earthbreaker_hammer", 27f, 0.75f, 4000, 3.5, true, 2),
    /**
     * This is the only entry with realm 3; all the others use 2.
     */
    SEVEN_STAR_SWORD("seven_star_sword", 30f, 1.6f, 5000, 3.0, false, 3);
    public final String id; public final float damage, speed; public final int durability, realm; public final double reach; public final boolean geo;
    /**
     * The parameter order differs from the field declaration: realm comes last, after reach and
     * geo, so the entries above read id, damage, speed, durability, reach, geo, realm.
     */
    HigherWeaponSpec(String id, float damage, float speed, int durability, double reach, boolean geo, int realm) { this.id=id; this.damage=damage; this.speed=speed; this.durability=durability; this.reach=reach; this.geo=geo; this.realm=realm; }
    /**
     * Scans a fresh values() copy in order. It returns null for an unknown id, and also for a null
     * id, since equals(null) is false.
     */
    public static HigherWeaponSpec find(String id) { for (HigherWeaponSpec s : values()) if (s.id.equals(id)) return s; return null; }
}
