/*
 * Every 20 ticks, gives wither and weakness to each living entity in the column that
 * CenterEffectSupport treats as hostile, and puts a dark red dust cloud at its middle. The wither
 * amplifier and the particle count grow with the center's attack circle count. Entities with blood
 * or corpse affinity get shorter effects and fewer particles. The fuel cost is three times the
 * radius base cost.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/** Withers and weakens hostile targets and leaves a blood mist; blood or corpse affinity shortens it. */
public final class DecayCenterBehavior implements MagicCenterBehavior {
    private static final DustParticleOptions BLOOD_MIST = new DustParticleOptions(new Vector3f(0.42F, 0.02F, 0.04F), 1.15F);

    @Override
    public void serverTick(CenterContext context) {
        if (!context.center().shouldTriggerEvery(context.level().getGameTime(), 20)) {
            return;
        }
        int attackCount = context.center().getAttackCount();
        for (LivingEntity entity : CenterBehaviorUtil.livingEntities(context)) {
            if (!CenterBehaviorUtil.hostile(context, entity)) {
                continue;
            }
            boolean resistant = CenterEffectSupport.hasBloodOrCorpseAffinity(entity);
            // Resistant targets get 30 ticks, still longer than the 20-tick pulse, so the effects
            // stay up while they remain inside.
            int duration = resistant ? 30 : 50;
            entity.addEffect(new MobEffectInstance(MobEffects.WITHER, duration, attackCount - 1, true, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, 0, true, false, true));
            // The particle count is 8 per attack circle, or 3 when resistant, capped at 96; 4
            // circles give 32 or 12.
            context.level().sendParticles(BLOOD_MIST,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                    Math.min(96, (resistant ? 3 : 8) * attackCount),
                    0.35, 0.45, 0.35, 0.015);
        }
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        return CenterFuelController.baseRadiusCost(context.center().getRadius()) * 3;
    }

    @Override
    public boolean supportsHostileMobSetting() {
        return true;
    }

    @Override
    public boolean supportsPassiveMobSetting() {
        return true;
    }
}
