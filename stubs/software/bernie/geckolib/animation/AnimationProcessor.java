// Stand-in for GeckoLib's AnimationProcessor: only what this project calls, with plain behaviour.
package software.bernie.geckolib.animation;

public class AnimationProcessor {
    public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {}
}
