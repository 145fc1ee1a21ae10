/*
 * Builds the client-side solar particles: each provider turns a spawn request into one particle,
 * handing it the sprite set it was constructed with. The ember uses the three speed arguments as
 * real velocity and drifts upward while curling around the vertical axis. The core and sigil reuse
 * the same arguments as encoded size, spin and lifetime, and their tick never changes the
 * position, so they stay where they were spawned. All three advance sprite frame, alpha, size and
 * roll each tick, draw at full brightness and use the translucent sheet, while the sigil alone
 * lies flat instead of facing the camera.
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

public final class SolarVfxParticles {
    private SolarVfxParticles() {
    }

    public static final class SolarEmberProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public SolarEmberProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new SolarEmber(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }

    private static final class SolarEmber extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float initialSize;
        private final float spinSpeed;

        private SolarEmber(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // nextInt(13) yields 0 to 12, so an ember lives 18 to 30 ticks.
            this.lifetime = 18 + this.random.nextInt(13);
            this.hasPhysics = false;
            // The base tick lowers vertical speed by a multiple of gravity, so a negative value
            // makes the ember rise rather than fall.
            this.gravity = -0.012F;
            this.friction = 0.94F;
            // Base size ranges from 0.18 to 0.42; tick scales from this value, so it must be kept
            // apart from the changing quadSize.
            this.initialSize = 0.18F + this.random.nextFloat() * 0.24F;
            this.quadSize = this.initialSize;
            // Magnitude is 0.08 to 0.24 radians per tick, and the random sign picks the spin
            // direction.
            this.spinSpeed = (this.random.nextBoolean() ? 1.0F : -1.0F) * (0.08F + this.random.nextFloat() * 0.16F);
            this.roll = this.random.nextFloat() * (float) (Math.PI * 2.0);
            // Matching oRoll to the random start stops the first frame from interpolating in from
            // zero.
            this.oRoll = this.roll;
            this.rCol = 1.0F;
            // Red stays at 1 while green spans 0.62 to 0.92 and blue spans 0.04 to 0.22, keeping
            // each ember between orange and yellow.
            this.gCol = 0.62F + this.random.nextFloat() * 0.3F;
            this.bCol = 0.04F + this.random.nextFloat() * 0.18F;
            this.alpha = 0.98F;
            this.xd = xSpeed;
            this.yd = ySpeed;
            this.zd = zSpeed;
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            // The base tick removes the particle once its age passes the lifetime, and returning
            // here skips animating a particle that is already dead.
            if (this.removed) {
                return;
            }
            this.setSpriteFromAge(this.sprites);
            float life = (float)this.age / (float)this.lifetime;
            // Fades in over the first 10% of life and out over the last 42%. For lifetime 20 at
            // age 15, life is 0.75, fadeOut is 0.25 / 0.42 ≈ 0.595, and alpha is about 0.58.
            float fadeIn = Mth.clamp(life / 0.1F, 0.0F, 1.0F);
            float fadeOut = Mth.clamp((1.0F - life) / 0.42F, 0.0F, 1.0F);
            this.alpha = 0.98F * Math.min(fadeIn, fadeOut);
            // The sine bump gives a factor of 0.72 at birth and death and 1.87 at mid-life, so the
            // ember swells and then shrinks.
            this.quadSize = this.initialSize * (0.72F + Mth.sin(life * (float) Math.PI) * 1.15F);
            // The previous roll is saved before spinning so rendering can interpolate between
            // ticks.
            this.oRoll = this.roll;
            this.roll += this.spinSpeed;
            // xd is overwritten on the next line, so its old value must be kept for zd. The pair
            // acts as a rotation of about 0.053 radians per tick, scaled by about 0.983, which
            // curls the horizontal drift while damping it on top of the base friction.
            double previousX = this.xd;
            this.xd = previousX * 0.982 - this.zd * 0.052;
            this.zd = this.zd * 0.982 + previousX * 0.052;
            // This adds a small constant lift each tick on top of the negative gravity.
            this.yd += 0.0018;
        }

        @Override
        protected int getLightColor(float partialTick) {
            // Packed light 0xF000F0 is full block and sky light, so the particle glows regardless
            // of the world's lighting.
            return 0xF000F0;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    public static final class SolarSigilProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public SolarSigilProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new SolarSigil(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }

    public static final class SolarCoreProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public SolarCoreProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new SolarCore(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }

    private static final class SolarCore extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float baseSize;
        private final float spinSpeed;

        /**
         * The speed parameters carry settings: size is taken as an absolute value clamped to
         * 0.18–4, spin to ±0.5 radians per tick, and lifetime is rounded and clamped to 3–24
         * ticks. For example, -7.6 gives a lifetime of 8.
         */
        private SolarCore(ClientLevel level, double x, double y, double z, double encodedSize, double encodedSpin, double encodedLifetime, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.baseSize = Mth.clamp((float) Math.abs(encodedSize), 0.18F, 4.0F);
            this.spinSpeed = Mth.clamp((float) encodedSpin, -0.5F, 0.5F);
            this.lifetime = Mth.clamp((int) Math.round(Math.abs(encodedLifetime)), 3, 24);
            this.hasPhysics = false;
            this.quadSize = this.baseSize;
            this.rCol = 1.0F;
            this.gCol = 0.96F;
            this.bCol = 0.68F;
            this.alpha = 0.98F;
            this.roll = this.random.nextFloat() * (float) (Math.PI * 2.0);
            this.oRoll = this.roll;
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            // The base tick is not called, so previous positions are set here to keep
            // interpolation still, and no motion is ever applied.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            // The post-increment compares the old age, so the particle runs ticks with ages 1
            // through lifetime and is removed on the next one, by which point alpha has reached 0.
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }
            this.setSpriteFromAge(this.sprites);
            float life = (float)this.age / (float)this.lifetime;
            // The core has no fade-in, so it appears at once at 0.98 alpha and fades over the last
            // 38% of its life.
            this.alpha = 0.98F * Mth.clamp((1.0F - life) / 0.38F, 0.0F, 1.0F);
            // The factor oscillates between 0.84 and 1.04 of the base size.
            this.quadSize = this.baseSize * (0.94F + 0.1F * Mth.sin(this.age * 0.72F));
            this.oRoll = this.roll;
            this.roll += this.spinSpeed;
        }

        @Override
        protected int getLightColor(float partialTick) {
            return 0xF000F0;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    private static final class SolarSigil extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float targetSize;
        private final float spinSpeed;
        private final boolean expanding;

        /**
         * The sign of encodedSize selects the mode: negative grows outward from a small ring, and
         * positive holds steady. Size is clamped to 0.45–24 and lifetime to 6–240 ticks. For
         * example, -6 gives an expanding sigil with target 6 that starts at size 0.48.
         */
        private SolarSigil(ClientLevel level, double x, double y, double z, double encodedSize, double encodedSpin, double encodedLifetime, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.expanding = encodedSize < 0.0;
            this.targetSize = Mth.clamp((float) Math.abs(encodedSize), 0.45F, 24.0F);
            this.spinSpeed = Mth.clamp((float) encodedSpin, -0.5F, 0.5F);
            this.lifetime = Mth.clamp((int) Math.round(Math.abs(encodedLifetime)), 6, 240);
            this.hasPhysics = false;
            this.quadSize = this.expanding ? this.targetSize * 0.08F : this.targetSize;
            this.rCol = 1.0F;
            // Expanding sigils are a paler yellow, and steady ones are a deeper orange.
            this.gCol = this.expanding ? 0.90F : 0.72F;
            this.bCol = this.expanding ? 0.38F : 0.08F;
            // Starting fully transparent hides the sigil until its first tick sets a faded-in
            // alpha.
            this.alpha = 0.0F;
            this.roll = this.random.nextFloat() * (float) (Math.PI * 2.0);
            this.oRoll = this.roll;
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }
            this.setSpriteFromAge(this.sprites);
            float life = (float)this.age / (float)this.lifetime;
            float fadeIn = Mth.clamp(life / 0.08F, 0.0F, 1.0F);
            // Expanding sigils fade out over the last 72% of life and steady ones over the last
            // 30%, with both fading in over the first 8%.
            float fadeOut = Mth.clamp((1.0F - life) / (this.expanding ? 0.72F : 0.30F), 0.0F, 1.0F);
            this.alpha = (this.expanding ? 0.88F : 0.82F) * Math.min(fadeIn, fadeOut);
            if (this.expanding) {
                // Cubic ease-out grows fast and then settles. At life 0.5, eased is 0.875, so the
                // size is 0.885 of the target.
                float eased = 1.0F - (float) Math.pow(1.0F - life, 3.0);
                this.quadSize = this.targetSize * (0.08F + eased * 0.92F);
            } else {
                // The steady sigil breathes gently between 0.93 and 1.0 of its target size.
                this.quadSize = this.targetSize * (0.965F + 0.035F * Mth.sin(this.age * 0.32F));
            }
            this.oRoll = this.roll;
            this.roll += this.spinSpeed;
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
            // Turning -90 degrees about X lays the quad flat instead of facing the camera, and the
            // interpolated roll then spins it about its vertical normal.
            Quaternionf rotation = new Quaternionf()
                    .rotationX(-(float) (Math.PI * 0.5))
                    .rotateZ(Mth.lerp(partialTicks, this.oRoll, this.roll));
            this.renderRotatedQuad(buffer, camera, rotation, partialTicks);
        }

        @Override
        protected int getLightColor(float partialTick) {
            return 0xF000F0;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }
}
