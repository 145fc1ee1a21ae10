/*
 * Draws two expanding, fading shockwave rings as flat, double-sided quads. A shared base class
 * clamps the intensity, turns the quad to face a given normal, holds the particle still, picks
 * sprite frames by age and renders at full brightness. Each ring computes its size and alpha every
 * frame in render from eased progress, so growth stays smooth between ticks. The providers turn
 * particle spawn arguments into a normal and an intensity: the sonic ring uses the whole velocity
 * vector, and the smash ring uses only the x component.
 */
package com.example.immortal_cultivation_mod.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 金丹“音爆环”与“开山震地”的 3D 粒子波。
 *
 * 参数语义：
 * 1) 音爆环：速度向量的方向为环面法线，其长度承载冲击强度；
 * 2) 开山波：仅 x 速度分量的绝对值承载冲击强度，法线固定为向上。
 */
public final class JindanShockwaveParticles {
    /** 冲击强度下限。 */
    private static final float MIN_INTENSITY = 0.75F;
    /** 冲击强度上限。 */
    private static final float MAX_INTENSITY = 2.25F;

    private JindanShockwaveParticles() {
    }

    /**
     * When the vector is close to zero it falls back to +Z, which keeps the rotation defined.
     * Otherwise the vector is returned unnormalized and is normalized in the base constructor.
     */
    private static Vector3f normal(double xSpeed, double ySpeed, double zSpeed) {
        Vector3f normal = new Vector3f((float) xSpeed, (float) ySpeed, (float) zSpeed);
        if (normal.lengthSquared() < 1.0E-5F) {
            normal.set(0.0F, 0.0F, 1.0F);
        }
        return normal;
    }

    /**
     * Euclidean length: (0, 3, 4) gives 5, which the base constructor clamps to 2.25.
     */
    private static float magnitude(double xSpeed, double ySpeed, double zSpeed) {
        return (float) Math.sqrt(xSpeed * xSpeed + ySpeed * ySpeed + zSpeed * zSpeed);
    }

    private abstract static class ShockwaveParticle extends TextureSheetParticle {
        protected final SpriteSet sprites;
        protected final Quaternionf orientation;
        protected final float intensity;

        protected ShockwaveParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites,
                                    Vector3f normal, float intensity, int lifetime) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.intensity = Mth.clamp(intensity, MIN_INTENSITY, MAX_INTENSITY);
            // Rotates +Z onto the normal. The normalize() call changes the passed vector in place,
            // and the freshly built vectors make that harmless.
            this.orientation = new Quaternionf().rotationTo(new Vector3f(0.0F, 0.0F, 1.0F), normal.normalize());
            this.lifetime = lifetime;
            // No physics and zero velocity, so the ring stays where it spawned; only size and
            // alpha change.
            this.hasPhysics = false;
            this.gravity = 0.0F;
            this.xd = 0.0;
            this.yd = 0.0;
            this.zd = 0.0;
            this.rCol = 1.0F;
            this.gCol = 1.0F;
            this.bCol = 1.0F;
            this.alpha = 1.0F;
            setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            // Overrides tick without calling super, so no movement or gravity runs. The previous
            // position equals the current one and nothing interpolates.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            // Compares before incrementing: with lifetime 14, ages 0 to 13 advance, and the tick
            // that finds age 14 removes the particle.
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }
            setSpriteFromAge(sprites);
        }

        /**
         * Adds partialTicks so that render-time animation runs between ticks; the clamp keeps it
         * in [0, 1].
         */
        protected float progress(float partialTicks) {
            return Mth.clamp((this.age + partialTicks) / (float) this.lifetime, 0.0F, 1.0F);
        }

        /**
         * Fast at first, then slowing: t = 0.5 gives 1 − 0.125 = 0.875.
         */
        protected static float easeOutCubic(float t) {
            float inverse = 1.0F - t;
            return 1.0F - inverse * inverse * inverse;
        }

        protected void renderDoubleSided(VertexConsumer buffer, Camera camera, float partialTicks) {
            // A second quad turned 180° about Y shows the ring from behind as well as from the
            // front.
            this.renderRotatedQuad(buffer, camera, this.orientation, partialTicks);
            this.renderRotatedQuad(buffer, camera, new Quaternionf(this.orientation).rotateY((float) Math.PI),
                    partialTicks);
        }

        @Override
        protected int getLightColor(float partialTick) {
            // Packed full brightness, equal to 0xF000F0.
            return 15728880;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    /** 音爆环：快速扩张并淡出的环形气波。 */
    private static final class SonicRingParticle extends ShockwaveParticle {
        private final float startSize;
        private final float endSize;

        private SonicRingParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
                                  double zSpeed, SpriteSet sprites) {
            // Lasts 14 ticks and faces along the velocity direction.
            super(level, x, y, z, sprites, normal(xSpeed, ySpeed, zSpeed), magnitude(xSpeed, ySpeed, zSpeed), 14);
            // At the intensity limits, start size runs from 0.54 (0.75) to 0.78 (2.25), and end
            // size from 3.61 to 5.34.
            this.startSize = 0.42F + intensity * 0.16F;
            this.endSize = 2.75F + intensity * 1.15F;
            this.quadSize = startSize;
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
            float progress = progress(partialTicks);
            this.quadSize = Mth.lerp(easeOutCubic(progress), this.startSize, this.endSize);
            // Alpha stays at 0.92 until progress reaches 0.42, then falls linearly to 0 at the
            // end.
            this.alpha = 0.92F * Mth.clamp((1.0F - progress) / 0.58F, 0.0F, 1.0F);
            this.renderDoubleSided(buffer, camera, partialTicks);
        }
    }

    /** 开山波：水平扩张并淡出的扁平冲击环。 */
    private static final class SmashRingParticle extends ShockwaveParticle {
        private final float maximumSize;

        private SmashRingParticle(ClientLevel level, double x, double y, double z, double intensity, SpriteSet sprites) {
            // Fixed +Y normal, so the ring lies flat on the ground. It lasts 22 ticks, and the
            // sign of the intensity is dropped.
            super(level, x, y, z, sprites, new Vector3f(0.0F, 1.0F, 0.0F), (float) Math.abs(intensity), 22);
            // Maximum size runs from 7.49 at intensity 0.75 to 11.46 at 2.25.
            this.maximumSize = 5.5F + this.intensity * 2.65F;
            this.quadSize = 0.65F;
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
            float progress = this.progress(partialTicks);
            this.quadSize = Mth.lerp(easeOutCubic(progress), 0.55F, this.maximumSize);
            // Alpha stays at 0.92 until progress reaches 0.32, then fades to 0.
            this.alpha = 0.92F * Mth.clamp((1.0F - progress) / 0.68F, 0.0F, 1.0F);
            this.renderDoubleSided(buffer, camera, partialTicks);
        }
    }

    public static final class SonicRingProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public SonicRingProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new SonicRingParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }

    public static final class SmashRingProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public SmashRingProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            // Only xSpeed is passed as intensity; ySpeed and zSpeed are ignored.
            return new SmashRingParticle(level, x, y, z, xSpeed, this.sprites);
        }
    }
}
