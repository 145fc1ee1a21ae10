/*
 * Every 20 ticks, handles each living entity in the column that CenterEffectSupport treats as
 * hostile. It slows the entity, puts out its fire and adds freeze ticks. It then sets FROZEN_QI at
 * a level set by the frozen ticks and deals freeze damage once those ticks reach 100. Damage,
 * freeze build-up and particles scale with the center's attack circle count. An entity with the
 * checked method element gets lighter slowness and half the damage. The fuel cost is three times
 * the radius base cost.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** Slows targets, puts out fire, builds up freezing and frozen-qi, and deals freeze damage once frozen enough. */
public final class FrostCenterBehavior implements MagicCenterBehavior {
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
            boolean frostAffine = CenterEffectSupport.hasMethodElement(entity, "冰");
            // Affine targets get slowness I (amplifier 0), others slowness II.
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, frostAffine ? 0 : 1, true, false, true));
            entity.clearFire();
            int freezeIncrease = 40 * attackCount;
            // Adds 40 freeze ticks per attack circle but never goes past 80 above the freeze
            // threshold; with the vanilla threshold of 140 the cap is 220, which 2 circles (80 per
            // pulse) reach on the third pulse.
            entity.setTicksFrozen(Math.min(entity.getTicksRequiredToFreeze() + 80, entity.getTicksFrozen() + freezeIncrease));
            int frozenTicks = entity.getTicksFrozen();
            // One level per 100 frozen ticks, capped at 2: 150 ticks give 1 and 220 give 2.
            int amplifier = Math.min(2, frozenTicks / 100);
            entity.addEffect(new MobEffectInstance(ModEffects.FROZEN_QI, 60, amplifier, true, false, true));
            // At 100 or more frozen ticks, damage is 2 per attack circle, or 1 for affine targets,
            // so 3 circles deal 6 or 3.
            if (frozenTicks >= 100) {
                entity.hurt(entity.damageSources().freeze(), frostAffine ? 1.0F * attackCount : 2.0F * attackCount);
            }
            // 8 snowflakes per attack circle, capped at 96.
            context.level().sendParticles(ParticleTypes.SNOWFLAKE,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                    Math.min(96, 8 * attackCount), 0.35, 0.45, 0.35, 0.02);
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
