/*
 * A beneficial mob effect with a fixed color, adding no modifiers or tick logic.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class EarthEscapeEffect extends MobEffect {
    public EarthEscapeEffect() { super(MobEffectCategory.BENEFICIAL, 0x6B4A2B); }
}
