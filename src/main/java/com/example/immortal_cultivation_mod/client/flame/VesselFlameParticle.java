/*
 * Builds a small sprite flame particle whose drift and lifetime depend on the flame kind. A
 * Provider is registered per kind with a sprite set. It first asks
 * FlameClientEffects.admitParticle whether the spawn position is allowed and returns null
 * otherwise, so no particle appears. Each live particle drifts with friction and no block
 * collision, fades its alpha linearly and shrinks to 55% of its size over its life. It emits its
 * own four quad vertices carrying only position, UV and color, and it draws with
 * FlameRenderTypes.PARTICLE inside FlameClientEffects.PARTICLE_GROUP.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class VesselFlameParticle extends TextureSheetParticle {
    private VesselFlameParticle(ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed,
                                SpriteSet sprites, FlameKind kind) {
        super(level, x, y, z);
        this.xd = xSpeed;
        // The extra vertical speed is added to the given one: NETHER sinks at -0.008, EARTH rises
        // slowly at 0.006, and every other kind rises at 0.012.
        this.yd = ySpeed + (kind == FlameKind.NETHER ? -0.008D : kind == FlameKind.EARTH ? 0.006D : 0.012D);
        this.zd = zSpeed;
        // With physics off the particle passes through blocks, and friction 0.94 scales its
        // velocity down each tick.
        this.hasPhysics = false;
        this.friction = 0.94F;
        // nextInt(9) yields 0..8, so NETHER and WOOD live 22–30 ticks and the other kinds 16–24.
        this.lifetime = kind == FlameKind.NETHER || kind == FlameKind.WOOD ? 22 + this.random.nextInt(9) : 16 + this.random.nextInt(9);
        // The base size falls in [0.07, 0.105).
        this.quadSize = 0.07F + this.random.nextFloat() * 0.035F;
        // A white tint leaves the sprite's own colors unchanged.
        this.setColor(1.0F, 1.0F, 1.0F);
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick runs first so age has already advanced; alpha then falls linearly from 0.85,
        // e.g. age 10 of lifetime 20 gives 0.85 × 0.5 = 0.425.
        this.alpha = 0.85F * (1.0F - (float) this.age / this.lifetime);
    }

    @Override
    public float getQuadSize(float partialTicks) {
        // Progress is clamped to 0..1, so the size ends at 55% of quadSize; halfway through, a 0.1
        // quad is 0.1 × (1 − 0.225) = 0.0775.
        float progress = Mth.clamp((this.age + partialTicks) / this.lifetime, 0.0F, 1.0F);
        return this.quadSize * (1.0F - progress * 0.45F);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return FlameRenderTypes.PARTICLE;
    }

    @Override
    public Optional<ParticleGroup> getParticleGroup() {
        return Optional.of(FlameClientEffects.PARTICLE_GROUP);
    }

    @Override
    protected void renderRotatedQuad(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z,
                                     float partialTicks) {
        float size = this.getQuadSize(partialTicks);
        // The corners go (1,-1), (1,1), (-1,1), (-1,-1): U1 is on the right edge and V1 on the
        // bottom edge.
        this.vertex(buffer, rotation, x, y, z, 1.0F, -1.0F, size, this.getU1(), this.getV1());
        this.vertex(buffer, rotation, x, y, z, 1.0F, 1.0F, size, this.getU1(), this.getV0());
        this.vertex(buffer, rotation, x, y, z, -1.0F, 1.0F, size, this.getU0(), this.getV0());
        this.vertex(buffer, rotation, x, y, z, -1.0F, -1.0F, size, this.getU0(), this.getV1());
    }

    private void vertex(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z,
                        float localX, float localY, float size, float u, float v) {
        // Each unit corner is rotated by the facing rotation, scaled by size, then moved to the
        // particle's render position, so a size of 0.1 gives a quad 0.2 wide.
        Vector3f point = new Vector3f(localX, localY, 0.0F).rotate(rotation).mul(size).add(x, y, z);
        buffer.addVertex(point.x(), point.y(), point.z())
                .setUv(u, v)
                .setColor(this.rCol, this.gCol, this.bCol, this.alpha);
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final FlameKind kind;

        public Provider(SpriteSet sprites, FlameKind kind) {
            this.sprites = sprites;
            this.kind = kind;
        }

        @Override
        public Particle createParticle(SimpleParticleType options, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            // Returning null from a provider means the particle engine spawns nothing for this
            // request.
            if (!FlameClientEffects.admitParticle(x, y, z)) {
                return null;
            }
            return new VesselFlameParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, this.kind);
        }
    }
}
