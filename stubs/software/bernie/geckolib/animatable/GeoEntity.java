// Stand-in for GeckoLib's GeoEntity: only what this project calls, with plain behaviour.
package software.bernie.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
    /**
     * This runs the trigger locally; GeckoLib sends it to tracking clients when it is called on
     * the server.
     */
    default void triggerAnim(String controllerName, String animName) { getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName); }
}
