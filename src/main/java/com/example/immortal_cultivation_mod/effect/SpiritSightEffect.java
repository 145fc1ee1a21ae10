/*
 * Declares a beneficial status effect with a near-white particle color and no behavior of its own.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class SpiritSightEffect extends MobEffect {
    public SpiritSightEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xF8F8FF);
    }
}
