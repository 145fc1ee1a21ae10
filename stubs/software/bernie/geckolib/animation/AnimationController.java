// Stand-in for GeckoLib's AnimationController: only what this project calls, with plain behaviour.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> { PlayState handle(AnimationState<A> state); }

    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected int transitionLength;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected RawAnimation currentRawAnimation;
    protected AnimationProcessor.QueuedAnimation currentAnimation;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable; this.name = name; this.transitionLength = transitionTickTime; this.stateHandler = animationHandler;
    }

    public String getName() { return name; }
    public AnimationController<T> transitionLength(int ticks) { this.transitionLength = ticks; return this; }
    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) { triggerableAnimations.put(name, animation); return this; }
    public AnimationProcessor.QueuedAnimation getCurrentAnimation() { return currentAnimation; }

    /**
     * Only the first stage is kept, and its length comes from that stage's extra ticks; GeckoLib
     * queues every stage and reads lengths from the loaded animation file.
     */
    public void setAnimation(RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) { stop(); return; }
        if (animation.equals(currentRawAnimation)) return;
        currentRawAnimation = animation;
        RawAnimation.Stage first = animation.getAnimationStages().getFirst();
        currentAnimation = new AnimationProcessor.QueuedAnimation(new Animation(first.animationName(), first.additionalTicks(), first.loopType(), null, null), first.loopType());
    }

    public void forceAnimationReset() { RawAnimation raw = currentRawAnimation; currentRawAnimation = null; currentAnimation = null; if (raw != null) setAnimation(raw); }
    public void stop() { currentAnimation = null; currentRawAnimation = null; }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) return false;
        currentRawAnimation = null;
        setAnimation(animation);
        return true;
    }
}
