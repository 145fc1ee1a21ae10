// Stand-in for GeckoLib's PlayState: only what this project calls, with plain behaviour.
package software.bernie.geckolib.animation;

public enum PlayState { CONTINUE, STOP }
