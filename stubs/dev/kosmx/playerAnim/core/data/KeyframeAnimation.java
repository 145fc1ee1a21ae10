// Stand-in for PlayerAnimator's KeyframeAnimation: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.core.data;

import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.api.layered.IActualAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;

/**
 * Holds no keyframes, unlike PlayerAnimator's class; only name, end tick and loop flag.
 */
public final class KeyframeAnimation implements IPlayable {
    private final String name;
    public final int endTick;
    public final boolean isInfinite;

    public KeyframeAnimation(String name, int endTick, boolean isInfinite) { this.name = name; this.endTick = endTick; this.isInfinite = isInfinite; }

    @Override public String getName() { return name; }
    @Override public IActualAnimation<?> playAnimation() { return new KeyframeAnimationPlayer(this); }
}
