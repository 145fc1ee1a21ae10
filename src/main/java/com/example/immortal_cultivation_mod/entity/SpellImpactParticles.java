/*
 * Static helpers that send particle bursts from a ServerLevel, so every nearby client sees the
 * same spell impact. Most of them layer a mod particle over a vanilla one around the impact point.
 * lightning, wind and fireExplosion add a horizontal ring from shockRing just above the point.
 * fireExplosion scales its counts, spread and ring with the blast radius, and waterSlash fans
 * droplets out sideways across its motion.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Server-sent particle bursts shared by spell impacts. */
public final class SpellImpactParticles {
    /**
     * Private, because the class only holds static helpers.
     */
    private SpellImpactParticles() {
    }

    /** A flat ring of {@code count} particles at {@code radius} around the centre, flying outward at {@code speed}. */
    public static void shockRing(ServerLevel level, Vec3 center, ParticleOptions particle, double radius, int count,
                                 double speed) {
        for (int i = 0; i < count; i++) {
            // Angles step evenly by 2π/count, so count 4 gives 0°, 90°, 180° and 270°. A count of
            // zero or less skips the loop and sends nothing.
            double angle = Math.PI * 2.0 * i / count;
            double x = Math.cos(angle);
            double z = Math.sin(angle);
            // Count 0 makes the offsets a direction and the last argument its speed.
            level.sendParticles(particle, center.x + x * radius, center.y, center.z + z * radius, 0, x, 0.0, z, speed);
        }
    }

    public static void lightning(ServerLevel level, Vec3 at) {
        // The burst centre is raised 0.4 above the impact point.
        level.sendParticles(ModParticles.METHOD_QI_THUNDER.get(), at.x, at.y + 0.4, at.z, 18, 0.35, 0.45, 0.35, 0.16);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.4, at.z, 14, 0.3, 0.4, 0.3, 0.12);
        // The ring is lifted 0.08 so it starts just above the impact point.
        shockRing(level, at.add(0.0, 0.08, 0.0), ModParticles.METHOD_QI_THUNDER.get(), 0.35, 20, 0.18);
    }

    public static void fireExplosion(ServerLevel level, Vec3 center, double radius) {
        // The count starts at 18 and grows by 10 per block of radius, capped at 96: radius 3 gives
        // 48, and radius 8 gives 98, which is cut to 96.
        int count = (int) Math.min(96, 18 + radius * 10);
        // Spread is 40% of the radius but never below 0.3, so radius 3 gives 1.2 and radius 0.5
        // gives 0.3.
        double spread = Math.max(0.3, radius * 0.4);
        // One explosion sprite per two blocks of radius, at least one: radius 3 gives 1 and radius
        // 6 gives 3.
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, Math.max(1, (int) (radius / 2)),
                spread * 0.5, spread * 0.3, spread * 0.5, 0.0);
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z, count, spread, spread * 0.6, spread, 0.08);
        // Integer halves and thirds of the flame count: radius 3 gives 24 mod fire particles and
        // 16 large smoke.
        level.sendParticles(ModParticles.METHOD_QI_FIRE.get(), center.x, center.y, center.z, count / 2, spread,
                spread * 0.5, spread, 0.1);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y + 0.3, center.z, count / 3, spread,
                spread * 0.5, spread, 0.03);
        // The ring radius is a quarter of the blast radius, at least 0.4. It has at least 24
        // points and a speed of 0.12 plus 0.04 per block, so radius 3 gives radius 0.75, 24 points
        // and speed 0.24.
        shockRing(level, center.add(0.0, 0.08, 0.0), ModParticles.METHOD_QI_FIRE.get(), Math.max(0.4, radius * 0.25),
                Math.max(24, count / 2), 0.12 + radius * 0.04);
    }

    public static void wind(ServerLevel level, Vec3 at) {
        level.sendParticles(ModParticles.METHOD_QI_WIND.get(), at.x, at.y + 0.5, at.z, 16, 0.4, 0.35, 0.4, 0.12);
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.4, at.z, 6, 0.3, 0.2, 0.3, 0.04);
        shockRing(level, at.add(0.0, 0.08, 0.0), ModParticles.METHOD_QI_WIND.get(), 0.4, 20, 0.2);
    }

    public static void earth(ServerLevel level, Vec3 at) {
        level.sendParticles(ModParticles.METHOD_QI_EARTH.get(), at.x, at.y + 0.3, at.z, 24, 0.6, 0.3, 0.6, 0.1);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 0.2, at.z, 4, 0.5, 0.1, 0.5, 0.01);
    }

    public static void wood(ServerLevel level, Vec3 at) {
        level.sendParticles(ModParticles.METHOD_QI_WOOD.get(), at.x, at.y + 0.4, at.z, 22, 0.6, 0.4, 0.6, 0.06);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y + 0.4, at.z, 10, 0.6, 0.4, 0.6, 0.02);
    }

    public static void water(ServerLevel level, Vec3 at) {
        level.sendParticles(ModParticles.METHOD_QI_WATER.get(), at.x, at.y + 0.3, at.z, 22, 0.6, 0.3, 0.6, 0.08);
        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.3, at.z, 30, 0.6, 0.2, 0.6, 0.1);
    }

    /** Droplets spraying along the slash direction. */
    public static void waterSlash(ServerLevel level, Vec3 at, Vec3 motion) {
        // A motion too short to give a direction falls back to +Z, so the spray always has a
        // heading.
        Vec3 direction = motion.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : motion.normalize();
        for (int i = -4; i <= 4; i++) {
            // The side vector is the direction turned 90° in the horizontal plane. i from -4 to 4
            // gives nine emitters 0.12 apart, spanning 0.96 blocks across the slash.
            Vec3 side = new Vec3(-direction.z, 0.0, direction.x).scale(i * 0.12);
            // As in shockRing, count 0 makes the offsets a velocity: each droplet moves along the
            // slash, tilted up by 0.1, at speed 0.18.
            level.sendParticles(ModParticles.METHOD_QI_WATER.get(), at.x + side.x, at.y + side.y, at.z + side.z, 0,
                    direction.x, direction.y + 0.1, direction.z, 0.18);
        }
        level.sendParticles(ParticleTypes.SPLASH, at.x, at.y, at.z, 24, 0.3, 0.2, 0.3, 0.1);
    }

    public static void flare(ServerLevel level, Vec3 at) {
        // A single flash with no spread marks the centre before the flames and lava drops.
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 20, 0.25, 0.25, 0.25, 0.06);
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z, 4, 0.2, 0.2, 0.2, 0.0);
    }
}
