/*
 * Draws a tinted, full-bright qi mote that rises, slows, grows slightly and fades out over 14 to
 * 22 ticks. Each frame it renders twice: first a large faint halo, then the normal sprite on top.
 * Each Provider carries one packed RGB colour, so one class can serve several particle types with
 * different colours.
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

public class MethodQiParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float initialSize;

    /**
     * The halo pass temporarily changes quadSize and alpha, then restores them before the second
     * pass, so tick and later frames see the true values.
     */
    @Override
    public void render(VertexConsumer vertices,
                       Camera camera, float partialTick) {
        // 外层柔光，内层原贴图。
        float originalSize = this.quadSize;
        float originalAlpha = this.alpha;
        this.quadSize = originalSize * 2.4F;
        this.alpha = originalAlpha * 0.12F;
        super.render(vertices, camera, partialTick);
        this.quadSize = originalSize;
        this.alpha = originalAlpha;
        super.render(vertices, camera, partialTick);
    }

    protected MethodQiParticle(ClientLevel level, double x, double y, double z,
                               double xSpeed, double ySpeed, double zSpeed,
                               SpriteSet sprites, int color) {
        // The superclass may alter the velocity it receives; xd/yd/zd are overwritten below from
        // the raw speeds.
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.sprites = sprites;
        // Lifetime is 14 to 22 ticks.
        this.lifetime = 14 + this.random.nextInt(9);
        // Negative gravity pulls upward each tick.
        this.gravity = -0.018F;
        this.hasPhysics = false;
        this.initialSize = 0.10F + this.random.nextFloat() * 0.09F;
        this.quadSize = this.initialSize;
        this.alpha = 0.92F;
        // Unpacks 0xRRGGBB: 0x33CCFF gives r 0.2, g 0.8, b 1.0.
        this.rCol = (color >> 16 & 255) / 255.0F;
        this.gCol = (color >> 8 & 255) / 255.0F;
        this.bCol = (color & 255) / 255.0F;
        // Adds horizontal jitter of ±0.0125 to the given speed.
        this.xd = xSpeed + (this.random.nextDouble() - 0.5D) * 0.025D;
        // Vertical speed is always upward: ySpeed −0.1 gives 0.035 + 0.025 + up to 0.025, about
        // 0.06 to 0.085.
        this.yd = Math.abs(ySpeed) * 0.35D + 0.025D + this.random.nextDouble() * 0.025D;
        this.zd = zSpeed + (this.random.nextDouble() - 0.5D) * 0.025D;
        setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick can remove the particle once its lifetime is reached; the remaining updates
        // are skipped then.
        if (this.removed) return;
        setSpriteFromAge(this.sprites);
        float life = (float) this.age / this.lifetime;
        // Fades linearly from 0.92 to 0 over its life.
        this.alpha = 0.92F * (1.0F - life);
        // Grows from 0.85× to 1.3× its rolled size.
        this.quadSize = this.initialSize * (0.85F + life * 0.45F);
        // Horizontal speed decays faster than vertical speed, so motes drift up more than
        // sideways.
        this.xd *= 0.96D;
        this.yd *= 0.985D;
        this.zd *= 0.96D;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Full brightness, so the mote glows regardless of the light around it.
        return 0xF000F0;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final int color;

        public Provider(SpriteSet sprites, int color) {
            this.sprites = sprites;
            this.color = color;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new MethodQiParticle(level, x, y, z, xSpeed, ySpeed, zSpeed,
                    this.sprites, this.color);
        }
    }
}
