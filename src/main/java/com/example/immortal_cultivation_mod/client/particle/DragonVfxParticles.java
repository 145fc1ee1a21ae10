/*
 * Three fire particle kinds, each with a public provider that forwards the spawn arguments and its
 * sprite set to a private particle class. Embers rise, swirl and spin while fading, and scale
 * sparks fall under gravity and shrink; both rely on the vanilla tick for motion and removal. The
 * fire sigil instead reads its size, spin and lifetime from the velocity arguments and never
 * moves. It runs its own tick and overrides render so it lies flat. All three ignore world light,
 * draw on the translucent sheet and pick sprite frames by age.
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
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

/**
 * Fully lit fire particles: swirling embers, falling scale sparks and a flat spinning fire sigil.
 */
public final class DragonVfxParticles {

    private DragonVfxParticles() {
    }

    public static final class EmberProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public EmberProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double vx, double vy, double vz) {
            return new Ember(level, x, y, z, vx, vy, vz, sprites);
        }
    }

    public static final class ScaleSparkProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public ScaleSparkProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double vx, double vy, double vz) {
            return new ScaleSpark(level, x, y, z, vx, vy, vz, sprites);
        }
    }

    /**
     * The velocity arguments carry the sigil's size, spin speed and lifetime instead of motion.
     */
    public static final class FireSigilProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public FireSigilProvider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double vx, double vy, double vz) {
            return new FireSigil(level, x, y, z, vx, vy, vz, sprites);
        }
    }

    private static final class Ember extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float initialSize;
        private final float spinSpeed;

        private Ember(ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // Lifetime is 16 to 25 ticks. Negative gravity makes the ember rise, since the vanilla
            // tick subtracts 0.04 times gravity from vertical speed.
            this.lifetime = 16 + random.nextInt(10);
            this.hasPhysics = false;
            this.gravity = -0.015F;
            this.friction = 0.94F;
            this.initialSize = 0.24F + random.nextFloat() * 0.24F;
            this.quadSize = this.initialSize;
            // Signed radians per tick, 0.08 to 0.21 in either direction.
            this.spinSpeed = (random.nextBoolean() ? 1.0F : -1.0F) * (0.08F + random.nextFloat() * 0.13F);
            this.roll = random.nextFloat() * ((float) Math.PI * 2.0F);
            this.oRoll = this.roll;
            this.rCol = 1.0F;
            // Green from 0.12 to 0.36 with full red and almost no blue varies embers from deep red
            // to orange.
            this.gCol = 0.12F + random.nextFloat() * 0.24F;
            this.bCol = 0.015F;
            this.alpha = 0.96F;
            this.xd = vx;
            this.yd = vy + 0.008D;
            this.zd = vz;
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            // Skips the updates once the vanilla tick has removed the particle at the end of its
            // lifetime.
            if (this.removed) return;
            this.setSpriteFromAge(sprites);
            float life = (float) this.age / this.lifetime;
            // Opacity holds at 0.96 until life reaches about 0.26, then falls linearly to zero; at
            // life 0.5 it is 0.96 times 0.675, about 0.65.
            this.alpha = 0.96F * Mth.clamp((1.0F - life) * 1.35F, 0.0F, 1.0F);
            // Size swells from 0.72 times the start size to 1.44 at midlife and back.
            this.quadSize = this.initialSize * (0.72F + Mth.sin(life * (float) Math.PI) * 0.72F);
            this.oRoll = this.roll;
            this.roll += this.spinSpeed;
            // xd is replaced only after zd has been updated from its old value, so both components
            // rotate from the same state. Each tick turns the horizontal velocity about 2.6
            // degrees and scales it by roughly 0.986.
            double nextX = this.xd * 0.985D - this.zd * 0.045D;
            this.zd = this.zd * 0.985D + this.xd * 0.045D;
            this.xd = nextX;
            this.yd += 0.0025D;
        }

        @Override
        protected int getLightColor(float partialTick) {
            return LightTexture.FULL_BRIGHT;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    private static final class ScaleSpark extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float initialSize;
        private final float spinSpeed;

        private ScaleSpark(ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // Lifetime is 9 to 16 ticks. Gravity 0.18 pulls the spark down by 0.0072 per tick, so
            // scale sparks fall while embers rise.
            this.lifetime = 9 + random.nextInt(8);
            this.hasPhysics = false;
            this.gravity = 0.18F;
            this.friction = 0.91F;
            this.initialSize = 0.13F + random.nextFloat() * 0.13F;
            this.quadSize = this.initialSize;
            this.spinSpeed = (random.nextBoolean() ? 1.0F : -1.0F) * (0.28F + random.nextFloat() * 0.32F);
            this.roll = random.nextFloat() * ((float) Math.PI * 2.0F);
            this.oRoll = this.roll;
            this.rCol = 1.0F;
            // Green from 0.58 to 0.88 with full red gives an orange to yellow tone.
            this.gCol = 0.58F + random.nextFloat() * 0.30F;
            this.bCol = 0.05F;
            this.alpha = 1.0F;
            this.xd = vx;
            this.yd = vy;
            this.zd = vz;
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            if (this.removed) return;
            this.setSpriteFromAge(sprites);
            float remaining = 1.0F - (float) this.age / this.lifetime;
            // Stays fully opaque until remaining drops below about 0.69, then fades linearly to
            // zero.
            this.alpha = Mth.clamp(remaining * 1.45F, 0.0F, 1.0F);
            // Shrinks from nearly 1.6 times the start size toward 0.25 at the end.
            this.quadSize = this.initialSize * (0.25F + remaining * 1.35F);
            this.oRoll = this.roll;
            this.roll += this.spinSpeed;
        }

        @Override
        protected int getLightColor(float partialTick) {
            return LightTexture.FULL_BRIGHT;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    private static final class FireSigil extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float initialSize;
        private final float spinSpeed;

        private FireSigil(ClientLevel level, double x, double y, double z,
                double encodedSize, double encodedSpin, double encodedLifetime, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // The clamps keep size between 0.75 and 16, spin within 0.5 radians per tick either
            // way, and life between 10 and 240 ticks. For example, an encoded size of -3 becomes
            // 3, and an encoded lifetime of 5.4 rounds to 5 and is raised to 10.
            this.initialSize = Mth.clamp((float) Math.abs(encodedSize), 0.75F, 16.0F);
            this.spinSpeed = Mth.clamp((float) encodedSpin, -0.5F, 0.5F);
            this.lifetime = Mth.clamp((int) Math.round(Math.abs(encodedLifetime)), 10, 240);
            this.hasPhysics = false;
            this.quadSize = this.initialSize;
            this.rCol = 1.0F;
            this.gCol = 0.11F;
            this.bCol = 0.015F;
            this.alpha = 0.0F;
            this.roll = random.nextFloat() * ((float) Math.PI * 2.0F);
            this.oRoll = this.roll;
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            // Replaces the vanilla tick, so no velocity, gravity or friction applies and the sigil
            // stays where it spawned; copying the current position to the previous one keeps
            // render interpolation still.
            this.xo = this.x; this.yo = this.y; this.zo = this.z;
            // Removal happens once age reaches the lifetime, and age is incremented in the same
            // check.
            if (this.age++ >= this.lifetime) { this.remove(); return; }
            this.setSpriteFromAge(sprites);
            float life = (float) this.age / this.lifetime;
            float fadeIn = Mth.clamp(life / 0.12F, 0.0F, 1.0F);
            float fadeOut = Mth.clamp((1.0F - life) / 0.24F, 0.0F, 1.0F);
            // Fades in over the first 12 percent of life and out over the last 24 percent, peaking
            // at 0.78. With lifetime 100, age 6 gives 0.78 times 0.5, which is 0.39.
            this.alpha = 0.78F * Math.min(fadeIn, fadeOut);
            // Pulses between 0.92 and 1.0 times the start size, with a period of about 18 ticks.
            this.quadSize = this.initialSize * (0.96F + 0.04F * Mth.sin(this.age * 0.35F));
            this.oRoll = this.roll;
            this.roll += this.spinSpeed;
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
            // Lay the quad flat and spin it about the vertical axis instead of facing the camera.
            Quaternionf shipFrame = new Quaternionf().rotationX(-(float) Math.PI / 2.0F)
                    .rotateZ(Mth.lerp(partialTicks, this.oRoll, this.roll));
            // renderRotatedQuad draws the quad with this rotation in place of the camera-facing
            // one.
            this.renderRotatedQuad(buffer, camera, shipFrame, partialTicks);
        }

        @Override
        protected int getLightColor(float partialTick) {
            return LightTexture.FULL_BRIGHT;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }
}
