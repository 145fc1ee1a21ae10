// Stand-in for Minecraft's Camera: only what this project calls, with plain behaviour.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private float xRot;
    private float yRot;
    private Entity entity;
    private boolean detached;
    public Vec3 getPosition() { return position; }
    public void setPosition(Vec3 position) { this.position = position; }
    public BlockPos getBlockPosition() { return BlockPos.containing(position); }
    public Quaternionf rotation() { return rotation; }
    public void setRotation(float yRot, float xRot) {
        this.xRot = xRot; this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
    }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Vector3f getLookVector() { return new Vector3f(0, 0, -1).rotate(rotation); }
    public Vector3f getUpVector() { return new Vector3f(0, 1, 0).rotate(rotation); }
    public Vector3f getLeftVector() { return new Vector3f(-1, 0, 0).rotate(rotation); }
    public Entity getEntity() { return entity; }
    public void setEntity(Entity entity) { this.entity = entity; }
    /**
     * Never set here, so false; Minecraft sets it for third-person views.
     */
    public boolean isDetached() { return detached; }
    /**
     * Always NONE; Minecraft returns the fog type of the fluid at the camera.
     */
    public FogType getFluidInCamera() { return FogType.NONE; }
    public boolean isInitialized() { return entity != null; }
}
