// Stand-in for GeckoLib's Animation: only what this project calls, with plain behaviour.
package software.bernie.geckolib.animation;

import com.google.gson.JsonElement;
import software.bernie.geckolib.animatable.GeoAnimatable;

public record Animation(String name, double length, LoopType loopType, Object[] boneAnimations, Object keyFrames) {
    /**
     * A closed enum in this stub; in GeckoLib, LoopType is an interface, so custom loop types can
     * be registered.
     */
    public enum LoopType {
        DEFAULT, PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP;

        public boolean shouldPlayAgain(GeoAnimatable animatable, AnimationController<? extends GeoAnimatable> controller, Animation currentAnimation) {
            return switch (this) {
                case LOOP -> true;
                case DEFAULT -> currentAnimation != null && currentAnimation.loopType() != DEFAULT && currentAnimation.loopType().shouldPlayAgain(animatable, controller, currentAnimation);
                default -> false;
            };
        }

        public static LoopType fromJson(JsonElement json) {
            if (json == null || !json.isJsonPrimitive()) return PLAY_ONCE;
            if (json.getAsJsonPrimitive().isBoolean()) return json.getAsBoolean() ? LOOP : PLAY_ONCE;
            return switch (json.getAsString().toLowerCase(java.util.Locale.ROOT)) {
                case "true", "loop" -> LOOP;
                case "hold_on_last_frame" -> HOLD_ON_LAST_FRAME;
                default -> PLAY_ONCE;
            };
        }
    }
}
