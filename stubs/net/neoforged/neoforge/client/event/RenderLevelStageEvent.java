// Stand-in for NeoForge's RenderLevelStageEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage; private final PoseStack poseStack; private final Matrix4f modelViewMatrix, projectionMatrix; private final DeltaTracker partialTick; private final Camera camera; private final Frustum frustum;
    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f modelViewMatrix, Matrix4f projectionMatrix, DeltaTracker partialTick, Camera camera, Frustum frustum) {
        this.stage = stage; this.poseStack = poseStack; this.modelViewMatrix = modelViewMatrix; this.projectionMatrix = projectionMatrix; this.partialTick = partialTick; this.camera = camera; this.frustum = frustum;
    }
    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }
    public Frustum getFrustum() { return frustum; }

    /**
     * A plain enum of three stages; NeoForge's Stage is a class with more stage constants.
     */
    public enum Stage { AFTER_SKY, AFTER_PARTICLES, AFTER_LEVEL }
}
