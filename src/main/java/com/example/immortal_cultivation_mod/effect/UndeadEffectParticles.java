/*
 * Sends server-side particle effects for two undead visuals: corpsePoison sprays dark and green
 * dust forward from in front of the eyes, plus five leaks rising up the body, and corpseBurn rings
 * the body with flame, dust and smoke patches shaped by the drought flag. Single particles go
 * through directed, so each one moves with an exact velocity. The four dust presets are the only
 * shared state.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class UndeadEffectParticles {

    /**
     * Each preset is an RGB color with channels from 0 to 1 plus a scale, built once and reused by
     * every call.
     */
    private static final DustParticleOptions CORPSE_GREEN =
            new DustParticleOptions(new Vector3f(0.15f, 0.38f, 0.12f), 0.75f);
    private static final DustParticleOptions CORPSE_BLACK =
            new DustParticleOptions(new Vector3f(0.018f, 0.026f, 0.021f), 0.78f);
    private static final DustParticleOptions COLD_CYAN =
            new DustParticleOptions(new Vector3f(0.18f, 0.72f, 0.67f), 0.62f);
    private static final DustParticleOptions DROUGHT_RED =
            new DustParticleOptions(new Vector3f(0.62f, 0.10f, 0.035f), 0.9f);

    private UndeadEffectParticles() {
    }

    static void corpsePoison(ServerLevel level, LivingEntity entity) {
        Vec3 forward = entity.getLookAngle().normalize();
        // The spray starts 0.18 blocks ahead of the eyes along the look vector and 0.1 below them,
        // so it leaves the face rather than the middle of the head.
        Vec3 mouth = entity.getEyePosition().add(forward.scale(0.18)).add(0, -0.1, 0);
        directed(level, CORPSE_BLACK, mouth, forward.scale(0.018).add(0, -0.008, 0));
        directed(level, CORPSE_GREEN, mouth.add(0, -0.03, 0),
                forward.scale(0.012).add(0, 0.006, 0));

        int leaks = 5;
        for (int i = 0; i < leaks; i++) {
            // Sides alternate while the offsets cycle: i=0 sits at -0.18 width and 0.25 height,
            // i=1 at +0.27 and 0.38, and i=4 at -0.27 and 0.77.
            double side = (i % 2 == 0 ? -1 : 1) * entity.getBbWidth() * (0.18 + 0.09 * (i % 3));
            Vec3 wound = entity.position().add(
                    side,
                    entity.getBbHeight() * (0.25 + 0.13 * i),
                    (level.random.nextDouble() - 0.5) * entity.getBbWidth() * 0.45);
            directed(level, i % 2 == 0 ? CORPSE_GREEN : ModParticles.BLACK_FLAME_ASH.get(), wound,
                    new Vec3((level.random.nextDouble() - 0.5) * 0.012,
                            0.012 + level.random.nextDouble() * 0.016,
                            (level.random.nextDouble() - 0.5) * 0.012));
        }
    }

    static void corpseBurn(ServerLevel level, LivingEntity entity, boolean drought) {
        int patches = drought ? 8 : 4;
        for (int i = 0; i < patches; i++) {
            // Patches are spaced evenly round the body, and the id term turns each entity's ring
            // by its own fixed angle.
            double angle = Math.PI * 2 * i / patches + entity.getId() * 0.41;
            double radius = entity.getBbWidth() * (0.18 + 0.18 * (i % 2));
            Vec3 patch = entity.position().add(
                    Math.cos(angle) * radius,
                    entity.getBbHeight() * (drought ? 0.08 + 0.055 * (i % 3) : 0.24 + 0.14 * (i % 4)),
                    Math.sin(angle) * radius);
            // With drought, core flame appears at i=0, 3 and 6 and red dust elsewhere; otherwise
            // core flame alternates with cyan dust.
            ParticleOptions particle = drought
                    ? (i % 3 == 0 ? ModParticles.BLACK_FLAME_CORE.get() : DROUGHT_RED)
                    : (i % 2 == 0 ? ModParticles.BLACK_FLAME_CORE.get() : COLD_CYAN);
            directed(level, particle, patch, new Vec3(0, drought ? 0.018 : 0.006, 0));
            if (drought && i % 2 == 0) {
                directed(level, ParticleTypes.WHITE_SMOKE, patch, new Vec3(0, 0.045, 0));
            }
        }
        if (!drought) {
            level.sendParticles(CORPSE_BLACK, entity.getX(), entity.getY() + entity.getBbHeight() * 0.52,
                    entity.getZ(), 4, entity.getBbWidth() * 0.24, entity.getBbHeight() * 0.22,
                    entity.getBbWidth() * 0.24, 0);
        }
    }

    /**
     * A count of 0 makes sendParticles treat the offsets as one particle's velocity times the
     * speed of 1, not as a random spread.
     */
    private static void directed(ServerLevel level, ParticleOptions particle, Vec3 position, Vec3 velocity) {
        level.sendParticles(particle, position.x, position.y, position.z, 0,
                velocity.x, velocity.y, velocity.z, 1);
    }
}
