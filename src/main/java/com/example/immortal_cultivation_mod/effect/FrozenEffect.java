/*
 * A harmful mob effect with a fixed color, adding no modifiers or tick logic.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class FrozenEffect extends MobEffect {
    public FrozenEffect() { super(MobEffectCategory.HARMFUL, 0xBFEFFF); }
}
