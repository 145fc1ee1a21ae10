package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.NpcFlight;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

/** 御风诀: wind flight. Players fly while the effect lasts; NPCs steer it through their combat brain. */
public final class YufengJue {
    /** Marks flight that this art granted, so only that flight is taken away again. */
    private static final String GRANTED_FLIGHT = "icmYufengGrantedFlight";
    /**
     * 600 ticks is 30 seconds.
     */
    private static final int NPC_DURATION = 600;

    private YufengJue() {}

    /** Timed flight, e.g. from a talisman; the effect's duration is the flight time. */
    public static void activateTimed(Player player, int ticks) {
        player.addEffect(new MobEffectInstance(ModEffects.YUFENG_JUE, ticks, 0, false, true, true));
        grantFlight(player);
    }

    public static void clear(Player player) {
        player.removeEffect(ModEffects.YUFENG_JUE);
        revokeFlight(player);
    }

    /** Per tick: flight ends with the effect. */
    public static void tick(ServerPlayer player) {
        if (player.hasEffect(ModEffects.YUFENG_JUE)) {
            grantFlight(player);
            // Fall distance is cleared every tick while flying, so landing after flight does not
            // hurt.
            player.resetFallDistance();
        } else {
            revokeFlight(player);
        }
    }

    public static boolean activateNpc(PathfinderMob caster) {
        // Without flight upkeep no effect is applied, and the caller sees false.
        if (!hasFlightSupport(caster)) return false;
        caster.addEffect(new MobEffectInstance(ModEffects.YUFENG_JUE, NPC_DURATION, 0, false, true, true));
        return true;
    }

    /** An NPC can only ride the wind while it can pay the flight upkeep. */
    public static boolean hasFlightSupport(LivingEntity entity) {
        return entity instanceof PathfinderMob mob && NpcFlight.canSustain(mob);
    }

    private static void grantFlight(Player player) {
        // Flight the player already has, such as creative flight, is left unmarked so revokeFlight
        // never takes it away.
        if (player.getAbilities().mayfly) return;
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.getPersistentData().putBoolean(GRANTED_FLIGHT, true);
        player.onUpdateAbilities();
    }

    private static void revokeFlight(Player player) {
        if (!player.getPersistentData().getBoolean(GRANTED_FLIGHT)) return;
        player.getPersistentData().remove(GRANTED_FLIGHT);
        // The marker is always dropped, but creative and spectator players keep their flight.
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }
}
