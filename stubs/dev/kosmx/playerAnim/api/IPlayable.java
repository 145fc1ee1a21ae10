// Stand-in for PlayerAnimator's IPlayable: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.api;

import dev.kosmx.playerAnim.api.layered.IActualAnimation;

public interface IPlayable {
    String getName();
    IActualAnimation<?> playAnimation();
}
