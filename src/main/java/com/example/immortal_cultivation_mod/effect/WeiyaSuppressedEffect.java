/*
 * A harmful effect that carries only a category and a color and defines no ticking or modifiers.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class WeiyaSuppressedEffect extends MobEffect {
    public WeiyaSuppressedEffect() {
        super(MobEffectCategory.HARMFUL, 3346739);
    }
}
