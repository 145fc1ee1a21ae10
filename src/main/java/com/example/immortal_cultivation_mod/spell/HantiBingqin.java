/*
 * Runs a toggled glide for followers of the hanti bingqin method. toggleFrostFlight charges an
 * activation cost and applies a FROST_FLIGHT effect with no end time. tick, run each server tick
 * for the player, keeps the glide going by charging upkeep, refreshing slow falling and clearing
 * fall distance. Every ending shown here, whether by toggling off, changing method or failing to
 * pay upkeep, goes through clear, which also starts the suishuang_lingxiao cooldown.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

/** 寒体冰心 method: a toggled frost glide that floats its cultivator down on cold air. */
public final class HantiBingqin {
    private static final int ACTIVATION_COST = 50;
    private static final int UPKEEP_PER_SECOND = 10;

    private HantiBingqin() {}

    /** Turns the glide on (paying its cost) or off; only followers of the method can use it. */
    public static boolean toggleFrostFlight(Player player) {
        // Toggling off always succeeds, with no method check and no cost.
        if (player.hasEffect(ModEffects.FROST_FLIGHT)) {
            clear(player);
            return true;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isHantiBingqin(data.activeCultivationMethod())
                || !ServerEvents.spendSpellQiOrBlood(player, data, ACTIVATION_COST)) return false;
        player.addEffect(new MobEffectInstance(ModEffects.FROST_FLIGHT, MobEffectInstance.INFINITE_DURATION, 0,
                false, true, true));
        // Forty ticks of slow falling bridge the time until tick starts refreshing it.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false, false));
        return true;
    }

    /** Ends the glide and starts its cooldown; the short slow falling left over still softens the landing. */
    public static void clear(Player player) {
        player.removeEffect(ModEffects.FROST_FLIGHT);
        if (player instanceof ServerPlayer serverPlayer) {
            ModPayloads.ModPayloadsHandler.startExternalSpellCooldown(serverPlayer, "suishuang_lingxiao");
        }
    }

    public static void tick(ServerPlayer player) {
        if (!player.hasEffect(ModEffects.FROST_FLIGHT)) return;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // && binds tighter than ||, so the method check runs every tick. The 10-point upkeep is
        // charged only on every 20th tick, one payment per second.
        if (!CultivationMethods.isHantiBingqin(data.activeCultivationMethod())
                || player.tickCount % 20 == 0 && !ServerEvents.spendSustainedQiOrBlood(player, data, UPKEEP_PER_SECOND)) {
            clear(player);
            return;
        }
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false, false));
        // Fall distance is cleared every tick, so landing after a long glide deals no fall damage.
        player.resetFallDistance();
        if (!player.onGround() && player.tickCount % 4 == 0 && player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, player.getX(), player.getY(), player.getZ(),
                    3, 0.3, 0.1, 0.3, 0.01);
        }
    }
}
