/*
 * A beneficial mob effect with a fixed color, adding no modifiers or tick logic.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class FengyaEffect extends MobEffect {
    public FengyaEffect() { super(MobEffectCategory.BENEFICIAL, 0xAEEBFF); }
}
