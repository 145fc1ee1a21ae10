/*
 * A beast counts as dazed, with its moves blocked, exactly while it has the DAZE effect.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;

import net.minecraft.world.entity.LivingEntity;

public final class BeastDazeControl {
    private BeastDazeControl() {
    }

    public static boolean blocksMoves(LivingEntity beast) {
        return beast.hasEffect(ModEffects.DAZE);
    }
}
