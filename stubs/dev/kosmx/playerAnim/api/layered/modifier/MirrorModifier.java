// Stand-in for PlayerAnimator's MirrorModifier: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class MirrorModifier extends AbstractModifier {
    private boolean enabled;

    public MirrorModifier(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        if (!enabled) return super.get3DTransform(modelName, type, tickDelta, value0);
        String mirrored = modelName.startsWith("left") ? "right" + modelName.substring(4) : modelName.startsWith("right") ? "left" + modelName.substring(5) : modelName;
        Vec3f input = flip(type, value0);
        return flip(type, super.get3DTransform(mirrored, type, tickDelta, input));
    }

    private static Vec3f flip(TransformType type, Vec3f v) {
        return type == TransformType.ROTATION ? new Vec3f(v.getX(), -v.getY(), -v.getZ()) : new Vec3f(-v.getX(), v.getY(), v.getZ());
    }
}
