/*
 * Manages three player animation layers as one unit: a binding layer, this layer in the middle,
 * and a skill layer on top. Each has a first-person modifier that renders the third-person model
 * with only the right arm and item. attach registers all three on a stack, and detach clears every
 * animation and flag and unregisters them. beginAttack and stopBlock clear parts of that state
 * without detaching.
 */
package com.example.immortal_cultivation_mod.combat;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.FirstPersonModifier;
import dev.kosmx.playerAnim.api.layered.modifier.MirrorModifier;

public final class CombatAnimationLayers extends ModifierLayer<IAnimation> {
    public final ModifierLayer<IAnimation> binding = new ModifierLayer<>();
    public final ModifierLayer<IAnimation> skill = new ModifierLayer<>();
    public final FirstPersonModifier firstPerson = firstPerson();
    public final FirstPersonModifier skillFirstPerson = firstPerson();
    public final MirrorModifier skillMirror = new MirrorModifier(false);
    /**
     * Null means no block pose is active, and stopBlock returns early in that case.
     */
    public Boolean blockPose;
    public boolean bindingApplied;
    private AnimationStack stack;

    public CombatAnimationLayers() {
        addModifierLast(firstPerson);
        // The binding layer gets its own modifier, which is not exposed as a field.
        binding.addModifierLast(firstPerson());
        // skillMirror is created disabled, and it only affects the skill layer.
        skill.addModifierLast(skillMirror);
        skill.addModifierLast(skillFirstPerson);
    }

    private static FirstPersonModifier firstPerson() {
        var modifier = new FirstPersonModifier();
        modifier.setCurrentFirstPersonMode(FirstPersonMode.THIRD_PERSON_MODEL);
        modifier.setCurrentFirstPersonConfig(FirstPersonModifier.FirstPersonConfigEnum.ONLY_RIGHT_ARM_AND_ITEM);
        return modifier;
    }

    public void attach(AnimationStack target) {
        // Attaching again to the same stack does nothing and keeps the current animations.
        if (stack == target) return;
        // Removing the layers from any earlier stack first keeps them from being registered on two
        // stacks at once; this also clears the animations and flags.
        detach();
        stack = target;
        // binding below this layer, skill on top
        stack.addAnimLayer(990, binding);
        stack.addAnimLayer(1000, this);
        stack.addAnimLayer(1100, skill);
    }

    public void detach() {
        setAnimation(null);
        binding.setAnimation(null);
        skill.setAnimation(null);
        blockPose = null;
        bindingApplied = false;
        if (stack != null) {
            stack.removeLayer(binding);
            stack.removeLayer(this);
            stack.removeLayer(skill);
            stack = null;
        }
    }

    public void beginAttack() {
        blockPose = null;
        skill.setAnimation(null);
    }

    public void stopBlock() {
        if (blockPose == null) return;
        blockPose = null;
        setAnimation(null);
        // Resets the shared first-person config to the value set at construction.
        firstPerson.setCurrentFirstPersonConfig(FirstPersonModifier.FirstPersonConfigEnum.ONLY_RIGHT_ARM_AND_ITEM);
    }

    public boolean playing() {
        // True while any of the three layers has an active animation.
        return isActive() || binding.isActive() || skill.isActive();
    }
}
