/*
 * Stores a per-player size percent for outward Qi in the player's persistent data, kept within
 * 10–200 and read as a multiplier where 100 % is 1.0. adjust applies at most one scroll change per
 * game tick per player, and only while a Qi-infused weapon is held in the main hand.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;

import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class ExternalQiSize {
    private static final String KEY = "ExternalQiSizePercent";
    /**
     * The game time of each player's last accepted change; weak keys let departed players be
     * collected.
     */
    private static final java.util.Map<ServerPlayer, Long> LAST_SCROLL = new WeakHashMap<>();

    private ExternalQiSize() {}

    public static int clampPercent(int value) {
        return Math.clamp(value, 10, 200);
    }

    public static double scale(Player player) {
        var data = player.getPersistentData();
        return (data.contains(KEY) ? clampPercent(data.getInt(KEY)) : 100) / 100.0;
    }

    public static void adjust(ServerPlayer player, int steps) {
        if (steps == 0 || !player.isAlive() || player.isSpectator()
                || !QiInfusedWeapon.isWeapon(player.getMainHandItem())) return;
        long tick = player.serverLevel().getGameTime();
        // A second call in the same game tick is ignored, so several scroll packets in one tick
        // move the size only once.
        if (LAST_SCROLL.getOrDefault(player, Long.MIN_VALUE) == tick) return;
        LAST_SCROLL.put(player, tick);
        // Steps are capped at ±4 and each is worth 10 %: at 100 % with steps 7, the change is +40
        // and gives 140; at 190 % with +2, the result clamps to 200.
        int percent = clampPercent((int) Math.round(scale(player) * 100.0)
                + Math.clamp(steps, -4, 4) * 10);
        player.getPersistentData().putInt(KEY, percent);
        player.displayClientMessage(Component.translatable(
                "message.immortal_cultivation_mod.external_qi_size", percent), true);
    }
}
