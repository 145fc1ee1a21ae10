// Stand-in for PlayerAnimator's ModifierLayer: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.ArrayList;
import java.util.List;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private T animation;

    public ModifierLayer() {}

    public T getAnimation() { return animation; }
    public void setAnimation(T animation) { this.animation = animation; relink(); }
    public void addModifierLast(AbstractModifier modifier) { modifiers.add(modifier); relink(); }
    public int size() { return modifiers.size(); }

    private void relink() {
        for (int i = 0; i < modifiers.size(); i++) modifiers.get(i).setAnim(i + 1 < modifiers.size() ? modifiers.get(i + 1) : animation);
    }
    private IAnimation top() { return modifiers.isEmpty() ? animation : modifiers.getFirst(); }

    @Override public boolean isActive() { IAnimation top = top(); return top != null && top.isActive(); }
    @Override public void tick() { IAnimation top = top(); if (top != null) top.tick(); }
    @Override public void setupAnim(float tickDelta) { IAnimation top = top(); if (top != null) top.setupAnim(tickDelta); }
    @Override public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) { IAnimation top = top(); return top == null ? value0 : top.get3DTransform(modelName, type, tickDelta, value0); }
    @Override public FirstPersonMode getFirstPersonMode(float tickDelta) { IAnimation top = top(); return top == null ? FirstPersonMode.NONE : top.getFirstPersonMode(tickDelta); }
}
