// Stand-in for GeckoLib's BoneSnapshot: only what this project calls, with plain behaviour.
package software.bernie.geckolib.animation.state;

import software.bernie.geckolib.cache.object.GeoBone;

public class BoneSnapshot {
    private final GeoBone bone;
    private float scaleX, scaleY, scaleZ, offsetX, offsetY, offsetZ, rotX, rotY, rotZ;

    public BoneSnapshot(GeoBone bone) {
        this.bone = bone;
        scaleX = bone.getScaleX(); scaleY = bone.getScaleY(); scaleZ = bone.getScaleZ();
        offsetX = bone.getPosX(); offsetY = bone.getPosY(); offsetZ = bone.getPosZ();
        rotX = bone.getRotX(); rotY = bone.getRotY(); rotZ = bone.getRotZ();
    }

    public GeoBone getBone() { return bone; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
}
