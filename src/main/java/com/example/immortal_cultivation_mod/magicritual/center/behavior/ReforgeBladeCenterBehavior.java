/*
 * Every 20 ticks, asks the center to repair its reforge weapon by 1, with no entity scan. The fuel
 * cost equals the radius base cost.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

/** Slowly repairs the reforge weapon once per cycle. */
public final class ReforgeBladeCenterBehavior implements MagicCenterBehavior {
    @Override
    public void serverTick(CenterContext context) {
        if (context.center().shouldTriggerEvery(context.level().getGameTime(), 20)) {
            context.center().repairReforgeWeapon(1);
        }
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        return CenterFuelController.baseRadiusCost(context.center().getRadius());
    }
}
