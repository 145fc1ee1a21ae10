/*
 * Keeps a per-player damage shield granted by a pill, keyed by UUID in a concurrent map and
 * mirrored to PlayerShieldManager under one source name. grant stacks new shield on top of any
 * existing shield. absorb drains the shield by incoming damage scaled by a projectile-dependent
 * multiplier. The shield is removed once it is used up or when clear is called.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.entity.DefensePiercingProjectile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public final class BloodQiShield {
    private static final String SHIELD_SOURCE = "blood_qi_pill";
    private static final Map<UUID, ShieldState> SHIELDS = new ConcurrentHashMap<>();

    private BloodQiShield() {
    }

    public static void grant(ServerPlayer player) {
        // Each grant adds 5% of max health, at least 1, to both remaining and max; a player with
        // 40 max health gains 2 per pill.
        float amount = Math.max(1.0F, player.getMaxHealth() * 0.05F);
        ShieldState current = SHIELDS.get(player.getUUID());
        float remaining = current == null ? amount : current.remaining() + amount;
        float max = current == null ? amount : current.max() + amount;
        SHIELDS.put(player.getUUID(), new ShieldState(remaining, max));
        PlayerShieldManager.set(player, SHIELD_SOURCE, remaining, max);
    }

    public static float absorb(ServerPlayer player, float damage) {
        return absorb(player, null, damage);
    }

    /**
     * Example: 10 damage with multiplier 2 and 6 shield left absorbs min(20, 6) = 6 and returns 10
     * − 6/2 = 7, so a multiplier above 1 drains the shield faster per point of damage.
     */
    public static float absorb(ServerPlayer player, DamageSource source, float damage) {
        ShieldState state = SHIELDS.get(player.getUUID());
        // With no shield, or with zero or negative damage, the damage passes through unchanged.
        if (state == null || damage <= 0.0F) return damage;

        float shieldMultiplier = DefensePiercingProjectile.shieldMultiplier(source);
        float absorbed = Math.min(damage * shieldMultiplier, state.remaining());
        float remaining = state.remaining() - absorbed;
        // An emptied shield is removed from both the map and the manager rather than kept at zero.
        if (remaining <= 0.0F) clear(player);
        else {
            SHIELDS.put(player.getUUID(), new ShieldState(remaining, state.max()));
            PlayerShieldManager.set(player, SHIELD_SOURCE, remaining, state.max());
        }
        // Converts the absorbed shield amount back into damage units; the max guards against a
        // result below zero.
        return Math.max(0.0F, damage - absorbed / shieldMultiplier);
    }

    public static void clear(ServerPlayer player) {
        SHIELDS.remove(player.getUUID());
        PlayerShieldManager.clear(player, SHIELD_SOURCE);
    }

    private record ShieldState(float remaining, float max) {
    }
}
