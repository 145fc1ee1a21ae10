/*
 * Once every 20 game ticks, burns each hostile living entity near the ritual center, with strength
 * scaled by the center's attack count. Each target takes magic damage, is set on fire, loses
 * frozen effects, pays qi, and takes extra damage for any qi it cannot pay. Entities with the fire
 * element take half damage, burn for half as long and pay half the qi.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;

public final class ScorchingCenterBehavior implements MagicCenterBehavior {
    private static final float MAX_HEALTH_BONUS_DAMAGE = 50.0F;

    @Override
    public void serverTick(CenterContext context) {
        if (!context.center().shouldTriggerEvery(context.level().getGameTime(), 20)) {
            return;
        }
        int agitation = context.center().getAttackCount();
        for (LivingEntity entity : CenterBehaviorUtil.livingEntities(context)) {
            if (!CenterBehaviorUtil.hostile(context, entity)) {
                continue;
            }
            boolean fireElement = CenterEffectSupport.hasMethodElement(entity, "火");
            // Base damage is 2 plus 0.5% of max health, capped at 50. For example, a 200-health
            // mob gets 3, or 1.5 if it has the fire element.
            float damage = 2.0F + Math.min(MAX_HEALTH_BONUS_DAMAGE, entity.getMaxHealth() * 0.005F);
            if (fireElement) {
                damage *= 0.5F;
            }
            damage *= agitation;
            entity.hurt(entity.damageSources().magic(), damage);
            int baseBurningTicks = fireElement ? 30 : 60;
            int burningTicks = baseBurningTicks * agitation;
            // Only lengthens an existing burn, never shortens it.
            entity.setRemainingFireTicks(Math.max(entity.getRemainingFireTicks(), burningTicks));
            entity.removeEffect(ModEffects.FROZEN);
            entity.removeEffect(ModEffects.FROZEN_QI);

            int baseQiCost = Math.max(1, CenterEffectSupport.maxQi(entity) / (fireElement ? 200 : 100));
            // Widens to long and clamps, so a large qi pool times the attack count cannot overflow
            // int.
            int qiCost = (int) Math.min((long) Integer.MAX_VALUE, (long) baseQiCost * agitation);
            int qiDeficit = qiCost - CenterEffectSupport.drainQi(entity, qiCost);
            if (qiDeficit > 0) {
                // Clears the hit cooldown left by the first hurt so that this second hit can land
                // in the same tick.
                entity.invulnerableTime = 0;
                entity.hurt(entity.damageSources().magic(), Math.max(1.0F, qiDeficit));
            }
            // Twelve flames per attack count, capped at 96.
            context.level().sendParticles(ParticleTypes.FLAME, entity.getX(), entity.getY() + 0.1D, entity.getZ(),
                    Math.min(96, 12 * agitation), 0.3D, 0.12D, 0.3D, 0.025D);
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
