/*
 * A beneficial effect that declares only its category and color, with no behavior of its own.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class XuyingTaEffect extends MobEffect {
    public XuyingTaEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x6E7AA8);
    }
}
