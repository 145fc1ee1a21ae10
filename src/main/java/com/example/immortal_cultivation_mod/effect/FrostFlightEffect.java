/*
 * A beneficial mob effect with a fixed color, adding no modifiers or tick logic.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class FrostFlightEffect extends MobEffect {
    public FrostFlightEffect() { super(MobEffectCategory.BENEFICIAL, 0xDDF8FF); }
}
