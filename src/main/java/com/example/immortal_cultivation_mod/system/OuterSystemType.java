/*
 * Lists the five outer-system kinds, each with a lowercase string id that forms part of its
 * translation key. byId maps a stored id back to a constant, ignoring case, and random picks one
 * uniformly.
 */
package com.example.immortal_cultivation_mod.system;

import java.util.Locale;

import net.minecraft.util.RandomSource;

public enum OuterSystemType {
    KILL_GROWTH("kill_growth"),
    DAILY_SIGN_IN("daily_sign_in"),
    SYSTEM_SHOP("system_shop"),
    DIVINE_GACHA("divine_gacha"),
    LIFE_SIMULATION("life_simulation");

    /**
     * Cached once so random and byId reuse one array.
     */
    private static final OuterSystemType[] VALUES = values();

    private final String id;

    OuterSystemType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return "system.immortal_cultivation_mod." + id;
    }

    public static OuterSystemType random(RandomSource random) {
        return VALUES[random.nextInt(VALUES.length)];
    }

    /**
     * Null, empty or unknown ids all give KILL_GROWTH, so this never returns null.
     */
    public static OuterSystemType byId(String id) {
        if (id != null) {
            for (OuterSystemType type : VALUES) {
                if (type.id.equals(id.toLowerCase(Locale.ROOT))) {
                    return type;
                }
            }
        }
        return KILL_GROWTH;
    }
}
