// Stand-in for GeckoLib's RenderUtil: only what this project calls, with plain behaviour.
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

/**
 * Each method is empty, leaving the pose stack unchanged, unlike GeckoLib's.
 */
public final class RenderUtil {
    private RenderUtil() {}
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {}
    public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {}
    public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {}
    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {}
}
