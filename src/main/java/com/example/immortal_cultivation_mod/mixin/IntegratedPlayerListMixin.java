/*
 * Wraps the single name lookup inside canPlayerLogin on the integrated server. The real lookup
 * still runs, and its result is replaced with null when it is a reincarnation body.
 */
package com.example.immortal_cultivation_mod.mixin;

import net.minecraft.client.server.IntegratedPlayerList;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * During login checks, a reincarnated body that shares the player's name is not
 * treated as an already logged-in player.
 */
@Mixin(IntegratedPlayerList.class)
public abstract class IntegratedPlayerListMixin {
    /**
     * Matched by class name rather than a class literal, so no compile-time dependency on that
     * class is needed.
     */
    private static final String REINCARNATED_PLAYER_CLASS =
            "cn.reincarnationjade.entity.ReincarnatedPlayer";

    @Redirect(
            method = "canPlayerLogin",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/server/IntegratedPlayerList;getPlayerByName(Ljava/lang/String;)Lnet/minecraft/server/level/ServerPlayer;"
            )
    )
    private ServerPlayer immortalCultivation$ignoreReincarnationBodyNameCollision(
            IntegratedPlayerList playerList, String name) {
        ServerPlayer existing = playerList.getPlayerByName(name);
        return immortalCultivation$isReincarnatedBody(existing) ? null : existing;
    }

    @Unique
    private static boolean immortalCultivation$isReincarnatedBody(ServerPlayer player) {
        // Only fake players are checked, so a real connected player with the same name still
        // blocks the login.
        if (player == null || !player.isFakePlayer()) return false;
        Class<?> type = player.getClass();
        // Walks up the superclass chain so subclasses of the reincarnated player class also match.
        // The loop ends when getSuperclass returns null above Object.
        while (type != null) {
            if (REINCARNATED_PLAYER_CLASS.equals(type.getName())) return true;
            type = type.getSuperclass();
        }
        return false;
    }
}
