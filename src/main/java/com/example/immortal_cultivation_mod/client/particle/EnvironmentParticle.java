/*
 * Defines one client particle whose look and motion depend on a Kind, and maps seven particle
 * types onto those kinds (both spell types and the ambient spirit type share SPIRIT). The
 * constructor rolls a random lifetime, size and sway phase and takes the given velocity directly.
 * Each tick then fades the particle in over the first 7 ticks and out towards its end, and adds a
 * behaviour for its kind: growing frost, swaying and spinning leaves, or slowly rising embers,
 * spirit and ash.
 */
package com.example.immortal_cultivation_mod.client.particle;

import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

public final class EnvironmentParticle extends TextureSheetParticle {
    public enum Kind { ASH, LEAF, FROST, EMBER, SPIRIT }

    private final Kind kind;
    private final float size, phase;

    private EnvironmentParticle(ClientLevel level, double x, double y, double z,
                               double vx, double vy, double vz, SpriteSet sprites, Kind kind) {
        // Zero velocity goes to the superclass, and the given velocity is written to xd/yd/zd
        // below, so the caller's values are used as given.
        super(level, x, y, z, 0, 0, 0);
        this.kind = kind;
        pickSprite(sprites);
        // Lifetime is 35 to 64 ticks.
        lifetime = 35 + random.nextInt(30);
        size = switch (kind) {
            case LEAF -> 0.09f + random.nextFloat() * 0.05f;
            case FROST -> 0.30f + random.nextFloat() * 0.20f;
            default -> 0.22f + random.nextFloat() * 0.12f;
        };
        quadSize = size; // setSize() 设定碰撞箱，而不是渲染尺寸。
        alpha = 0.0f;
        // A random offset in [0, 2π) so that leaves spawned together sway out of step.
        phase = random.nextFloat() * 6.283185f;
        xd = vx; yd = vy; zd = vz;
        hasPhysics = true;
        friction = 0.985f;
        gravity = kind == Kind.LEAF ? 0.012f : 0.0f;
        // A tiny collision box, so that with physics on, particles still collide with blocks and
        // barely snag.
        setSize(0.03f, 0.03f);
    }

    @Override
    public void tick() {
        super.tick();
        // Example with age 3 and lifetime 50 for ash: t = 0.06, and alpha = min(1, 3/7) × 0.94 ×
        // 0.70 ≈ 0.28.
        float t = age / (float) lifetime;
        alpha = Math.min(1.0f, age / 7.0f) * (1.0f - t) * (kind == Kind.FROST ? 0.32f : 0.70f);
        // Frost swells from its rolled size up to 1.6× by the end of its life; other kinds keep
        // their size.
        quadSize = size * (kind == Kind.FROST ? 1.0f + t * 0.6f : 1.0f);
        if (kind == Kind.LEAF) {
            oRoll = roll;
            roll += 0.025f;
            // A sine push on x, offset by phase, makes leaves drift side to side while gravity
            // pulls them down.
            xd += Math.sin(age * 0.15 + phase) * 0.0008;
        }
        // A small upward acceleration each tick, so these kinds float upward.
        if (kind == Kind.EMBER || kind == Kind.SPIRIT || kind == Kind.ASH) yd += 0.00025;
    }

    @Override protected int getLightColor(float partialTick) {
        // 0xF000F0 is full block and sky light, so EMBER and SPIRIT glow in the dark.
        return kind == Kind.EMBER || kind == Kind.SPIRIT ? 0xF000F0 : super.getLightColor(partialTick);
    }

    @Override public ParticleRenderType getRenderType() { return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT; }

    public static void register(RegisterParticleProvidersEvent event) {
        // Each lambda takes the sprite set and returns a provider that ignores the particle type
        // argument and builds a particle of a fixed Kind.
        event.registerSpriteSet(ModParticles.SPELL_SPARK.get(), s -> (t,l,x,y,z,vx,vy,vz)->new EnvironmentParticle(l,x,y,z,vx,vy,vz,s,Kind.SPIRIT));
        event.registerSpriteSet(ModParticles.SPELL_VOID.get(), s -> (t,l,x,y,z,vx,vy,vz)->new EnvironmentParticle(l,x,y,z,vx,vy,vz,s,Kind.SPIRIT));
        event.registerSpriteSet(ModParticles.AMBIENT_ASH.get(), s -> (t,l,x,y,z,vx,vy,vz)->new EnvironmentParticle(l,x,y,z,vx,vy,vz,s,Kind.ASH));
        event.registerSpriteSet(ModParticles.AMBIENT_LEAF.get(), s -> (t,l,x,y,z,vx,vy,vz)->new EnvironmentParticle(l,x,y,z,vx,vy,vz,s,Kind.LEAF));
        event.registerSpriteSet(ModParticles.AMBIENT_FROST.get(), s -> (t,l,x,y,z,vx,vy,vz)->new EnvironmentParticle(l,x,y,z,vx,vy,vz,s,Kind.FROST));
        event.registerSpriteSet(ModParticles.AMBIENT_EMBER.get(), s -> (t,l,x,y,z,vx,vy,vz)->new EnvironmentParticle(l,x,y,z,vx,vy,vz,s,Kind.EMBER));
        event.registerSpriteSet(ModParticles.AMBIENT_SPIRIT.get(), s -> (t,l,x,y,z,vx,vy,vz)->new EnvironmentParticle(l,x,y,z,vx,vy,vz,s,Kind.SPIRIT));
    }
}
