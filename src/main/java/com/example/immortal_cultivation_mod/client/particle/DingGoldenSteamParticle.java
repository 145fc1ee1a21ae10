/*
 * Golden steam particle registered through the NeoForge provider event. register binds a factory
 * that captures the sprite set, and the constructor starts each particle invisible with the
 * supplied velocity and a small random size. Each tick then derives opacity and size from age and
 * adds a tiny upward push.
 */
package com.example.immortal_cultivation_mod.client.particle;

import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Faint golden steam that rises slowly, growing as it fades out.
 */
public final class DingGoldenSteamParticle extends TextureSheetParticle {

    private final SpriteSet sprites;
    private final float initialSize;

    private DingGoldenSteamParticle(ClientLevel level, double x, double y, double z,
            double vx, double vy, double vz, SpriteSet sprites) {
        // Zero velocity goes to the superclass and the supplied velocity is assigned directly
        // below, so the caller's values are used as given.
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        this.sprites = sprites;
        this.lifetime = 30 + this.random.nextInt(16);
        this.initialSize = 0.045F + this.random.nextFloat() * 0.025F;
        this.quadSize = this.initialSize;
        this.setColor(1.0F, 0.78F, 0.32F);
        this.alpha = 0.0F;
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        this.friction = 0.992F;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        this.setSpriteFromAge(sprites);
        float progress = (float) this.age / this.lifetime;
        // Ramps in over 6 ticks while fading linearly, capped at 0.32. With a lifetime of 40, age
        // 3 gives 0.5 times 0.925 times 0.32, about 0.15.
        this.alpha = Math.min(1.0F, this.age / 6.0F) * (1.0F - progress) * 0.32F;
        // Grows to 2.6 times its start size by the end of life.
        this.quadSize = this.initialSize * (1.0F + progress * 1.6F);
        this.yd += 0.00015D;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static void register(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.DING_GOLDEN_STEAM.get(),
                sprites -> (type, level, x, y, z, vx, vy, vz) ->
                new DingGoldenSteamParticle(level, x, y, z, vx, vy, vz, sprites));
    }
}
