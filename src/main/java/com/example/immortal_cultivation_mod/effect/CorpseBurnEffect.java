/*
 * A harmful mob effect that deals magic damage once per second on the server, scaled by amplifier,
 * and spawns corpse-burn particles. The particles use a stronger variant when the per-second
 * damage is 100 or more.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class CorpseBurnEffect extends MobEffect {
    private final float damagePerSecond;

    public CorpseBurnEffect(int color, float damagePerSecond) {
        super(MobEffectCategory.HARMFUL, color);
        this.damagePerSecond = damagePerSecond;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (!entity.level().isClientSide) {
            // Damage grows linearly with amplifier: amplifier 0 deals damagePerSecond, and
            // amplifier 2 deals three times that.
            entity.hurt(entity.damageSources().magic(), damagePerSecond * (amplifier + 1));
            if (entity.level() instanceof ServerLevel level) {
                UndeadEffectParticles.corpseBurn(level, entity, damagePerSecond >= 100.0F);
            }
        }
        // Returning true keeps the effect active after the tick.
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Fires when the remaining duration is a multiple of 20 ticks, which is once per second at
        // the normal tick rate.
        return duration % 20 == 0;
    }
}
