// Stand-in for GeckoLib's RawAnimation: only what this project calls, with plain behaviour.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> animationList = new ArrayList<>();

    private RawAnimation() {}
    public static RawAnimation begin() { return new RawAnimation(); }
    public RawAnimation then(String animationName, Animation.LoopType loopType) { animationList.add(new Stage(animationName, loopType, 0)); return this; }
    public RawAnimation thenPlay(String animationName) { return then(animationName, Animation.LoopType.PLAY_ONCE); }
    public RawAnimation thenLoop(String animationName) { return then(animationName, Animation.LoopType.LOOP); }
    public RawAnimation thenPlayAndHold(String animationName) { return then(animationName, Animation.LoopType.HOLD_ON_LAST_FRAME); }
    public RawAnimation thenWait(int ticks) { animationList.add(new Stage(Stage.WAIT, Animation.LoopType.PLAY_ONCE, ticks)); return this; }
    public List<Stage> getAnimationStages() { return animationList; }

    @Override public boolean equals(Object o) { return this == o || o instanceof RawAnimation other && animationList.equals(other.animationList); }
    @Override public int hashCode() { return animationList.hashCode(); }

    public record Stage(String animationName, Animation.LoopType loopType, int additionalTicks) {
        public static final String WAIT = "internal.wait";
    }
}
