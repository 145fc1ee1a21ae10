/*
 * A beneficial effect that defines only a color, with no tick logic or attribute modifiers.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class WindStepEffect extends MobEffect {
    public WindStepEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xBFEFFF);
    }
}
