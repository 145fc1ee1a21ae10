/*
 * A beneficial effect with no behavior of its own beyond its category and color.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class WeiyaEffect extends MobEffect {
    public WeiyaEffect() {
        super(MobEffectCategory.BENEFICIAL, 10040268);
    }
}
