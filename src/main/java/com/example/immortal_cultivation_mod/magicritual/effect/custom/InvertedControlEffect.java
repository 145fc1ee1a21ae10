/*
 * A status effect with no tick or attribute logic of its own, so it only works as a marker. Its
 * category and colour are set by whoever constructs it.
 */
package com.example.immortal_cultivation_mod.magicritual.effect.custom;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 反控状态。
 * 本类不带逻辑，仅作为状态标记使用。
 */
public class InvertedControlEffect extends MobEffect {

    public InvertedControlEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
