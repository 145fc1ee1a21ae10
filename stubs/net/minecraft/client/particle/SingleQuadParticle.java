// Stand-in for Minecraft's SingleQuadParticle: only what this project calls, with plain behaviour.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;
    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F; }
    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) { super(level, x, y, z, xSpeed, ySpeed, zSpeed); quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F; }
    @Override public void render(VertexConsumer buffer, Camera camera, float partialTicks) { renderRotatedQuad(buffer, camera, camera.rotation(), partialTicks); }
    protected void renderRotatedQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTicks) {
        renderRotatedQuad(buffer, rotation, (float) (x - camera.getPosition().x), (float) (y - camera.getPosition().y), (float) (z - camera.getPosition().z), partialTicks);
    }
    /**
     * Emits no vertices in this stub, unlike Minecraft, which writes a rotated quad of getQuadSize
     * with the sprite's UVs, color and light.
     */
    protected void renderRotatedQuad(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z, float partialTicks) {}
    public float getQuadSize(float partialTicks) { return quadSize; }
    @Override public Particle scale(float scale) { quadSize *= scale; return super.scale(scale); }
    protected abstract float getU0();
    protected abstract float getU1();
    protected abstract float getV0();
    protected abstract float getV1();
}
