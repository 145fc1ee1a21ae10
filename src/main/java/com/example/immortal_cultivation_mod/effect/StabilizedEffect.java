/*
 * Declares a beneficial status effect with a fixed particle color and no behavior of its own.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class StabilizedEffect extends MobEffect {
    public StabilizedEffect() { super(MobEffectCategory.BENEFICIAL, 0xB54A42); }
}
