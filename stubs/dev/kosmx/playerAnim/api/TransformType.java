// Stand-in for PlayerAnimator's TransformType: only what this project calls, with plain behaviour.
package dev.kosmx.playerAnim.api;

public enum TransformType { POSITION, ROTATION }
