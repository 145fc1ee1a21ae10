/*
 * Registers a beneficial mob effect with a fixed display colour and no behaviour of its own.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class LingbengEffect extends MobEffect {
    public LingbengEffect() {
        super(
                MobEffectCategory.BENEFICIAL,
                6750207);
    }
}
