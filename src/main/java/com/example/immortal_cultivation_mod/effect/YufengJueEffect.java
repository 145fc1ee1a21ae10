/*
 * A beneficial effect with only a category and a color and no overridden tick behavior.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class YufengJueEffect extends MobEffect {
    public YufengJueEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xBFEFFF);
    }
}
