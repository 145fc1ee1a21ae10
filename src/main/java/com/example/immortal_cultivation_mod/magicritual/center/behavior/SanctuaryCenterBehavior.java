package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** Restores health and Qi while gently purifying ordinary negative effects. */
public final class SanctuaryCenterBehavior implements MagicCenterBehavior {
    @Override
    public void serverTick(CenterContext context) {
        if (!context.center().shouldTriggerEvery(context.level().getGameTime(), 20)) {
            return;
        }
        for (LivingEntity entity : CenterBehaviorUtil.livingEntities(context)) {
            if (!CenterTargetPolicy.receivesBeneficialEffect(context.center(), entity)) {
                continue;
            }
            // 50 ticks of regeneration II outlasts the 20-tick pulse, so healing stays continuous
            // while the entity remains inside.
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 50, 1, true, false, true));
            // Cuts 40 fire ticks per pulse without going below zero; a 100-tick burn ends after
            // three pulses.
            entity.setRemainingFireTicks(Math.max(0, entity.getRemainingFireTicks() - 40));
            removeMinorEffect(entity, MobEffects.POISON);
            removeMinorEffect(entity, MobEffects.WEAKNESS);
            // Restores one percent of max Qi, at least 1: max 250 gives 2, max 50 gives 1.
            CenterEffectSupport.restoreQi(entity, Math.max(1, CenterEffectSupport.maxQi(entity) / 100));
            context.level().sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.55, entity.getZ(),
                    5, 0.3, 0.45, 0.3, 0.01);
        }
    }

    /**
     * Removes the effect only at amplifier 0, so poison or weakness of level II and above is kept.
     */
    private static void removeMinorEffect(LivingEntity entity, Holder<MobEffect> effect) {
        MobEffectInstance instance = entity.getEffect(effect);
        if (instance != null && instance.getAmplifier() == 0) {
            entity.removeEffect(effect);
        }
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        return CenterFuelController.baseRadiusCost(context.center().getRadius()) * 2;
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
