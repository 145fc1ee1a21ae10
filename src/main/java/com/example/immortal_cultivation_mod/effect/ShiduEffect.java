/*
 * A harmful poison effect that, once every twenty ticks of remaining duration, deals magic damage
 * growing with amplifier and spawns corpse-poison particles when on the server.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class ShiduEffect extends MobEffect {
    public ShiduEffect() {
        super(MobEffectCategory.HARMFUL, 0x2F7F29);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Periodic poison damage
        entity.hurt(entity.damageSources().magic(), 4.0f * (amplifier + 1));
        if (entity.level() instanceof ServerLevel serverLevel) {
            UndeadEffectParticles.corpsePoison(serverLevel, entity);
        }
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 20 == 0; // Every second
    }
}
