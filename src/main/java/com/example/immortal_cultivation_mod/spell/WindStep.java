/*
 * Gives a caster a ten-second burst of speed. The burst is a visible wind-step effect plus a Speed
 * effect of the same length, with a puff of cloud particles when the caster is in a server world.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.effect.ModEffects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** 风行步: a burst of wind-borne speed. */
public final class WindStep {
    private static final int DURATION = 200;

    private WindStep() {}

    public static boolean activateNpc(LivingEntity caster) {
        caster.addEffect(new MobEffectInstance(ModEffects.WIND_STEP, DURATION, 0, false, true, true));
        // Amplifier 1 is Speed II. Its particles are hidden, so the wind-step effect is the one
        // the player sees.
        caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, DURATION, 1, false, false, true));
        if (caster.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CLOUD, caster.getX(), caster.getY() + 0.2, caster.getZ(),
                    12, 0.35, 0.1, 0.35, 0.04);
        }
        return true;
    }
}
