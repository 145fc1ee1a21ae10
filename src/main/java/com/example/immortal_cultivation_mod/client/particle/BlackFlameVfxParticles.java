/*
 * Client-side dark flame particles in which one private particle class behaves four ways, picked
 * by a Kind value. Four public provider subclasses each fix one Kind so they can be registered
 * separately, and each passes the spawn position, velocity and sprite set to the particle. The
 * constructor rolls spin, size, lifetime and colour within per-kind ranges. From the particle's
 * age, tick then animates opacity, size and roll, and for core and edge a swirling upward drift.
 */
package com.example.immortal_cultivation_mod.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * Black/purple flame particles in four kinds: core, edge, ash and spark.
 */
public final class BlackFlameVfxParticles {

    private BlackFlameVfxParticles() {
    }

    /**
     * The switch expressions below cover all four values, so a new kind will not compile until
     * each of them is extended.
     */
    private enum Kind {
        CORE,
        EDGE,
        ASH,
        SPARK
    }

    public static final class CoreProvider extends Provider {
        public CoreProvider(SpriteSet sprites) {
            super(sprites, Kind.CORE);
        }
    }

    public static final class EdgeProvider extends Provider {
        public EdgeProvider(SpriteSet sprites) {
            super(sprites, Kind.EDGE);
        }
    }

    public static final class AshProvider extends Provider {
        public AshProvider(SpriteSet sprites) {
            super(sprites, Kind.ASH);
        }
    }

    public static final class SparkProvider extends Provider {
        public SparkProvider(SpriteSet sprites) {
            super(sprites, Kind.SPARK);
        }
    }

    /**
     * Shared provider whose constructor is private, so only the nested subclasses above can supply
     * a kind.
     */
    private abstract static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final Kind kind;

        private Provider(SpriteSet sprites, Kind kind) {
            this.sprites = sprites;
            this.kind = kind;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double vx, double vy, double vz) {
            return new BlackFlameParticle(level, x, y, z, vx, vy, vz, sprites, kind);
        }
    }

    private static final class BlackFlameParticle extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final Kind kind;
        private final float initialSize;
        private final float spinSpeed;

        private BlackFlameParticle(ClientLevel level, double x, double y, double z,
                double vx, double vy, double vz, SpriteSet sprites, Kind kind) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.kind = kind;
            // With hasPhysics false, block collision is skipped, so flames pass through walls and
            // floors.
            this.hasPhysics = false;
            this.friction = kind == Kind.SPARK ? 0.92F : 0.965F;
            // The vanilla tick subtracts 0.04 times gravity from vertical speed each tick, so ash
            // sinks slowly while the other kinds rise by 0.00048 per tick.
            this.gravity = kind == Kind.ASH ? 0.018F : -0.012F;
            this.roll = random.nextFloat() * ((float) Math.PI * 2.0F);
            this.oRoll = this.roll;
            float direction = random.nextBoolean() ? 1.0F : -1.0F;
            float spin = switch (kind) {
                case CORE -> 0.045F + random.nextFloat() * 0.07F;
                case EDGE -> 0.08F + random.nextFloat() * 0.11F;
                case ASH -> 0.025F + random.nextFloat() * 0.045F;
                case SPARK -> 0.28F + random.nextFloat() * 0.36F;
            };
            // Spin is a signed radians-per-tick step added to roll in tick; sparks turn fastest,
            // up to 0.64 radians per tick.
            this.spinSpeed = direction * spin;

            float size = switch (kind) {
                case CORE -> 0.52F + random.nextFloat() * 0.42F;
                case EDGE -> 0.46F + random.nextFloat() * 0.44F;
                case ASH -> 0.10F + random.nextFloat() * 0.16F;
                case SPARK -> 0.10F + random.nextFloat() * 0.13F;
            };
            this.initialSize = size;
            // Lifetimes in ticks are 20 to 32 for core, 18 to 29 for edge, 25 to 42 for ash and 8
            // to 14 for sparks.
            this.lifetime = switch (kind) {
                case CORE -> 20 + random.nextInt(13);
                case EDGE -> 18 + random.nextInt(12);
                case ASH -> 25 + random.nextInt(18);
                case SPARK -> 8 + random.nextInt(7);
            };
            this.quadSize = this.initialSize;
            this.alpha = kind == Kind.ASH ? 0.74F : 0.98F;

            switch (kind) {
                case CORE -> {
                    this.rCol = 0.12F;
                    this.gCol = 0.012F;
                    this.bCol = 0.20F;
                }
                case EDGE -> {
                    this.rCol = 0.48F + random.nextFloat() * 0.16F;
                    this.gCol = 0.018F;
                    this.bCol = 0.82F + random.nextFloat() * 0.18F;
                }
                case ASH -> {
                    float ash = 0.13F + random.nextFloat() * 0.16F;
                    this.rCol = ash;
                    this.gCol = ash * 0.92F;
                    this.bCol = ash * 1.10F;
                }
                case SPARK -> {
                    this.rCol = 0.72F;
                    this.gCol = 0.06F;
                    this.bCol = 1.0F;
                }
            }
            this.xd = vx;
            // Core and edge get an extra upward kick of 0.018 to 0.036 on top of the supplied
            // vertical speed; ash and sparks keep the given velocity.
            this.yd = vy + (kind == Kind.CORE || kind == Kind.EDGE ? 0.018D + random.nextDouble() * 0.018D : 0.0D);
            this.zd = vz;
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            // super.tick removes the particle once its age passes the lifetime, and returning here
            // keeps the ratio below from going past 1.
            if (this.removed) {
                return;
            }
            this.setSpriteFromAge(sprites);
            float life = (float) this.age / this.lifetime;
            float fadeIn = Mth.clamp(life / 0.10F, 0.0F, 1.0F);
            float fadeOut = Mth.clamp((1.0F - life) / 0.34F, 0.0F, 1.0F);
            // Fades in over the first 10 percent of life and out over the last 34 percent. With a
            // lifetime of 20, age 1 gives 0.98 times 0.5, and age 14 gives 0.98 times 0.3/0.34,
            // about 0.86.
            this.alpha = (kind == Kind.ASH ? 0.74F : 0.98F) * Math.min(fadeIn, fadeOut);

            // Core and edge swell to a midlife peak of 1.44 and 1.54 times the start size, then
            // shrink back to 0.72 and 0.62. Ash grows steadily to 1.27, while sparks shrink from
            // 1.35 to 0.35.
            this.quadSize = switch (kind) {
                case CORE -> this.initialSize * (0.72F + Mth.sin(life * (float) Math.PI) * 0.72F);
                case EDGE -> this.initialSize * (0.62F + Mth.sin(life * (float) Math.PI) * 0.92F);
                case ASH -> this.initialSize * (0.82F + life * 0.45F);
                case SPARK -> this.initialSize * (1.35F - life);
            };

            this.oRoll = this.roll;
            this.roll += this.spinSpeed;
            if (kind == Kind.CORE || kind == Kind.EDGE) {
                // Curl the horizontal velocity into a slow swirl while drifting upward.
                double swirl = kind == Kind.EDGE ? 0.075D : 0.052D;
                // Both new components are computed from the old xd and zd before either is
                // assigned. Each tick turns horizontal velocity by about 4.4 degrees for edge or 3
                // for core and scales it to roughly 0.98 of its length, on top of friction.
                double nextX = this.xd * 0.975D - this.zd * swirl;
                double nextZ = this.zd * 0.975D + this.xd * swirl;
                this.xd = nextX;
                this.zd = nextZ;
                // Adds 0.0018 of upward acceleration per tick, several times the lift from
                // negative gravity.
                this.yd += 0.0018D;
            }
        }

        @Override
        protected int getLightColor(float partialTick) {
            // Flame kinds render fully lit; ash keeps the world lighting.
            return kind == Kind.ASH ? super.getLightColor(partialTick) : LightTexture.FULL_BRIGHT;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }
}
