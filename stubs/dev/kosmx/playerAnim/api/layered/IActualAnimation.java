// Stand-in for PlayerAnimator's IActualAnimation: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.api.layered;

public interface IActualAnimation<T extends IActualAnimation<T>> extends IAnimation {
}
