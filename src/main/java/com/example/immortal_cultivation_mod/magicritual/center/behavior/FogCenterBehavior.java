/*
 * Every 20 ticks, fogs each living entity in the column that the circle affects. Players go
 * through FogEffect.applyFromCenter with this block's position and radius, while other entities
 * get a plain 60-tick FOG instance. The fuel cost is 1.5 times the radius base cost, rounded up.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.effect.ModEffects;
import com.example.immortal_cultivation_mod.magicritual.effect.custom.FogEffect;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** Fogs affected entities; players get the fog centered on this circle. */
public final class FogCenterBehavior implements MagicCenterBehavior {
    @Override
    public void serverTick(CenterContext context) {
        if (!context.center().shouldTriggerEvery(context.level().getGameTime(), 20)) {
            return;
        }
        for (LivingEntity entity : CenterBehaviorUtil.livingEntities(context)) {
            if (!context.center().isAffectedByCircle(entity)) {
                continue;
            }
            // Players take a separate path so their fog is tied to this center's position and
            // radius rather than being a bare effect.
            if (entity instanceof ServerPlayer player) {
                FogEffect.applyFromCenter(player, context.pos(), context.center().getRadius());
            } else {
                // 60 ticks spans three pulses, so the fog stays up while the entity remains
                // inside.
                entity.addEffect(new MobEffectInstance(ModEffects.FOG, 60, 0, true, false, true));
            }
        }
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        // Rounded up, so a base cost of 7 gives 10.5 and then 11.
        return (int) Math.ceil(CenterFuelController.baseRadiusCost(context.center().getRadius()) * 1.5D);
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
