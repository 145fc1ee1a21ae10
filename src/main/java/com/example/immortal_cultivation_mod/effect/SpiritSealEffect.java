/*
 * Declares a harmful status effect with a fixed particle color and no ticking or attribute logic.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class SpiritSealEffect extends MobEffect {
    public SpiritSealEffect() {
        super(MobEffectCategory.HARMFUL, 0x8A6420);
    }
}
