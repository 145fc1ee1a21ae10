/*
 * Tracks on the client which players are currently forging, fed by ForgingVisualPayload messages
 * and queried per player by isForging. An active message keeps an entry for 30 game ticks unless
 * it is renewed or cancelled. Every call goes through level(), which clears all entries when the
 * client level changes and drops entries that have expired.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.network.ForgingVisualPayload;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.example.immortal_cultivation_mod.screen.DingScreen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class ForgingVisualState {
    /**
     * Because the key includes the forge's dimension and position, one player can hold entries for
     * several forges at once.
     */
    private record Source(UUID player, ResourceLocation dimension, BlockPos pos) {
    }

    private static final Map<Source, Long> ACTIVE = new HashMap<>();
    private static ClientLevel world;

    private ForgingVisualState() {
    }

    private static ClientLevel level() {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != world) {
            ACTIVE.clear();
            world = current;
        }
        if (current != null) {
            // An entry expires once game time reaches its stored deadline.
            ACTIVE.values().removeIf(until -> until <= current.getGameTime());
        }
        return current;
    }

    public static void receive(ForgingVisualPayload payload) {
        ClientLevel current = level();
        // Payloads for a dimension other than the one the client is in are ignored.
        if (current == null || !current.dimension().location().equals(payload.dimension())) {
            return;
        }
        Source key = new Source(payload.player(), payload.forgeDimension(), payload.forge());
        if (payload.active()) {
            // 30 ticks is 1.5 seconds at 20 ticks per second. Example: active at game time 1000
            // keeps the entry until 1030.
            ACTIVE.put(key, current.getGameTime() + 30L);
        } else {
            ACTIVE.remove(key);
        }
    }

    public static boolean isForging(Player player) {
        ClientLevel current = level();
        Minecraft minecraft = Minecraft.getInstance();
        // For the local player, an active entry counts only while a DingScreen is open whose menu
        // reports forging.
        if (player == minecraft.player && !(minecraft.screen instanceof DingScreen screen
                && ((DingMenu) screen.getMenu()).forging())) {
            return false;
        }
        return current != null && player.level() == current && player.isAlive()
                && ACTIVE.keySet().stream().anyMatch(key -> key.player.equals(player.getUUID()));
    }

    public static void clear(Player player) {
        if (player != null) {
            // Drops every entry for this player, at any forge.
            ACTIVE.keySet().removeIf(key -> key.player.equals(player.getUUID()));
        }
    }
}
