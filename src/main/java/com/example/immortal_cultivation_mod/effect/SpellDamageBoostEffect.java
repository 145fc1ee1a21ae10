/*
 * A beneficial effect that sets only a category and colour, with no tick behaviour of its own.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class SpellDamageBoostEffect extends MobEffect {
    public SpellDamageBoostEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xAA88FF);
    }
}
