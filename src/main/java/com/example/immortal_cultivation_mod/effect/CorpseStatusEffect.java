/*
 * A harmful mob effect whose only behavior is optional multiplicative modifiers on movement speed
 * and attack speed. Modifier ids come from the effect id plus a suffix, so each effect's modifiers
 * stay distinct.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class CorpseStatusEffect extends MobEffect {
    public CorpseStatusEffect(String id, int color, double movementMultiplier) {
        // Passing 0 for attack speed means no attack-speed modifier is added.
        this(id, color, movementMultiplier, 0);
    }

    public CorpseStatusEffect(String id, int color, double movementMultiplier, double attackSpeedMultiplier) {
        super(MobEffectCategory.HARMFUL, color);
        // A zero multiplier adds no modifier at all. With ADD_MULTIPLIED_TOTAL, a value of -0.3
        // scales the final speed by 0.7.
        if (movementMultiplier != 0) {
            addAttributeModifier(Attributes.MOVEMENT_SPEED,
                    ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", id + "_movement"),
                    movementMultiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
        if (attackSpeedMultiplier != 0) {
            addAttributeModifier(Attributes.ATTACK_SPEED,
                    ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", id + "_attack_speed"),
                    attackSpeedMultiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
    }
}
