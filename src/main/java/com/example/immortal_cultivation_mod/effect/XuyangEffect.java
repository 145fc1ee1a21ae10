/*
 * A harmful effect that slows movement: its fixed-id modifier multiplies total movement speed by 1
 * - 0.20, so at amplifier 0 speed falls to 80 percent.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class XuyangEffect extends MobEffect {
    public XuyangEffect() {
        super(MobEffectCategory.HARMFUL, 0x8E5A2D);
        addAttributeModifier(Attributes.MOVEMENT_SPEED,
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "xuyang_speed"),
                -0.20, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
