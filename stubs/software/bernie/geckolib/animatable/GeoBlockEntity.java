// Stand-in for GeckoLib's GeoBlockEntity: only what this project calls, with plain behaviour.
package software.bernie.geckolib.animatable;

public interface GeoBlockEntity extends GeoAnimatable {
    /**
     * This runs the trigger locally; GeckoLib sends it to clients when it is called on the server.
     */
    default void triggerAnim(String controllerName, String animName) { getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName); }
}
