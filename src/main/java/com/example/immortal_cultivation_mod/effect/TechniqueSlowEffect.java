/*
 * Declares a harmful status effect that slows movement by attaching a movement-speed attribute
 * modifier at construction.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class TechniqueSlowEffect extends MobEffect {
    public TechniqueSlowEffect() {
        super(MobEffectCategory.HARMFUL, 0x5C8A74);
        addAttributeModifier(Attributes.MOVEMENT_SPEED,
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "technique_slow"),
            -0.01, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
