/*
 * Casts a starfall in two stages. cast launches a SpellTriggerProjectileEntity carrying the spell
 * id and the charge scale, and activateTriggeredSpell, given an impact point, hands off to castAt.
 * castAt clamps the charge, plays particles around the caster and at the impact, then spawns 5 to
 * 10 StarfallProjectileEntity. The stars are spread on a golden-angle spiral up to IMPACT_SPREAD
 * blocks from the impact, and each one dives from high above onto its own ground point.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.entity.StarfallProjectileEntity;

import java.util.function.Consumer;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class SuiguiXingyun {
    /**
     * Distance in blocks from the impact center to the outermost star.
     */
    private static final double IMPACT_SPREAD = 18.0D;
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.72F, 0.12F), 1.35F);
    private static final DustParticleOptions WHITE_DUST = new DustParticleOptions(new Vector3f(0.92F, 0.96F, 1.0F), 0.9F);

    private SuiguiXingyun() {
    }

    /**
     * No locked target, so the projectile follows the caster's gaze, and no extra configuration is
     * applied.
     */
    public static boolean cast(ServerPlayer caster, float chargeScale) {
        return cast(caster, null, chargeScale, entity -> {});
    }

    /** Fires a charge-scaled trigger projectile; its impact activates the starfall. */
    public static boolean cast(ServerPlayer caster, float chargeScale, Consumer<Entity> projectileConfigurator) {
        return cast(caster, null, chargeScale, projectileConfigurator);
    }

    public static boolean cast(LivingEntity caster, LivingEntity lockedTarget, float chargeScale, Consumer<Entity> projectileConfigurator) {
        if (!(caster.level() instanceof ServerLevel level)) return false;
        // The projectile starts 0.65 blocks ahead of the eyes along the look direction.
        Vec3 origin = caster.getEyePosition().add(caster.getLookAngle().scale(0.65D));
        // With a locked target the aim runs from the origin to the target's bounding-box center.
        // The vector does not need normalizing because shoot normalizes it before applying speed
        // 2.2 with zero inaccuracy.
        Vec3 direction = lockedTarget == null
                ? caster.getLookAngle()
                : lockedTarget.getBoundingBox().getCenter().subtract(origin);
        SpellTriggerProjectileEntity projectile =
                new SpellTriggerProjectileEntity(level, caster, "suigui_xingyun", chargeScale);
        projectile.setPos(origin.x, origin.y, origin.z);
        projectile.shoot(direction.x, direction.y, direction.z, 2.2F, 0.0F);
        // The configurator runs after position and velocity are set and before the entity joins
        // the level. The return value is whether the level accepted it.
        projectileConfigurator.accept(projectile);
        return level.addFreshEntity(projectile);
    }

    public static boolean activateTriggeredSpell(ServerLevel level, LivingEntity caster, Vec3 impactPoint, float chargeScale) {
        // The level parameter is not passed on; castAt takes the level from the caster.
        return castAt(caster, impactPoint, chargeScale);
    }

    public static boolean castAt(LivingEntity caster, Vec3 centerPoint, float chargeScale) {
        if (!(caster.level() instanceof ServerLevel level)) return false;
        float scale = Mth.clamp(chargeScale, 1.0F, 2.0F);
        // Charge 1 or below gives 5 stars, 1.5 gives 5 + round(2.5) = 8, and 2 or above gives 10.
        int stars = 5 + Math.round((scale - 1.0F) * 5.0F);
        Vec3 impact = new Vec3(centerPoint.x, centerPoint.y + 0.2D, centerPoint.z);
        spawnCompressionVfx(level, caster);
        spawnTargetVfx(level, impact, scale);
        // This is the golden angle, about 2.39996 rad (137.5°), which keeps successive stars from
        // lining up.
        double golden = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (int index = 0; index < stars; index++) {
            // Star 0 lands at the center. Star i lands at 18·sqrt(i/(stars−1)), so the last star
            // sits exactly at 18 blocks and the stars cover the disc evenly: with 5 stars, star 1
            // is at 9 blocks.
            double radius = index == 0 ? 0.0D : IMPACT_SPREAD * Math.sqrt(index / (double) Math.max(1, stars - 1));
            // Adding the caster's yaw turns the whole pattern with the direction the caster faces.
            double baseAngle = index * golden + caster.getYRot() * Mth.DEG_TO_RAD;
            double x = impact.x + Math.cos(baseAngle) * radius;
            double z = impact.z + Math.sin(baseAngle) * radius;
            // The start height is at least 42 above the impact and 34 above the caster, raised by
            // 0, 2.5 or 5 blocks by index % 3, and never more than 3 below the build limit.
            double top = Math.min(level.getMaxBuildHeight() - 3.0D, Math.max(impact.y + 42.0D, caster.getY() + 34.0D) + (index % 3) * 2.5D);
            double entryAngle = baseAngle + Math.PI;
            // Starting at angle + π puts the spawn 14 blocks from the landing point on the side
            // toward the impact center, so every star falls outward and downward.
            Vec3 spawn = new Vec3(x + Math.cos(entryAngle) * 14.0D, top, z + Math.sin(entryAngle) * 14.0D);
            Vec3 target = new Vec3(x, impact.y, z);
            // Each star moves a constant 2.25 blocks per tick along the line from spawn to landing
            // point.
            Vec3 velocity = target.subtract(spawn).normalize().scale(2.25D);
            StarfallProjectileEntity star = new StarfallProjectileEntity(level, caster);
            star.setPos(spawn.x, spawn.y, spawn.z);
            star.setDeltaMovement(velocity);
            level.addFreshEntity(star);
        }
        return true;
    }

    /**
     * Three rings of 24 points, with radii 1.25, 1.80 and 2.35 at −0.42, 0 and +0.42 blocks around
     * 58% of the caster's height, each ring turned a further 0.38 rad. The middle ring is gold,
     * the outer two white, and every third point adds an END_ROD.
     */
    private static void spawnCompressionVfx(ServerLevel level, LivingEntity caster) {
        Vec3 center = caster.position().add(0.0D, caster.getBbHeight() * 0.58D, 0.0D);
        for (int ring = 0; ring < 3; ring++) {
            double radius = 1.25D + ring * 0.55D;
            double y = center.y + (ring - 1) * 0.42D;
            for (int index = 0; index < 24; index++) {
                double angle = Math.PI * 2.0D * index / 24.0D + ring * 0.38D;
                double x = center.x + Math.cos(angle) * radius;
                double z = center.z + Math.sin(angle) * radius;
                Vec3 inward = center.subtract(x, y, z).normalize().scale(0.16D);
                level.sendParticles(ring == 1 ? GOLD_DUST : WHITE_DUST, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                if (index % 3 == 0) level.sendParticles(ParticleTypes.END_ROD, x, y, z, 1, inward.x, inward.y, inward.z, 0.15D);
            }
        }
        level.sendParticles(ParticleTypes.GLOW, center.x, center.y, center.z, 55, 0.90D, 1.0D, 0.90D, 0.12D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, 42, 0.75D, 0.95D, 0.75D, 0.18D);
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 2, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    private static void spawnTargetVfx(ServerLevel level, Vec3 impact, float scale) {
        // Particle counts grow with the clamped scale: 70 gold and 38 END_ROD at scale 1, twice
        // that at scale 2, spread over about 7.5 and 6 blocks.
        level.sendParticles(GOLD_DUST, impact.x, impact.y + 0.2D, impact.z, Math.round(70.0F * scale), 7.5D, 0.25D, 7.5D, 0.0D);
        level.sendParticles(ParticleTypes.END_ROD, impact.x, impact.y + 0.35D, impact.z, Math.round(38.0F * scale), 6.0D, 0.40D, 6.0D, 0.06D);
    }
}
