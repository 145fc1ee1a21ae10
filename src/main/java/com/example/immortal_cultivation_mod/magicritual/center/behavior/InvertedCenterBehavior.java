/*
 * Every 20 ticks, gives INVERTED_CONTROL to each living entity in the column that the circle
 * affects. The fuel cost is twice the radius base cost.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.effect.ModEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Gives entities affected by the circle the inverted control effect.
 */
public final class InvertedCenterBehavior implements MagicCenterBehavior {
    @Override
    public void serverTick(CenterContext context) {
        if (!context.center().shouldTriggerEvery(context.level().getGameTime(), 20)) {
            return;
        }
        for (LivingEntity entity : CenterBehaviorUtil.livingEntities(context)) {
            if (context.center().isAffectedByCircle(entity)) {
                // The 60-tick duration spans three pulses, so the effect stays up while the entity
                // remains in the column and runs out about two seconds after it leaves.
                entity.addEffect(new MobEffectInstance(ModEffects.INVERTED_CONTROL, 60, 0, true, false, true));
            }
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
