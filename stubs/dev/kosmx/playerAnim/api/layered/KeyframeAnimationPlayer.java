// Stand-in for PlayerAnimator's KeyframeAnimationPlayer: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

/**
 * Counts ticks only; transforms pass through unchanged, unlike PlayerAnimator, which interpolates
 * keyframes.
 */
public class KeyframeAnimationPlayer implements IActualAnimation<KeyframeAnimationPlayer> {
    private final KeyframeAnimation data;
    private int currentTick;

    public KeyframeAnimationPlayer(KeyframeAnimation animation, int startTick) { this.data = animation; this.currentTick = startTick; }
    public KeyframeAnimationPlayer(KeyframeAnimation animation) { this(animation, 0); }

    public KeyframeAnimation getData() { return data; }
    @Override public void tick() { if (isActive()) currentTick++; }
    @Override public boolean isActive() { return data.isInfinite || currentTick <= data.endTick; }
}
