package com.example.immortal_cultivation_mod.spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/** The shields on each player by source (spell, talisman, artifact), for totals and display. */
public final class PlayerShieldManager {
    /**
     * Each value is {remaining, maximum}. A player's map is removed when its last source is
     * cleared, so a map that is present is never empty.
     */
    private static final Map<UUID, Map<String, float[]>> SHIELDS = new ConcurrentHashMap<>();

    private PlayerShieldManager() {
    }

    /** Sets one source's remaining amount and maximum; an empty shield removes the source. */
    public static void set(Player player, String source, float amount, float max) {
        if (amount <= 0.0F) {
            clear(player, source);
            return;
        }
        // The maximum is never below the amount. For example, set(p, s, 30, 20) stores {30, 30}.
        SHIELDS.computeIfAbsent(player.getUUID(), id -> new HashMap<>()).put(source, new float[] {amount, Math.max(amount, max)});
    }

    public static void clear(Player player, String source) {
        Map<String, float[]> shields = SHIELDS.get(player.getUUID());
        if (shields == null) return;
        shields.remove(source);
        if (shields.isEmpty()) SHIELDS.remove(player.getUUID());
    }

    public static float totalAmount(Player player) {
        Map<String, float[]> shields = SHIELDS.get(player.getUUID());
        float total = 0.0F;
        // Only the remaining amounts are summed, so a player with no shields totals 0.
        if (shields != null) for (float[] shield : shields.values()) total += shield[0];
        return total;
    }
}
