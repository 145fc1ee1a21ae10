// Stand-in for GeckoLib's GeoBone: only what this project calls, with plain behaviour.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import software.bernie.geckolib.animation.state.BoneSnapshot;

public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    /**
     * Never assigned in this stub, so getInitialSnapshot always gives null; GeckoLib saves the
     * snapshot when the model is baked.
     */
    private BoneSnapshot initialSnapshot;
    private boolean hidden, childrenHidden;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    /**
     * Pivots stay zero here, with no way to set them; GeckoLib takes them from the model geometry.
     */
    private float posX, posY, posZ, rotX, rotY, rotZ, pivotX, pivotY, pivotZ;

    public GeoBone(GeoBone parent, String name) { this.parent = parent; this.name = name; }

    public String getName() { return name; }
    public GeoBone getParent() { return parent; }
    public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }
    public void setRotX(float value) { rotX = value; }
    public void setRotY(float value) { rotY = value; }
    public void setRotZ(float value) { rotZ = value; }
    public void setPosX(float value) { posX = value; }
    public void setPosY(float value) { posY = value; }
    public void setPosZ(float value) { posZ = value; }
    public void updateRotation(float x, float y, float z) { rotX = x; rotY = y; rotZ = z; }
    public void updatePosition(float x, float y, float z) { posX = x; posY = y; posZ = z; }
    public void updateScale(float x, float y, float z) { scaleX = x; scaleY = y; scaleZ = z; }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; setChildrenHidden(hidden); }
    public void setChildrenHidden(boolean hideChildren) { childrenHidden = hideChildren; }

    public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }
}
