/*
 * Keeps one CombatAnimationLayers per client player, stored in the player-animation library's
 * per-player data under KEY, and tracks those players in an identity set. register attaches layers
 * to an animation stack, and get registers lazily on first use. players hands out a copy for
 * iteration. clean detaches and forgets players who left the given level or were removed.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.combat.CombatAnimationLayers;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerCombatAnimations {
    private static final ResourceLocation KEY = ResourceLocation.fromNamespaceAndPath(
        "immortal_cultivation_mod",
        "combat_layers"
    );
    /**
     * Identity-based, so players are compared by reference rather than equals.
     */
    private static final Set<AbstractClientPlayer> PLAYERS = Collections.newSetFromMap(new IdentityHashMap<>());

    private PlayerCombatAnimations() {
    }

    public static void register(AbstractClientPlayer player, AnimationStack stack) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData associated = PlayerAnimationAccess.getPlayerAssociatedData(player);
        // Reuses existing layers, so registering again attaches the same object to the new stack
        // instead of discarding its state.
        CombatAnimationLayers layers = associated.get(KEY) instanceof CombatAnimationLayers existing ? existing : new CombatAnimationLayers();
        layers.attach(stack);
        associated.set(KEY, layers);
        PLAYERS.add(player);
    }

    public static CombatAnimationLayers find(AbstractClientPlayer player) {
        // Returns null when nothing, or something of another type, is stored under KEY.
        return PlayerAnimationAccess.getPlayerAssociatedData(player).get(KEY) instanceof CombatAnimationLayers layers ? layers : null;
    }

    public static CombatAnimationLayers get(AbstractClientPlayer player) {
        CombatAnimationLayers layers = find(player);
        if (layers == null) {
            // Registers against the player's main animation layer from the library, then reads
            // back what was stored.
            register(player, PlayerAnimationAccess.getPlayerAnimLayer(player));
            layers = find(player);
        }
        return layers;
    }

    public static Set<AbstractClientPlayer> players() {
        // A copy, so callers can iterate while register or clean change PLAYERS.
        Set<AbstractClientPlayer> snapshot = Collections.newSetFromMap(new IdentityHashMap<>());
        snapshot.addAll(PLAYERS);
        return snapshot;
    }

    public static void clean(ClientLevel level) {
        PLAYERS.removeIf(player -> {
            // A null level drops every player. Otherwise it drops players in another level or
            // already removed, detaching their layers before clearing the stored entry.
            if (level == null || player.level() != level || player.isRemoved()) {
                CombatAnimationLayers layers = find(player);
                if (layers != null) {
                    layers.detach();
                }
                PlayerAnimationAccess.getPlayerAssociatedData(player).set(KEY, null);
                return true;
            }
            return false;
        });
    }
}
