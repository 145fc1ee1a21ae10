// Stand-in for PlayerAnimator's AnimationStack: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AnimationStack implements IAnimation {
    private record Layer(int priority, IAnimation animation) {}
    private final List<Layer> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation layer) { layers.add(new Layer(priority, layer)); layers.sort(Comparator.comparingInt(Layer::priority)); }
    public boolean removeLayer(IAnimation layer) { return layers.removeIf(l -> l.animation() == layer); }
    public boolean removeLayer(int priority) { return layers.removeIf(l -> l.priority() == priority); }

    @Override public boolean isActive() { for (Layer l : layers) if (l.animation().isActive()) return true; return false; }
    @Override public void tick() { for (Layer l : layers) l.animation().tick(); }
    @Override public void setupAnim(float tickDelta) { for (Layer l : layers) if (l.animation().isActive()) l.animation().setupAnim(tickDelta); }
    @Override public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        for (Layer l : layers) if (l.animation().isActive()) value0 = l.animation().get3DTransform(modelName, type, tickDelta, value0);
        return value0;
    }
    @Override public FirstPersonMode getFirstPersonMode(float tickDelta) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            IAnimation animation = layers.get(i).animation();
            if (animation.isActive()) { FirstPersonMode mode = animation.getFirstPersonMode(tickDelta); if (mode != FirstPersonMode.NONE) return mode; }
        }
        return FirstPersonMode.NONE;
    }
}
