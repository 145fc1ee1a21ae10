/*
 * A beneficial effect that sets only a category and colour, with no tick behaviour.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class SolarBodyEffect extends MobEffect {
    public SolarBodyEffect() { super(MobEffectCategory.BENEFICIAL, 0xFFD75A); }
}
