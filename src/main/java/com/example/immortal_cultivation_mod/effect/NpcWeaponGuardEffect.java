/*
 * Defines a neutral mob effect with a fixed tint, adding nothing to the base MobEffect behavior.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class NpcWeaponGuardEffect extends MobEffect {
    public NpcWeaponGuardEffect() {
        super(MobEffectCategory.NEUTRAL, 0x86BEC9);
    }
}
