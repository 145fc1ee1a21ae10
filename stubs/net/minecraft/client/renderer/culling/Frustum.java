// Stand-in for Minecraft's Frustum: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;

public class Frustum {
    private double camX, camY, camZ;
    public Frustum(Matrix4f frustum, Matrix4f projection) {}
    public void prepare(double camX, double camY, double camZ) { this.camX = camX; this.camY = camY; this.camZ = camZ; }
    /**
     * Always true here; Minecraft tests the box against the view.
     */
    public boolean isVisible(AABB box) { return true; }
}
