/*
 * Cancels a qualifying player's death, leaves them at one health under heavy resistance and
 * flames, then restores full health once the renewal window ends. onDeath writes two game-time
 * stamps into the player's persistent data: PENDING_UNTIL marks the open window and READY_AT gates
 * the next use. tick must run for the player for a renewal to finish: it shows flames while the
 * window is open, then drops the pending mark and heals. clear removes only the pending mark, so
 * the cooldown outlives it.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * 焚天续命: a follower of the method who takes a lethal blow is held at the edge of death in
 * flames, then reborn at full health. It runs before Luck and the death cleanup, and can only
 * happen once a day.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FentianLifeRenewal {
    private static final String PENDING_UNTIL = "icmFentianRenewalUntil";
    private static final String READY_AT = "icmFentianRenewalReadyAt";
    private static final int RENEWAL_TICKS = 60;
    /**
     * 24,000 ticks is one full Minecraft day, which gives the once-a-day limit.
     */
    private static final long COOLDOWN_TICKS = 24_000L;

    private FentianLifeRenewal() {}

    /**
     * HIGH priority lets this cancel the death before normal-priority listeners handle it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        long now = player.level().getGameTime();
        // A missing READY_AT reads as 0, so a player's first renewal is never blocked by cooldown.
        // A death during an open window is not caught again and goes through.
        if (!CultivationMethods.isFentianLifeRenewal(ModAttachments.getData(player).activeCultivationMethod())
                || isPending(player) || player.getPersistentData().getLong(READY_AT) > now) return;
        event.setCanceled(true);
        player.setHealth(1.0F);
        player.getPersistentData().putLong(PENDING_UNTIL, now + RENEWAL_TICKS);
        player.getPersistentData().putLong(READY_AT, now + COOLDOWN_TICKS);
        // Amplifier 4 is Resistance V, which cancels the damage that resistance covers for the
        // 60-tick window. Fire resistance outlasts it by 100 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, RENEWAL_TICKS, 4, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, RENEWAL_TICKS + 100, 0, false, false, true));
        player.serverLevel().sendParticles(ParticleTypes.FLAME, player.getX(), player.getY() + 1.0, player.getZ(),
                60, 0.5, 0.9, 0.5, 0.06);
    }

    public static boolean isPending(Player player) {
        return player.getPersistentData().contains(PENDING_UNTIL);
    }

    public static void clear(Player player) {
        player.getPersistentData().remove(PENDING_UNTIL);
    }

    /** Completes a pending renewal once its flames have burned out. */
    public static void tick(ServerPlayer player) {
        if (!isPending(player)) return;
        if (player.level().getGameTime() < player.getPersistentData().getLong(PENDING_UNTIL)) {
            if (player.tickCount % 5 == 0) player.serverLevel().sendParticles(ParticleTypes.FLAME, player.getX(),
                    player.getY() + 0.8, player.getZ(), 8, 0.4, 0.7, 0.4, 0.02);
            return;
        }
        // The mark is dropped before the alive check, so a player who died anyway is not left with
        // a stale window.
        clear(player);
        if (!player.isAlive()) return;
        player.setHealth(player.getMaxHealth());
        player.serverLevel().sendParticles(ParticleTypes.LAVA, player.getX(), player.getY() + 1.0, player.getZ(),
                24, 0.5, 0.8, 0.5, 0.0);
    }
}
