// Stand-in for Minecraft's EntityRenderDispatcher: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();
    public Quaternionf cameraOrientation() { return cameraOrientation; }
    public void overrideCameraOrientation(Quaternionf orientation) { this.cameraOrientation = orientation; }
    public void register(EntityType<?> type, EntityRenderer<?> renderer) { renderers.put(type, renderer); }
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) { return (EntityRenderer<? super T>) renderers.get(entity.getType()); }
    /**
     * Gives 0 while no camera is set, whereas Minecraft reads the camera directly and fails on
     * null.
     */
    public double distanceToSqr(Entity entity) { return camera == null ? 0 : camera.getPosition().distanceToSqr(entity.position()); }
}
