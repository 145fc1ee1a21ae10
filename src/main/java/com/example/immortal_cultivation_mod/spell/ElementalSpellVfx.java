/*
 * Emits server-side particle effects for elemental spells, chosen by spell id. cast picks an
 * impact point and hands it to castAtImpact, which builds a look/right/up frame from the caster's
 * view and dispatches to one routine per spell. Hand-cast routines draw near the caster's palm in
 * that frame, while area routines draw rings and spirals around the impact point. Shapes are built
 * from the shared helpers line, orientedRing and directed, alongside direct sendParticles bursts.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ElementalSpellVfx {
    private ElementalSpellVfx() {
    }

    public static void cast(ServerLevel level, LivingEntity caster, LivingEntity target, String spellId) {
        Vec3 look = caster.getLookAngle().normalize();
        // Without a target, the aim is 8 blocks ahead of the eyes. With a target, it sits 45% up
        // the target's bounding box but no more than 1.2 blocks above its feet: a 1.8-tall mob
        // gives min(0.81, 1.2) = 0.81, and a 4-tall one gives 1.2.
        Vec3 aim = target == null
                ? caster.getEyePosition().add(look.scale(8.0))
                : target.position().add(0.0, Math.min(target.getBbHeight() * 0.45, 1.2), 0.0);
        castAtImpact(level, caster, aim, spellId);
    }

    public static void castAtImpact(ServerLevel level, LivingEntity caster, Vec3 aim, String spellId) {
        Vec3 look = caster.getLookAngle().normalize();
        // right is look crossed with world up; when looking straight up or down this is near zero,
        // so +X is used instead to avoid normalizing a zero vector.
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 0.000001) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }
        // up is perpendicular to both right and look, so circles drawn with right and up face the
        // view direction.
        Vec3 up = right.cross(look).normalize();
        // The palm point is about half a block in front of the eyes and shifted slightly toward
        // the negative right axis, where hand-cast effects are drawn.
        Vec3 palm = caster.getEyePosition().add(look.scale(0.52)).add(right.scale(-0.16));

        // Ids pass through ModSpells.normalizeId before matching; an id that matches no case
        // reaches the empty default and emits nothing.
        switch (ModSpells.normalizeId(spellId)) {
            case "jinfeng_zhi" -> metalNeedleCast(level, caster, palm, look, right, up);
            case "wanren_chuanxin" -> bladeFormationCast(level, caster, look, right, up);
            case "jingji_tusheng" -> inwardGroundMotes(level, aim, ModParticles.METHOD_QI_WOOD.get(), 1.4, 12);
            case "wanteng_jiaosha" -> inwardGroundMotes(level, aim, ModParticles.METHOD_QI_WOOD.get(), 4.5, 18);
            case "yanbao_dan" -> fireballCast(level, palm, look, right, up);
            case "chiyan_longjuan" -> groundSpiral(level, aim, ModParticles.METHOD_QI_FIRE.get(), 2.0, 18);
            case "diyan_qiang" -> inwardGroundMotes(level, aim, ModParticles.METHOD_QI_EARTH.get(), 1.2, 12);
            case "shanbeng_yin" -> groundSpiral(level, aim, ModParticles.METHOD_QI_EARTH.get(), 5.8, 24);
            case "shuiren_lianzhan" -> waterBladeCast(level, caster, look, right, up);
            case "canglang_chong" -> waveCast(level, caster, look, right);
            case "leishan" -> lightningGather(level, caster);
            case "wulei_hongding" -> groundSpiral(level, aim, ModParticles.METHOD_QI_THUNDER.get(), 1.8, 18);
            // The ice mist is centred six blocks above the aim and drifts downward, while
            // hanyu_fengdi spirals around the caster's feet rather than the aim.
            case "bingzhui_yu" -> coldMist(level, aim.add(0.0, 6.0, 0.0), 2.8, 20);
            case "hanyu_fengdi" -> groundSpiral(level, caster.position(), ModParticles.METHOD_QI_ICE.get(), 6.8, 28);
            case "yaoguang_shan" -> lightOrbCast(level, caster, look, right, up);
            case "tianguang_guansha" -> groundSpiral(level, aim, ModParticles.METHOD_QI_LIGHT.get(), 1.9, 20);
            case "yingxi" -> shadowGather(level, caster);
            case "tianfeng_zhui" -> windCompression(level, aim);
            default -> {
            }
        }
    }

    /**
     * Draws a metal-qi line through the palm along look, then nine motes on a 0.24 ring in the
     * right/up plane, each moving toward the palm at 0.10. It finishes with an END_ROD streak 0.42
     * ahead of the palm and a few sparks on it.
     */
    private static void metalNeedleCast(ServerLevel level, LivingEntity caster, Vec3 palm, Vec3 look, Vec3 right, Vec3 up) {
        Vec3 start = palm.subtract(look.scale(0.42));
        Vec3 fingertip = palm.add(look.scale(0.25));
        line(level, start, fingertip, ModParticles.METHOD_QI_METAL.get(), 0.09);
        for (int i = 0; i < 9; i++) {
            double angle = Math.PI * 2.0 * i / 9.0;
            Vec3 motePosition = palm.add(right.scale(Math.cos(angle) * 0.24)).add(up.scale(Math.sin(angle) * 0.24));
            Vec3 velocity = palm.subtract(motePosition).normalize().scale(0.10);
            directed(level, ModParticles.METHOD_QI_METAL.get(), motePosition, velocity);
        }
        line(level, palm, palm.add(look.scale(0.42)), ParticleTypes.END_ROD, 0.08);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, palm.x, palm.y, palm.z, 4,
                0.06, 0.06, 0.06, 0.01);
    }

    /**
     * Places six vertices on a 1.35-block hexagon facing the view. Each vertex gets three
     * particles from random offsets of up to ±0.25 per axis, each drifting back toward it at 18%
     * of its offset. The second loop joins consecutive vertices, and (i + 1) % length closes the
     * last edge back to vertex 0.
     */
    private static void bladeFormationCast(ServerLevel level, LivingEntity caster, Vec3 look, Vec3 right, Vec3 up) {
        Vec3 origin = caster.getEyePosition().add(look.scale(0.25));
        Vec3[] formation = new Vec3[6];
        for (int i = 0; i < formation.length; i++) {
            double angle = Math.PI * 2.0 * i / formation.length;
            formation[i] = origin.add(right.scale(Math.cos(angle) * 1.35)).add(up.scale(Math.sin(angle) * 1.35));
            for (int j = 0; j < 3; j++) {
                Vec3 jitter = right.scale((level.random.nextDouble() - 0.5) * 0.50)
                        .add(up.scale((level.random.nextDouble() - 0.5) * 0.50));
                Vec3 start = formation[i].add(jitter);
                directed(level, ModParticles.METHOD_QI_METAL.get(), start, formation[i].subtract(start).scale(0.18));
            }
        }
        for (int i = 0; i < formation.length; i++) {
            line(level, formation[i], formation[(i + 1) % formation.length], ModParticles.METHOD_QI_METAL.get(), 0.28);
        }
    }

    private static void fireballCast(ServerLevel level, Vec3 palm, Vec3 look, Vec3 right, Vec3 up) {
        Vec3 center = palm.add(look.scale(0.12));
        for (int i = 0; i < 18; i++) {
            double angle = Math.PI * 2.0 * i / 18.0;
            // The radius cycles 0.42, 0.36, 0.30 with i % 3, and each particle at 0.42 is a
            // vanilla flame. Velocity pulls inward at 16% of the offset plus a small tangential
            // push, so the ring swirls in.
            double radius = 0.42 - (i % 3) * 0.06;
            Vec3 position = center.add(right.scale(Math.cos(angle) * radius)).add(up.scale(Math.sin(angle) * radius));
            Vec3 tangent = right.scale(-Math.sin(angle)).add(up.scale(Math.cos(angle)));
            Vec3 velocity = center.subtract(position).scale(0.16).add(tangent.scale(0.035));
            directed(level, i % 3 == 0 ? ParticleTypes.FLAME : ModParticles.METHOD_QI_FIRE.get(), position, velocity);
        }
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    private static void waterBladeCast(ServerLevel level, LivingEntity caster, Vec3 look, Vec3 right, Vec3 up) {
        Vec3 center = caster.getEyePosition().add(look.scale(0.38));
        // Three rings sit side by side at -0.48, 0 and +0.48 along right, each lying in the
        // right/up plane.
        for (int row = -1; row <= 1; row++) {
            Vec3 rowCenter = center.add(right.scale(row * 0.48));
            orientedRing(level, rowCenter, right, up, ModParticles.METHOD_QI_WATER.get(), 0.26, 10);
            level.sendParticles(ParticleTypes.FALLING_WATER, rowCenter.x, rowCenter.y, rowCenter.z, 3,
                    0.12, 0.12, 0.12, 0.015);
        }
    }

    private static void waveCast(ServerLevel level, LivingEntity caster, Vec3 look, Vec3 right) {
        Vec3 base = caster.position().add(look.scale(0.90));
        for (int i = -4; i <= 4; i++) {
            Vec3 point = base.add(right.scale(i * 0.34));
            // Upward speed grows from 0.12 at the centre to 0.16 at i = ±4, lifting the wave's
            // edges higher. Splashes appear only at even i (-4, -2, 0, 2, 4); the low-bit test
            // also holds for negative i.
            Vec3 velocity = look.scale(0.10).add(0.0, 0.12 + Math.abs(i) * 0.010, 0.0);
            directed(level, ModParticles.METHOD_QI_WATER.get(), point, velocity);
            if ((i & 1) == 0) {
                directed(level, ParticleTypes.SPLASH, point, look.scale(0.08).add(0.0, 0.09, 0.0));
            }
        }
    }

    private static void lightningGather(ServerLevel level, LivingEntity caster) {
        Vec3 center = caster.position().add(0.0, caster.getBbHeight() * 0.52, 0.0);
        for (int i = 0; i < 18; i++) {
            // Start points are random within a box around mid-body, 1.4 blocks wide and 1.2 times
            // the entity's height tall. Each converges on the centre at 0.15, and every third one
            // is an electric spark.
            Vec3 start = center.add((level.random.nextDouble() - 0.5) * 1.4,
                    (level.random.nextDouble() - 0.5) * caster.getBbHeight() * 1.2,
                    (level.random.nextDouble() - 0.5) * 1.4);
            Vec3 velocity = center.subtract(start).normalize().scale(0.15);
            directed(level, i % 3 == 0 ? ParticleTypes.ELECTRIC_SPARK : ModParticles.METHOD_QI_THUNDER.get(), start, velocity);
        }
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    private static void lightOrbCast(ServerLevel level, LivingEntity caster, Vec3 look, Vec3 right, Vec3 up) {
        Vec3 center = caster.getEyePosition().add(look.scale(0.55));
        orientedRing(level, center, right, up, ModParticles.METHOD_QI_LIGHT.get(), 0.30, 16);
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * 2.0 * i / 8.0;
            Vec3 direction = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
            line(level, center.add(direction.scale(0.12)), center.add(direction.scale(0.58)), ParticleTypes.END_ROD, 0.12);
        }
    }

    private static void shadowGather(ServerLevel level, LivingEntity caster) {
        Vec3 feet = caster.position().add(0.0, 0.08, 0.0);
        for (int i = 0; i < 18; i++) {
            double angle = Math.PI * 2.0 * i / 18.0;
            // The radius steps through 0.35–0.65 in a four-step cycle while height rises by 1/18
            // of the body per particle, forming a rising spiral. Each mote drifts toward a point
            // 45% up the body at 6% of its offset.
            double radius = 0.35 + (i % 4) * 0.10;
            Vec3 position = feet.add(Math.cos(angle) * radius, i * caster.getBbHeight() / 18.0,
                    Math.sin(angle) * radius);
            directed(level, ModParticles.METHOD_QI_DARK.get(), position,
                    feet.add(0.0, caster.getBbHeight() * 0.45, 0.0).subtract(position).scale(0.06));
        }
        level.sendParticles(ParticleTypes.LARGE_SMOKE, feet.x, feet.y + 0.25, feet.z, 8,
                0.35, 0.10, 0.35, 0.015);
    }

    private static void windCompression(ServerLevel level, Vec3 center) {
        // Three shrinking rings are stacked 4, 5.25 and 6.5 blocks above the centre, with radii
        // 2.7, 2.15 and 1.6; the negative radial speed moves each particle inward.
        for (int ring = 0; ring < 3; ring++) {
            Vec3 ringCenter = center.add(0.0, 4.0 + ring * 1.25, 0.0);
            double radius = 2.7 - ring * 0.55;
            groundRing(level, ringCenter, ModParticles.METHOD_QI_WIND.get(), radius, 16, -0.18);
        }
        level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 5.0, center.z, 8,
                1.8, 1.2, 1.8, 0.025);
    }

    private static void inwardGroundMotes(ServerLevel level, Vec3 center, ParticleOptions particle, double radius, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            Vec3 position = center.add(Math.cos(angle) * radius, 0.18, Math.sin(angle) * radius);
            // Velocity aims slightly below the centre, so motes converge inward and downward at a
            // fixed 0.07 whatever the radius.
            Vec3 velocity = center.add(0.0, -0.12, 0.0).subtract(position).normalize().scale(0.07);
            directed(level, particle, position, velocity);
        }
    }

    private static void groundSpiral(ServerLevel level, Vec3 center, ParticleOptions particle, double radius, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            Vec3 position = center.add(Math.cos(angle) * radius, 0.12, Math.sin(angle) * radius);
            // (-sin, cos) is the tangent to the circle at each angle, so particles travel around
            // the centre instead of in or out, with a slight 0.02 lift before scaling.
            Vec3 velocity = new Vec3(-Math.sin(angle), 0.02, Math.cos(angle)).scale(0.08);
            directed(level, particle, position, velocity);
        }
    }

    private static void groundRing(ServerLevel level, Vec3 center, ParticleOptions particle, double radius, int count, double radialSpeed) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            Vec3 direction = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            directed(level, particle, center.add(direction.scale(radius)), direction.scale(radialSpeed));
        }
    }

    private static void coldMist(ServerLevel level, Vec3 center, double radius, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            // Taking the square root of a uniform random spreads points evenly over the disc's
            // area instead of crowding the middle; angles stay evenly spaced and only distance and
            // height vary.
            double r = radius * Math.sqrt(level.random.nextDouble());
            Vec3 position = center.add(Math.cos(angle) * r, (level.random.nextDouble() - 0.5) * 0.8, Math.sin(angle) * r);
            directed(level, i % 3 == 0 ? ParticleTypes.SNOWFLAKE : ModParticles.METHOD_QI_ICE.get(),
                    position, new Vec3(0.0, -0.035, 0.0));
        }
    }

    private static void orientedRing(ServerLevel level, Vec3 center, Vec3 axisA, Vec3 axisB, ParticleOptions particle, double radius, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            Vec3 position = center.add(axisA.scale(Math.cos(angle) * radius)).add(axisB.scale(Math.sin(angle) * radius));
            // A count of 1 with near-zero spread puts each particle almost exactly at its computed
            // point, unlike directed, which uses count 0 to send a velocity.
            level.sendParticles(particle, position.x, position.y, position.z, 1, 0.005, 0.005, 0.005, 0.0);
        }
    }

    public static void line(ServerLevel level, Vec3 start, Vec3 end, ParticleOptions particle, double spacing) {
        Vec3 offset = end.subtract(start);
        double length = offset.length();
        // A zero-length segment returns early, since it has no direction to normalize.
        if (length < 0.00001) {
            return;
        }
        Vec3 direction = offset.normalize();
        // Points are placed from start at each spacing step, and the end is drawn only if a step
        // lands on it. For example, the 0.67-long needle line at spacing 0.09 gives 8 points, from
        // 0 to 0.63. Spacing must be positive for the loop to advance.
        for (double distance = 0.0; distance <= length; distance += spacing) {
            Vec3 position = start.add(direction.scale(distance));
            level.sendParticles(particle, position.x, position.y, position.z, 1, 0.005, 0.005, 0.005, 0.0);
        }
    }

    // A count of 0 makes the client treat the offsets as the particle's velocity
    public static void directed(ServerLevel level, ParticleOptions particle, Vec3 position, Vec3 velocity) {
        // The final 1.0 is the multiplier the client applies to those offsets, so the velocity is
        // used as given.
        level.sendParticles(particle, position.x, position.y, position.z, 0, velocity.x, velocity.y, velocity.z, 1.0);
    }
}
