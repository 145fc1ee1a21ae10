/*
 * Draws server-side particle effects for a set of named abilities: cast windups, releases, hits,
 * lingering domains and body transformations, all sent through ServerLevel.sendParticles so
 * clients see them. During a windup, castTelegraph turns the remaining ticks into a 0..1 progress
 * and hands it to a per-ability charge method; the other package-visible methods each draw one
 * finished effect at one moment. Every effect is built from shared geometry helpers: a Basis frame
 * (forward/right/up) orients shapes to an entity, surfacePoint snaps points onto the block
 * surface, and lines, rings, spheres and curved streams place individual particles. The class
 * keeps no state between calls; the only shared data are immutable dust colors, and randomness
 * comes from the level's or entity's random source, so repeated calls give slightly different
 * shapes.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.entity.CultivatorCorpseEntity;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Only static members; the private constructor below blocks instances, and every method needs a
 * ServerLevel because particles are sent from the server.
 */
final class UndeadAbilityVfx {
    /**
     * World up axis, used as the reference vector in cross products when building perpendicular
     * frames in basis and curvedDoubleStream.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Shared dust palette: each Vector3f is an RGB color with components in 0..1 and the float is
     * the dust particle's size; being immutable constants, they are reused by every call.
     */
    private static final DustParticleOptions CORPSE_GREEN = new DustParticleOptions(
            new Vector3f(0.10f, 0.42f, 0.13f), 0.82f);
    private static final DustParticleOptions DIRTY_GREEN = new DustParticleOptions(
            new Vector3f(0.20f, 0.31f, 0.09f), 0.72f);
    private static final DustParticleOptions CORPSE_BLACK = new DustParticleOptions(
            new Vector3f(0.018f, 0.024f, 0.021f), 1.05f);
    private static final DustParticleOptions CORPSE_GRAY = new DustParticleOptions(
            new Vector3f(0.20f, 0.22f, 0.20f), 0.76f);
    private static final DustParticleOptions BONE_WHITE = new DustParticleOptions(
            new Vector3f(0.86f, 0.82f, 0.67f), 0.92f);
    private static final DustParticleOptions BONE_GOLD = new DustParticleOptions(
            new Vector3f(0.94f, 0.82f, 0.48f), 0.88f);
    private static final DustParticleOptions PALE_RED = new DustParticleOptions(
            new Vector3f(0.62f, 0.17f, 0.13f), 0.70f);
    private static final DustParticleOptions COLD_CYAN = new DustParticleOptions(
            new Vector3f(0.20f, 0.76f, 0.69f), 0.66f);
    private static final DustParticleOptions DRY_DUST = new DustParticleOptions(
            new Vector3f(0.55f, 0.28f, 0.10f), 0.82f);
    private static final DustParticleOptions DROUGHT_RED = new DustParticleOptions(
            new Vector3f(0.78f, 0.09f, 0.025f), 1.05f);

    private UndeadAbilityVfx() {
    }

    /**
     * Each call draws one frame of the windup for the named ability; target may be null, which
     * pounceCharge replaces with a point ahead and lifeDrainCharge and bonePrisonWarning handle by
     * drawing nothing.
     */
    static void castTelegraph(ServerLevel level, LivingEntity caster, LivingEntity target,
                              String ability, long remainingTicks) {
        // Progress is the used fraction of the windup: for "shihou" (16 ticks) with 4 ticks left
        // it is 1 - 4/16 = 0.75; more remaining ticks than the duration would go negative and is
        // clamped to 0, and zero or negative remaining ticks clamp to 1.
        double progress = Mth.clamp(1.0 - (double) remainingTicks / castDuration(ability), 0.0, 1.0);
        switch (ability) {
            case "shiqi_tuxi" -> breathCharge(level, caster, progress);
            case "shihou" -> roarCharge(level, caster, progress);
            case "shiying_pusha" -> pounceCharge(level, caster, target, progress);
            // Both names share the non-drought terrain charge; the drought variant is reached
            // through droughtCharge below.
            case "fudi_shiyu", "dimai_shihua" -> terrainCharge(level, caster, progress, false);
            case "tunshi_huisheng", "wanshi_guiqi" -> corpseDrainCharge(level, caster, progress, false);
            case "wangu_guiyi" -> corpseDrainCharge(level, caster, progress, true);
            case "shigu_baosheng" -> boneGrowthCharge(level, caster, progress);
            case "zhaoshi" -> summonCharge(level, caster, progress);
            case "shiyu_tianmu" -> corpseSkyCharge(level, caster, progress);
            case "shesheng_duoxue" -> lifeDrainCharge(level, caster, target, progress);
            case "guyu_fengshen" -> bonePrisonWarning(level, target, progress);
            case "shigu_zaishu" -> boneReshapeCharge(level, caster, progress);
            // These three all use droughtCharge, which reuses terrainCharge with the drought
            // colors and longer veins.
            case "chidi_qianli", "fenxue_hanqi", "tianhan_lingyu" ->
                    droughtCharge(level, caster, progress);
            case "bahuo_linshi" -> baFireCharge(level, caster, progress);
            // Any name not listed falls back to particles converging on the body, colored by
            // primary and accent; for example "bumie_gushen" gets neutral qi with bone white, and
            // an unknown name gets dark qi with corpse green.
            default -> inwardBodyCharge(level, caster, primary(ability), accent(ability), progress);
        }
    }

    /**
     * Uses the full look vector including pitch, so the breath tilts when the caster looks up or
     * down; the mouth sits 0.30 ahead of and 0.20 below the eyes, and the central channel reaches
     * 5.2 blocks out.
     */
    static void corpseBreath(ServerLevel level, LivingEntity caster) {
        Basis b = basis(caster.getLookAngle());
        Vec3 mouth = caster.getEyePosition().add(b.forward.scale(0.30)).add(0, -0.20, 0);
        Vec3 tip = mouth.add(b.forward.scale(5.2));

        // A central channel plus twisting ribbons that widen away from the mouth.
        jaggedLine(level, mouth, tip, CORPSE_BLACK, 34, 0.055);
        // Seven ribbons, each starting 0.91 rad further around the axis; ribbons 0, 3 and 6 use
        // the stronger green.
        for (int ribbon = 0; ribbon < 7; ribbon++) {
            double phase = ribbon * 0.91;
            ParticleOptions color = ribbon % 3 == 0 ? CORPSE_GREEN : DIRTY_GREEN;
            for (int i = 1; i <= 28; i++) {
                double t = i / 28.0;
                // Width grows linearly along the breath and is scaled per ribbon by 0.45, 0.63 or
                // 0.81: at the far end (t = 1) ribbon 2 reaches 0.97 * 0.81 ≈ 0.79 blocks from the
                // axis.
                double width = (0.05 + t * 0.92) * (0.45 + (ribbon % 3) * 0.18);
                // The angle advance sets how tightly each ribbon twists; ribbon 0 turns 5.2 rad
                // over the full length and later ribbons turn slightly more, so the ribbons do not
                // stay parallel.
                double angle = phase + t * (5.2 + ribbon * 0.22);
                Vec3 point = mouth.add(b.forward.scale(t * 5.0))
                        .add(b.right.scale(Math.cos(angle) * width))
                        .add(b.up.scale(Math.sin(angle) * width * 0.56));
                // Particles drift forward faster toward the tip and sink slightly, so the breath
                // seems to push outward and settle.
                Vec3 velocity = b.forward.scale(0.12 + 0.06 * t).add(0, -0.01, 0);
                directed(level, color, point, velocity);
            }
        }

        // Smoke and ash on the ground beneath the breath, following the terrain.
        for (int i = 2; i <= 18; i++) {
            // Starting at i = 2 leaves the first stretch beneath the mouth without ground smoke.
            double t = i / 18.0;
            Vec3 anchor = mouth.add(b.forward.scale(t * 5.0));
            // Snapping to the surface keeps the smoke on the terrain even when the breath is aimed
            // over a drop or into a slope.
            Vec3 floor = surfacePoint(level, anchor);
            // Integer division makes the count 2 for i below 7, 3 up to 13 and 4 up to 18, and the
            // horizontal spread widens from about 0.22 to 0.54, so the smoke thickens away from
            // the mouth; every third step uses large smoke.
            level.sendParticles(i % 3 == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                    floor.x, floor.y + 0.08, floor.z, 2 + i / 7, 0.18 + t * 0.36, 0.035,
                    0.18 + t * 0.36, 0.006);
            // Only even steps add one ash particle, offset randomly by up to 0.225 on each
            // horizontal axis and creeping forward.
            if ((i & 1) == 0) {
                directed(level, ModParticles.BLACK_FLAME_ASH.get(),
                        floor.add((level.random.nextDouble() - 0.5) * 0.45, 0.12,
                                (level.random.nextDouble() - 0.5) * 0.45),
                        b.forward.scale(0.025).add(0, -0.004, 0));
            }
        }
    }

    /**
     * A green burst at 58% of the target's height, then six curved streams converge on it from a
     * ring in the caster's right/up plane; the ring is 0.58 wide horizontally and scales
     * vertically with the target's height.
     */
    static void corpseBreathHit(ServerLevel level, LivingEntity target, LivingEntity caster) {
        Vec3 center = target.position().add(0, target.getBbHeight() * 0.58, 0);
        radialBurst(level, center, CORPSE_GREEN, 18, 0.10, 0.025);
        Basis b = basis(caster.getLookAngle());
        for (int i = 0; i < 6; i++) {
            double angle = Math.PI * 2.0 * i / 6.0;
            Vec3 arm = center.add(b.right.scale(Math.cos(angle) * 0.58))
                    .add(b.up.scale(Math.sin(angle) * target.getBbHeight() * 0.34));
            curvedDoubleStream(level, arm, center, DIRTY_GREEN, ModParticles.METHOD_QI_DARK.get(),
                    7, 0.08, 0.12);
        }
    }

    /**
     * Draws the launch: an inward disc just behind the feet, a ground line ahead and a smoke puff
     * behind. The flattened look vector is not normalized before scaling by 3, so looking down
     * shortens the line by the cosine of the pitch.
     */
    static void pounceStart(ServerLevel level, LivingEntity caster) {
        Vec3 feet = caster.position().add(0, 0.08, 0);
        Vec3 backward = caster.getLookAngle().multiply(-1, 0, -1).normalize();
        inwardDisc(level, feet.add(backward.scale(0.45)), ModParticles.METHOD_QI_DARK.get(), 1.15, 18);
        dragGroundLine(level, feet, feet.add(caster.getLookAngle().multiply(3.0, 0, 3.0)),
                CORPSE_BLACK, 0.18);
        // The smoke is placed 0.35 blocks behind the feet along the flattened backward direction.
        level.sendParticles(ParticleTypes.LARGE_SMOKE, feet.x + backward.x * 0.35, feet.y + 0.08,
                feet.z + backward.z * 0.35, 12, 0.30, 0.04, 0.30, 0.025);
    }

    /**
     * Forward follows the caster's horizontal motion when its squared horizontal speed exceeds
     * 0.01 (speed above 0.1 blocks per tick); otherwise it falls back to the look vector, which
     * may include pitch.
     */
    static void pounceTrail(ServerLevel level, LivingEntity caster) {
        Vec3 velocity = caster.getDeltaMovement();
        Vec3 forward = velocity.horizontalDistanceSqr() > 0.01
                ? new Vec3(velocity.x, 0, velocity.z).normalize()
                : caster.getLookAngle();

        // Three body-shaped afterimages trailing behind the caster.
        for (int afterimage = 1; afterimage <= 3; afterimage++) {
            // Afterimages sit 0.62, 1.24 and 1.86 blocks behind the caster along the travel
            // direction.
            Vec3 base = caster.position().subtract(forward.scale(afterimage * 0.62));
            for (int i = 0; i < 9; i++) {
                double t = i / 8.0;
                double y = base.y + 0.08 + caster.getBbHeight() * t;
                // The lowest 2, 4 or 6 of each nine-particle column are ash, so afterimages
                // further back look more burnt-out.
                ParticleOptions color = i < afterimage * 2 ? ModParticles.BLACK_FLAME_ASH.get()
                        : CORPSE_BLACK;
                directed(level, color, new Vec3(base.x, y, base.z),
                        forward.scale(0.035).add(0, 0.012 + t * 0.010, 0));
            }
        }

        // A 1.8-block ground streak ends under the caster, plus a dust puff 0.7 blocks behind it.
        Vec3 floor = surfacePoint(level, caster.position());
        dragGroundLine(level, floor.subtract(forward.scale(1.8)), floor, CORPSE_BLACK, 0.16);
        level.sendParticles(ParticleTypes.POOF, floor.x - forward.x * 0.7, floor.y + 0.06,
                floor.z - forward.z * 0.7, 5, 0.20, 0.025, 0.20, 0.018);
    }

    /**
     * Impact is drawn in three layers: a black burst slightly above the point, an uneven gray ring
     * 2.2 blocks out on the ground, and smoke plus dust over the area.
     */
    static void pounceImpact(ServerLevel level, Vec3 impact) {
        Vec3 floor = surfacePoint(level, impact);
        radialBurst(level, impact.add(0, 0.42, 0), CORPSE_BLACK, 26, 0.17, 0.06);
        irregularGroundFront(level, floor, CORPSE_GRAY, 2.2, 34, 0.14, 0.28);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, impact.x, impact.y + 0.65, impact.z,
                18, 0.48, 0.55, 0.48, 0.035);
        level.sendParticles(ParticleTypes.POOF, floor.x, floor.y + 0.08, floor.z,
                18, 0.75, 0.08, 0.75, 0.045);
    }

    /**
     * range sets the length of the central line and the size of the three arcs; calamity only
     * raises particle counts and burst speed.
     */
    static void roar(ServerLevel level, LivingEntity caster, double range, boolean calamity) {
        Basis b = basis(caster.getLookAngle());
        Vec3 mouth = caster.getEyePosition().add(b.forward.scale(0.28));
        // Central line along the roar direction.
        jaggedLine(level, mouth, mouth.add(b.forward.scale(range)),
                CORPSE_BLACK, calamity ? 32 : 24, 0.035);
        // The three arcs ("walls") sit near the feet, at mid-body and near the top of the body.
        double[] heights = {0.10, caster.getBbHeight() * 0.5, caster.getBbHeight() * 0.92};
        for (int wall = 0; wall < heights.length; wall++) {
            // Arc radii grow with each wall: for range 6 they are 4.08, 4.80 and 5.52 blocks, and
            // each arc's center is pushed forward by 42% of its radius so the front is well ahead
            // of the caster.
            double distance = range * (0.68 + wall * 0.12);
            Vec3 center = caster.position().add(0, heights[wall], 0)
                    .add(b.forward.scale(distance * 0.42));
            // The bottom and top walls are gray and the middle one green; point count rises 30,
            // 36, 42 and outward speed 0.100, 0.118, 0.136, while vertical jitter is 0.18 at the
            // ground and 0.44 above it.
            irregularArc(level, center, b,
                    wall % 2 == 0 ? CORPSE_GRAY : DIRTY_GREEN, distance, 30 + wall * 6,
                    0.10 + wall * 0.018, wall == 0 ? 0.18 : 0.44);
        }

        // Dust burst at the caster's feet.
        Vec3 floor = surfacePoint(level, caster.position());
        radialBurst(level, floor.add(0, 0.08, 0), ParticleTypes.POOF,
                calamity ? 44 : 30, calamity ? 0.28 : 0.19, 0.025);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, mouth.x, mouth.y, mouth.z,
                calamity ? 20 : 12, 0.24, 0.18, 0.24, 0.025);
    }

    /**
     * Five parallel strokes run from upper-left to lower-right across the target's center at 58%
     * height, spaced 0.14 apart along the caster's right axis, followed by a dark qi cloud sized
     * to the target's hitbox.
     */
    static void meridianClaw(ServerLevel level, LivingEntity caster, LivingEntity target) {
        Vec3 impact = target.position().add(0, target.getBbHeight() * 0.58, 0);
        Basis b = basis(caster.getLookAngle());

        // Five broken strokes sweep diagonally across the target.
        for (int i = -2; i <= 2; i++) {
            Vec3 start = impact.add(b.right.scale(i * 0.14 - 0.42)).add(b.up.scale(0.58));
            Vec3 end = impact.add(b.right.scale(i * 0.14 + 0.42)).add(b.up.scale(-0.58));
            // Java's remainder keeps the sign, so -1 % 2 is -1: strokes -2, 0 and 2 are blood qi
            // and strokes -1 and 1 are green.
            jaggedLine(level, start, end, i % 2 == 0
                    ? ModParticles.METHOD_QI_BLOOD.get() : CORPSE_GREEN, 7, 0.07);
        }
        level.sendParticles(ModParticles.METHOD_QI_DARK.get(), impact.x, impact.y, impact.z,
                18, target.getBbWidth() * 0.32, target.getBbHeight() * 0.24,
                target.getBbWidth() * 0.32, 0.04);
    }

    /**
     * Draws a sink at start, a ground ribbon along the path and a rise at end; nothing is drawn
     * when the endpoints are under 0.01 blocks apart.
     */
    static void shadowTrail(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.subtract(start);
        double distance = delta.length();
        if (distance < 0.01) {
            return;
        }

        Vec3 forward = delta.normalize();
        // Horizontal vector perpendicular to the travel direction, used to offset the two ribbon
        // edges sideways.
        Vec3 side = new Vec3(-forward.z, 0, forward.x).normalize();

        // The sink/rise columns make the traversal readable from any angle, while the
        // ground-contour ribbon follows solid terrain between the two anchors.
        Vec3 originFloor = surfacePoint(level, start);
        // The sinking column is built above start itself, not above its snapped floor, running
        // from 1.73 down to 0.08 blocks; its spread narrows to zero at the bottom, and its top
        // four layers are gray.
        for (int i = 0; i < 11; i++) {
            double t = i / 10.0;
            Vec3 sinking = start.add(0, 0.08 + (1.0 - t) * 1.65, 0);
            level.sendParticles(i < 4 ? CORPSE_GRAY : CORPSE_BLACK, sinking.x, sinking.y,
                    sinking.z, 1, 0.16 * (1.0 - t), 0.02, 0.16 * (1.0 - t), 0.0);
        }

        // About one sample per 0.32 blocks, never fewer than 8 steps: a 10-block trail gives
        // ceil(31.25) = 32 steps, so 33 samples.
        int contourSteps = Math.max(8, Mth.ceil(distance / 0.32));
        for (int step = 0; step <= contourSteps; step++) {
            double t = step / (double) contourSteps;
            // The ribbon sways up to 0.13 blocks sideways and completes two full sine periods
            // along the whole trail, whatever its length.
            double ribbon = Math.sin(t * Math.PI * 4.0) * 0.13;
            Vec3 midpoint = surfacePoint(level, start.add(delta.scale(t))).add(0, 0.045, 0);
            // Two edges 0.16 blocks either side of the swaying center: black on the negative side,
            // gray on the positive side.
            for (int edge = -1; edge <= 1; edge += 2) {
                Vec3 point = midpoint.add(side.scale(ribbon + edge * 0.16));
                directed(level, edge < 0 ? CORPSE_BLACK : CORPSE_GRAY, point,
                        forward.scale(0.032));
            }
            // Ash appears at steps 2, 7, 12 and so on, lifted a little more on some steps by the
            // step % 3 term.
            if (step % 5 == 2) {
                level.sendParticles(ModParticles.BLACK_FLAME_ASH.get(), midpoint.x,
                        midpoint.y + 0.12 + (step % 3) * 0.06, midpoint.z, 2,
                        0.10, 0.05, 0.10, 0.002);
            }
        }

        Vec3 exitFloor = surfacePoint(level, end);
        // The emerging column starts at the exit's floor and rises from 0.10 to 1.75 blocks while
        // widening; its top three layers (i of 8 to 10) are gray.
        for (int i = 0; i < 11; i++) {
            double t = i / 10.0;
            Vec3 emerging = exitFloor.add(0, 0.10 + t * 1.65, 0);
            level.sendParticles(i > 7 ? CORPSE_GRAY : CORPSE_BLACK, emerging.x, emerging.y,
                    emerging.z, 1, 0.18 * t, 0.025, 0.18 * t, 0.0);
        }
        irregularGroundFront(level, exitFloor, CORPSE_GRAY, 1.25, 20, 0.055, 0.08);
        // A flat ash pool is left at the origin floor after the whole trail is drawn.
        level.sendParticles(ModParticles.BLACK_FLAME_ASH.get(), originFloor.x,
                originFloor.y + 0.04, originFloor.z, 18, 0.28, 0.012, 0.28, 0.003);
    }

    /**
     * Uses bodyBasis, which ignores pitch, so the four bones stay level with the body: one juts
     * out to the right at shoulder height, one runs up the spine, and two slant down and outward
     * on either side.
     */
    static void boneGrowth(ServerLevel level, LivingEntity caster) {
        Basis b = bodyBasis(caster);
        double h = caster.getBbHeight();
        Vec3 root = caster.position();

        // Four bone chains grow out of the body.
        boneSegment(level, root.add(0, h * 0.74, 0), root.add(b.right.scale(0.52)).add(0, h * 0.78, 0), 0);
        boneSegment(level, root.add(0, h * 0.20, 0), root.add(0, h * 0.83, 0), 1);
        boneSegment(level, root.add(b.right.scale(0.38)).add(0, h * 0.66, 0),
                root.add(b.right.scale(0.70)).add(0, h * 0.36, 0), 2);
        boneSegment(level, root.add(b.right.scale(-0.38)).add(0, h * 0.66, 0),
                root.add(b.right.scale(-0.70)).add(0, h * 0.36, 0), 3);
        level.sendParticles(ParticleTypes.ASH, caster.getX(), caster.getY() + h * 0.58,
                caster.getZ(), 18, 0.42, h * 0.34, 0.42, 0.012);
        level.sendParticles(ModParticles.METHOD_QI_DARK.get(), caster.getX(),
                caster.getY() + h * 0.52, caster.getZ(), 10, 0.35, h * 0.30, 0.35, 0.012);
    }

    /**
     * With activation false each hand gets a sparse, slow puff; with activation true the puff is
     * denser and faster and four finger marks are added.
     */
    static void fireClaws(ServerLevel level, LivingEntity caster, boolean activation) {
        Basis b = bodyBasis(caster);
        Vec3 chest = caster.position().add(0, caster.getBbHeight() * 0.62, 0);
        // side is -1 for the caster's left and 1 for its right; each hand sits 0.42 to the side,
        // 0.28 forward and 0.34 below chest height.
        for (int side : new int[]{-1, 1}) {
            Vec3 hand = chest.add(b.right.scale(side * 0.42)).add(b.forward.scale(0.28)).add(0, -0.34, 0);
            level.sendParticles(ModParticles.BLACK_FLAME_CORE.get(), hand.x, hand.y, hand.z,
                    activation ? 10 : 2, 0.11, 0.12, 0.11, activation ? 0.025 : 0.005);
            level.sendParticles(COLD_CYAN, hand.x, hand.y, hand.z,
                    activation ? 14 : 3, 0.16, 0.15, 0.16, activation ? 0.020 : 0.004);
            if (activation) {
                for (int finger = 0; finger < 4; finger++) {
                    // Fingers step 0.045 further forward each and spread sideways by (finger -
                    // 1.5) * 0.035, from -0.0525 to +0.0525 relative to the hand, mirrored per
                    // side.
                    Vec3 tip = hand.add(b.forward.scale(0.10 + finger * 0.045))
                            .add(b.right.scale(side * (finger - 1.5) * 0.035));
                    directed(level, finger % 2 == 0 ? COLD_CYAN : CORPSE_BLACK,
                            tip, b.forward.scale(-0.018));
                }
            }
        }
    }

    /**
     * Five straight slashes, shifted 0.09 apart along the caster's right axis, each running from
     * upper-left to slightly less far down on the right across the target's body.
     */
    static void fireClawHit(ServerLevel level, LivingEntity caster, LivingEntity target) {
        Basis b = bodyBasis(caster);
        Vec3 impact = target.position().add(0, target.getBbHeight() * 0.56, 0);
        for (int i = -2; i <= 2; i++) {
            Vec3 a = impact.add(b.right.scale(-0.42 + i * 0.09)).add(b.up.scale(0.36));
            Vec3 c = impact.add(b.right.scale(0.42 + i * 0.09)).add(b.up.scale(-0.32));
            line(level, a, c, i % 2 == 0 ? COLD_CYAN : CORPSE_BLACK, 0.11);
        }
        level.sendParticles(ModParticles.BLACK_FLAME_CORE.get(), impact.x, impact.y, impact.z,
                8, target.getBbWidth() * 0.24, target.getBbHeight() * 0.18, target.getBbWidth() * 0.24, 0.006);
    }

    /**
     * Draws one ground seal: a blood qi ring, six spokes, dust from the block underneath and a
     * short rising column.
     */
    static void summonSeal(ServerLevel level, Vec3 center, int index) {
        Vec3 floor = surfacePoint(level, center).add(0, 0.03, 0);
        irregularGroundFront(level, floor, ModParticles.METHOD_QI_BLOOD.get(),
                0.92, 24, 0.0, 0.08);
        // The rotation step equals the spoke spacing, so spoke positions coincide for every index;
        // an odd index shifts them by one, which swaps which spokes are green and which are blood.
        double rotation = index * Math.PI / 3.0;
        for (int spoke = 0; spoke < 6; spoke++) {
            double angle = rotation + Math.PI * 2.0 * spoke / 6.0;
            Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            dragGroundLine(level, floor.add(direction.scale(0.18)), floor.add(direction.scale(0.78)),
                    spoke % 2 == 0 ? DIRTY_GREEN : ModParticles.METHOD_QI_BLOOD.get(), 0.14);
        }
        // Dust from the block under the seal.
        surfaceBlockDust(level, floor, 16);
        // Eight puffs climb from 0.15 to 1.55 above the floor; the lowest three are black.
        for (int i = 0; i < 8; i++) {
            double y = floor.y + 0.15 + i * 0.20;
            level.sendParticles(i < 3 ? CORPSE_BLACK : DIRTY_GREEN, floor.x, y, floor.z,
                    2, 0.20, 0.02, 0.20, 0.0);
        }
    }

    /**
     * One jagged blood line from the caster's chest to each minion's center; an empty list draws
     * nothing.
     */
    static void summonConnection(ServerLevel level, LivingEntity caster, List<? extends LivingEntity> minions) {
        Vec3 hand = caster.position().add(0, caster.getBbHeight() * 0.62, 0);
        for (LivingEntity minion : minions) {
            jaggedLine(level, hand, minion.position().add(0, minion.getBbHeight() * 0.52, 0),
                    ModParticles.METHOD_QI_BLOOD.get(), 11, 0.09);
        }
    }

    // ── Body and transformation concepts ──────────────────────────────────────

    static void bodyBurst(ServerLevel level, LivingEntity caster, double radius) {
        // Two outward-moving Fibonacci spheres (the inner at 72% of radius), an ash burst, and a
        // smoke cloud whose spread scales with radius.
        Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.48, 0);
        sphere(level, center, radius, ModParticles.METHOD_QI_DARK.get(), 90, true);
        sphere(level, center, radius * 0.72, CORPSE_GREEN, 56, true);
        radialBurst(level, center, ModParticles.BLACK_FLAME_ASH.get(), 48, 0.28, 0.18);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y, center.z,
                70, radius * 0.34, radius * 0.20, radius * 0.34, 0.075);
    }

    /**
     * For each corpse draws either bone orbits or flesh streams toward the caster's chest, then
     * collapses that corpse; the final ring and disc grow with the corpse count.
     */
    static void corpseStreams(ServerLevel level, List<CultivatorCorpseEntity> corpses,
                              LivingEntity caster, boolean boneAbsorption) {
        Vec3 target = caster.position().add(0, caster.getBbHeight() * 0.62, 0);
        for (int i = 0; i < corpses.size(); i++) {
            CultivatorCorpseEntity corpse = corpses.get(i);
            Vec3 source = corpse.position();
            if (boneAbsorption) {
                // The corpse's list index and the list size set the orbit placement, so the same
                // corpses drawn in a different order land differently.
                boneOrbitStream(level, corpse, target, i, corpses.size());
            } else {
                // Streams from the chest, the upper body and the four limbs.
                Vec3 head = source.add(0, corpse.getBbHeight() * 0.55, 0);
                // Spread and arch grow with the index, so later corpses' streams are wider and arc
                // higher and don't overlap earlier ones.
                curvedDoubleStream(level, head, target, CORPSE_BLACK, CORPSE_GREEN,
                        19, 0.20 + i * 0.015, 0.82 + i * 0.12);
                Vec3 organs = source.add(0, corpse.getBbHeight() * 0.82, 0);
                curvedDoubleStream(level, organs, target, DIRTY_GREEN,
                        ModParticles.BLACK_FLAME_ASH.get(), 13, 0.10, 0.55);
                for (int limb = 0; limb < 4; limb++) {
                    // Limbs 0 and 1 sit on the world -x side and 2 and 3 on +x, at 28% or 68% of
                    // height; the offsets follow world axes, not the corpse's facing.
                    double x = (limb < 2 ? -1 : 1) * corpse.getBbWidth() * 0.32;
                    double y = corpse.getBbHeight() * (limb % 2 == 0 ? 0.28 : 0.68);
                    curvedDoubleStream(level, source.add(x, y, 0), target,
                            CORPSE_GRAY, CORPSE_BLACK, 9, 0.08, 0.35);
                }
            }
            // Runs for every corpse in both modes.
            corpseCollapse(level, corpse, i);
        }
        // Ring and inward disc around the caster grow with the number of corpses.
        int sealPoints = Math.min(72, 24 + corpses.size() * 5);
        orbit(level, target.add(0, 0.35, 0), boneAbsorption ? BONE_WHITE : CORPSE_BLACK,
                Math.min(2.6, 0.75 + corpses.size() * 0.13), sealPoints);
        inwardDisc(level, target, boneAbsorption ? BONE_GOLD : CORPSE_GREEN,
                Math.min(1.8, 0.65 + corpses.size() * 0.07), 30);
        radialBurst(level, target, boneAbsorption ? BONE_GOLD : DIRTY_GREEN, 22, 0.08, 0.04);
    }

    /**
     * Streams from corpses toward the caster's chest without collapsing them; only the first 12
     * (bone mode) or 8 corpses in list order are drawn, so 20 corpses in bone mode still produce
     * 12 streams.
     */
    static void corpseChannel(ServerLevel level, List<CultivatorCorpseEntity> corpses,
                              LivingEntity caster, boolean boneAbsorption) {
        Vec3 target = caster.position().add(0, caster.getBbHeight() * 0.62, 0);
        int limit = Math.min(corpses.size(), boneAbsorption ? 12 : 8);
        for (int i = 0; i < limit; i++) {
            CultivatorCorpseEntity corpse = corpses.get(i);
            Vec3 source = corpse.position().add(0, corpse.getBbHeight() * 0.52, 0);
            level.sendParticles(boneAbsorption ? BONE_WHITE : CORPSE_BLACK,
                    source.x, source.y, source.z, 4,
                    corpse.getBbWidth() * 0.34, corpse.getBbHeight() * 0.26,
                    corpse.getBbWidth() * 0.34, 0.0);
            curvedDoubleStream(level, source, target,
                    boneAbsorption ? BONE_WHITE : CORPSE_BLACK,
                    boneAbsorption ? BONE_GOLD : DIRTY_GREEN,
                    10, 0.08 + i * 0.012, 0.38 + i * 0.06);
        }
    }

    /**
     * Rotating rings on the source body, then five curved streams from random points inside the
     * source's hitbox to the receiver's chest, and a dark puff on the receiver.
     */
    static void drainStream(ServerLevel level, LivingEntity from, LivingEntity to) {
        Vec3 start = from.position().add(0, from.getBbHeight() * 0.62, 0);
        Vec3 end = to.position().add(0, to.getBbHeight() * 0.62, 0);
        oppositeBodyRings(level, from, PALE_RED);
        for (int stream = 0; stream < 5; stream++) {
            // These offsets use the source entity's own random source rather than the level's.
            Vec3 origin = start.add((from.getRandom().nextDouble() - 0.5) * from.getBbWidth(),
                    (from.getRandom().nextDouble() - 0.5) * from.getBbHeight() * 0.70,
                    (from.getRandom().nextDouble() - 0.5) * from.getBbWidth());
            // Streams 0 to 2 are pale red and 3 to 4 blood qi, with wider spread and higher arcs
            // for later streams.
            curvedDoubleStream(level, origin, end,
                    stream < 3 ? PALE_RED : ModParticles.METHOD_QI_BLOOD.get(),
                    stream % 2 == 0 ? CORPSE_BLACK : DIRTY_GREEN,
                    17, 0.11 + stream * 0.025, 0.32 + stream * 0.09);
        }
        level.sendParticles(CORPSE_BLACK, to.getX(), to.getY() + to.getBbHeight() * 0.58,
                to.getZ(), 9, 0.24, 0.32, 0.24, 0.012);
    }

    /**
     * A ragged column of the given height standing on the snapped floor under center, with a short
     * ground line and ash inside it.
     */
    static void shadowCopy(ServerLevel level, Vec3 center, double height) {
        Vec3 foot = surfacePoint(level, center);

        // A ragged shadow column climbing from the floor.
        for (int step = 0; step < 14; step++) {
            double t = step / 13.0;
            // Half-width follows a sine bump that peaks at 0.34 when t = 0.4 and reaches zero once
            // t hits 0.8, so the top layers (steps 11 to 13) narrow to a point.
            double halfWidth = 0.34 * Math.sin(Math.PI * Math.min(1.0, t * 1.25));
            Vec3 layer = foot.add(0, 0.03 + height * t, 0);
            level.sendParticles(step % 4 == 0 ? CORPSE_GRAY : CORPSE_BLACK,
                    layer.x, layer.y, layer.z, 2, halfWidth, 0.015, halfWidth, 0.0);
        }
        // The base line runs along the world x axis, 0.65 each way, regardless of any facing.
        dragGroundLine(level, foot.add(-0.65, 0, 0), foot.add(0.65, 0, 0), CORPSE_BLACK, 0.12);
        level.sendParticles(ModParticles.BLACK_FLAME_ASH.get(), center.x, center.y + height * 0.52,
                center.z, 9, 0.22, height * 0.32, 0.22, 0.012);
    }

    /**
     * Draws the fully formed internal skeleton with bone colors, plus a small gray haze around the
     * body.
     */
    static void immortalBones(ServerLevel level, LivingEntity caster) {
        drawInternalSkeleton(level, caster, BONE_WHITE, BONE_GOLD, true);
        level.sendParticles(CORPSE_GRAY, caster.getX(), caster.getY() + caster.getBbHeight() * 0.5,
                caster.getZ(), 8, 0.24, caster.getBbHeight() * 0.32, 0.24, 0.006);
    }

    /**
     * Draws a gold strike from the hit point to the target's center and a faint skeleton inside
     * it.
     */
    static void immortalBoneImpact(ServerLevel level, LivingEntity target, Vec3 source) {
        Vec3 center = target.position().add(0, target.getBbHeight() * 0.55, 0);
        // With no source the hit point is one body width behind the target's look direction; with
        // a source it is the nearest point of the target's box, which is the source itself when
        // the source lies inside the box.
        Vec3 impact = source == null ? center.add(target.getLookAngle().scale(-target.getBbWidth()))
                : closestBodyPoint(target, source);
        jaggedLine(level, impact, center, BONE_GOLD, 7, 0.035);
        drawInternalSkeleton(level, target, BONE_GOLD, BONE_WHITE, false);
        radialBurst(level, impact, BONE_GOLD, 8, 0.045, 0.020);
    }

    /**
     * The cracked ring is drawn through surfacePoint, so it lands on the nearest surface found
     * from the impact height down rather than at the impact itself, while the fractures and ash
     * stay at the impact.
     */
    static void hardenedImpact(ServerLevel level, LivingEntity target, Vec3 source) {
        Vec3 impact = source == null ? target.position().add(0, target.getBbHeight() * 0.55, 0)
                : closestBodyPoint(target, source);
        irregularGroundFront(level, impact, CORPSE_GRAY, 0.55, 12, 0.025, 0.10);
        for (int fracture = 0; fracture < 5; fracture++) {
            // Each fracture ends at a random point within 0.325 blocks of the impact on every
            // axis.
            Vec3 to = impact.add((level.random.nextDouble() - 0.5) * 0.65,
                    (level.random.nextDouble() - 0.5) * 0.65,
                    (level.random.nextDouble() - 0.5) * 0.65);
            jaggedLine(level, impact, to, CORPSE_BLACK, 4, 0.025);
        }
        level.sendParticles(ModParticles.BLACK_FLAME_ASH.get(), impact.x, impact.y, impact.z,
                10, 0.16, 0.16, 0.16, 0.018);
    }

    /**
     * A bone-white and ash puff sized to the target's hitbox at 56% of its height.
     */
    static void boneGrowthImpact(ServerLevel level, LivingEntity target) {
        Vec3 center = target.position().add(0, target.getBbHeight() * 0.56, 0);
        level.sendParticles(BONE_WHITE, center.x, center.y, center.z, 12,
                target.getBbWidth() * 0.34, target.getBbHeight() * 0.24,
                target.getBbWidth() * 0.34, 0.018);
        level.sendParticles(ParticleTypes.ASH, center.x, center.y, center.z, 8,
                0.25, 0.28, 0.25, 0.012);
    }

    /**
     * Draws a cage over the snapped ground: twelve ribs arching inward and up from a 4.7-block
     * ring, a spine line, and falling ash.
     */
    static void bonePrison(ServerLevel level, Vec3 center) {
        Vec3 ground = surfacePoint(level, center).add(0, 0.04, 0);
        // Twelve rib arcs curving up from the floor toward the center.
        for (int rib = 0; rib < 12; rib++) {
            double azimuth = Math.PI * 2.0 * rib / 12.0;
            Vec3 horizontal = new Vec3(Math.cos(azimuth), 0, Math.sin(azimuth));
            // Every third rib (0, 3, 6, 9) is taller (5.4 instead of 4.7) and sampled more finely
            // (17 points instead of 13).
            int samples = rib % 3 == 0 ? 16 : 12;
            double radius = rib % 3 == 0 ? 5.4 : 4.7;
            for (int sample = 0; sample <= samples; sample++) {
                double t = sample / (double) samples;
                // The horizontal distance shrinks from 4.7 at the base to about zero at the top
                // while height rises from 0 to the rib's radius, so each rib bends inward to meet
                // the others above the center.
                double ellipseRadius = 4.7 * Math.pow(Math.cos(t * Math.PI * 0.5), 0.82);
                double height = Math.sin(t * Math.PI * 0.5) * radius;
                Vec3 point = ground.add(horizontal.scale(ellipseRadius)).add(0, height, 0);
                // Every fourth sample along a rib is black, giving the bones segmented joints.
                level.sendParticles(sample % 4 == 0 ? CORPSE_BLACK : BONE_WHITE,
                        point.x, point.y, point.z, 1, 0.01, 0.01, 0.01, 0.0);
            }
        }
        for (int spine = 0; spine <= 18; spine++) {
            double t = spine / 18.0;
            // The spine rises to 5.2 blocks at a fixed world offset near -4.45 on z, bulging 0.45
            // at mid-height; it does not rotate with any entity.
            Vec3 point = ground.add(0, t * 5.2, -4.45 + Math.sin(t * Math.PI) * 0.45);
            level.sendParticles(spine % 2 == 0 ? BONE_WHITE : CORPSE_BLACK, point.x, point.y, point.z,
                    2, 0.06, 0.03, 0.06, 0.0);
        }
        // The ash is centered on the unsnapped center raised 0.3, spreading 3.4 blocks
        // horizontally.
        level.sendParticles(ParticleTypes.ASH, center.x, center.y + 0.3, center.z,
                42, 3.4, 1.9, 3.4, 0.018);
    }

    /**
     * Formed skeleton plus six horizontal inward discs stacked up the body from 16% to 86% of
     * height, shrinking from radius 0.55 to 0.375, with a gray ring on the ground and a green
     * burst.
     */
    static void boneReshape(ServerLevel level, LivingEntity caster) {
        drawInternalSkeleton(level, caster, BONE_WHITE, BONE_GOLD, true);
        Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.52, 0);
        for (int section = 0; section < 6; section++) {
            double y = caster.getY() + caster.getBbHeight() * (0.16 + section * 0.14);
            Vec3 stitch = new Vec3(caster.getX(), y, caster.getZ());
            // The lower three discs are black and the upper three pale red.
            inwardDisc(level, stitch, section < 3 ? CORPSE_BLACK : PALE_RED, 0.55 - section * 0.035, 10);
        }
        irregularGroundFront(level, surfacePoint(level, caster.position()), CORPSE_GRAY,
                1.50, 24, 0.055, 0.12);
        radialBurst(level, center, DIRTY_GREEN, 20, 0.07, 0.035);
    }

    // ── Elemental and terrain effects ────────────────────────────────────────

    static void baFire(ServerLevel level, Vec3 center, double radius) {
        Vec3 floor = surfacePoint(level, center);
        // Alternating red and black rings out to the full radius.
        for (int ring = 0; ring < 6; ring++) {
            // For radius 6 the rings sit at 1, 2, 3, 4, 5 and 6 blocks, with 34 up to 64 points,
            // so spacing stays roughly even.
            double ringRadius = radius * (ring + 1.0) / 6.0;
            irregularGroundFront(level, floor, ring % 2 == 0 ? DROUGHT_RED : CORPSE_BLACK,
                    ringRadius, 34 + ring * 6, 0.08 + ring * 0.015, 0.24);
        }
        level.sendParticles(ModParticles.SOLAR_EMBER.get(), center.x, center.y + 0.8, center.z,
                85, radius * 0.42, 0.85, radius * 0.42, 0.08);
        level.sendParticles(ModParticles.BLACK_FLAME_CORE.get(), center.x, center.y + 0.32, center.z,
                100, radius * 0.40, 0.28, radius * 0.40, 0.035);
        level.sendParticles(ParticleTypes.WHITE_SMOKE, center.x, center.y + 0.18, center.z,
                55, radius * 0.34, 0.10, radius * 0.34, 0.045);
    }

    /**
     * Dispatches one frame of a lingering area effect; any unlisted ability draws the same field
     * as "fudi_shiyu".
     */
    static void domain(ServerLevel level, String ability, Vec3 center, double radius) {
        switch (ability) {
            case "fudi_shiyu" -> corruptField(level, center, radius);
            case "shiyu_tianmu" -> corpseSkyDomain(level, center, radius);
            case "dimai_shihua" -> earthMeridianDomain(level, center, radius);
            // Only "chidi_qianli" gets the wilting variant with more particles and a periodic red
            // ring; "fenxue_hanqi" gets the plain drought field.
            case "chidi_qianli", "fenxue_hanqi" -> droughtDomain(level, center, radius, "chidi_qianli".equals(ability));
            case "tianhan_lingyu" -> elementSuppressionDomain(level, center, radius);
            default -> corruptField(level, center, radius);
        }
    }

    /**
     * Draws a per-victim mark matching the domain; abilities outside the two handled groups, such
     * as "tianhan_lingyu", draw nothing.
     */
    static void domainVictim(ServerLevel level, String ability, LivingEntity victim) {
        Vec3 foot = surfacePoint(level, victim.position());
        if ("chidi_qianli".equals(ability) || "fenxue_hanqi".equals(ability)) {
            for (int i = 0; i < 7; i++) {
                // Each of the seven particles starts at a random point within the victim's width
                // and between 12% and 84% of its height, then rises; every third one is pale red.
                Vec3 origin = victim.position().add((level.random.nextDouble() - 0.5) * victim.getBbWidth(),
                        victim.getBbHeight() * (0.12 + level.random.nextDouble() * 0.72),
                        (level.random.nextDouble() - 0.5) * victim.getBbWidth());
                directed(level, i % 3 == 0 ? PALE_RED : ParticleTypes.WHITE_SMOKE,
                        origin, new Vec3(0, 0.055 + level.random.nextDouble() * 0.035, 0));
            }
            irregularGroundFront(level, foot, DRY_DUST, 0.72, 14, 0.02, 0.12);
        } else if ("shiyu_tianmu".equals(ability) || "dimai_shihua".equals(ability)
                || "fudi_shiyu".equals(ability)) {
            // Seven short curved streams from random ground points around the feet to a low point
            // on the body, no higher than 0.45 blocks.
            for (int i = 0; i < 7; i++) {
                Vec3 stem = foot.add((level.random.nextDouble() - 0.5) * 0.65, 0.08,
                        (level.random.nextDouble() - 0.5) * 0.65);
                Vec3 body = victim.position().add(0, Math.min(0.45, victim.getBbHeight() * 0.28), 0);
                curvedDoubleStream(level, stem, body, DIRTY_GREEN, CORPSE_BLACK,
                        5, 0.05, 0.08);
            }
        }
    }

    /**
     * The negative outward speed makes the green ground ring contract toward the victim, while six
     * streams rise from 0.45 blocks around the feet into the lower body.
     */
    static void domainAllyPulse(ServerLevel level, LivingEntity victim) {
        Vec3 foot = surfacePoint(level, victim.position());
        irregularGroundFront(level, foot, CORPSE_GREEN, 0.86, 16, -0.025, 0.08);
        for (int i = 0; i < 6; i++) {
            double angle = Math.PI * 2.0 * i / 6.0;
            Vec3 ground = foot.add(Math.cos(angle) * 0.45, 0.05, Math.sin(angle) * 0.45);
            Vec3 body = victim.position().add(0, Math.min(0.40, victim.getBbHeight() * 0.24), 0);
            curvedDoubleStream(level, ground, body, CORPSE_BLACK, DIRTY_GREEN,
                    6, 0.045, 0.06);
        }
        // A small green mark just under eye height.
        level.sendParticles(CORPSE_GREEN, victim.getX(), victim.getY() + victim.getEyeHeight() * 0.92,
                victim.getZ(), 4, 0.08, 0.05, 0.08, 0.0);
    }

    /**
     * A contracting disc at the chest, a green ring on the ground around the target and a small
     * mark just below the eyes.
     */
    static void healingPulse(ServerLevel level, LivingEntity target) {
        Vec3 center = target.position().add(0, target.getBbHeight() * 0.58, 0);
        inwardDisc(level, center, CORPSE_GREEN, 0.58, 14);
        irregularGroundFront(level, surfacePoint(level, target.position()), DIRTY_GREEN,
                1.10, 18, 0.035, 0.10);
        level.sendParticles(CORPSE_GREEN, target.getX(), target.getEyeY() - 0.1,
                target.getZ(), 5, 0.09, 0.04, 0.09, 0.0);
    }

    /**
     * Ash filling the body's height plus a dark qi burst from its center.
     */
    static void ashDisappear(ServerLevel level, LivingEntity caster) {
        Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.50, 0);
        level.sendParticles(ModParticles.BLACK_FLAME_ASH.get(), center.x, center.y, center.z,
                28, 0.35, caster.getBbHeight() * 0.40, 0.35, 0.04);
        radialBurst(level, center, ModParticles.METHOD_QI_DARK.get(), 18, 0.09, 0.12);
    }

    /**
     * active draws the contracting shell and a shimmer column; inactive draws only two small side
     * cracks and a faint haze.
     */
    static void hardenedShell(ServerLevel level, LivingEntity body, boolean active) {
        Vec3 center = body.position().add(0, body.getBbHeight() * 0.50, 0);
        if (active) {
            // A dense Fibonacci shell contracting onto the body, plus a shimmer column.
            for (int i = 0; i < 30; i++) {
                // Fibonacci directions are stretched into an ellipsoid 0.72 of the width across
                // and 0.52 of the height up, and each point flies back toward the center at 0.085.
                Vec3 direction = fibonacciDirection(i, 30);
                Vec3 shell = center.add(direction.multiply(body.getBbWidth() * 0.72,
                        body.getBbHeight() * 0.52, body.getBbWidth() * 0.72));
                directed(level, i % 4 == 0 ? CORPSE_GRAY : CORPSE_BLACK,
                        shell, center.subtract(shell).normalize().scale(0.085));
            }
            // Fifteen layers from the feet to the top of the box; every third layer is gray, the
            // rest ash.
            for (int i = 0; i < 15; i++) {
                double t = i / 14.0;
                Vec3 point = body.position().add(0, 0.06 + t * body.getBbHeight(), 0);
                level.sendParticles(i % 3 == 0 ? CORPSE_GRAY : ModParticles.BLACK_FLAME_ASH.get(),
                        point.x, point.y, point.z, 3, body.getBbWidth() * 0.38, 0.02,
                        body.getBbWidth() * 0.38, 0.0);
            }
        } else {
            // A short crack down each side of the body.
            Basis b = bodyBasis(body);
            double h = body.getBbHeight();
            Vec3 foot = body.position();
            jaggedLine(level, foot.add(b.right.scale(-0.34)).add(0, h * 0.68, 0),
                    foot.add(b.right.scale(-0.46)).add(0, h * 0.40, 0), CORPSE_BLACK, 5, 0.025);
            jaggedLine(level, foot.add(b.right.scale(0.34)).add(0, h * 0.68, 0),
                    foot.add(b.right.scale(0.46)).add(0, h * 0.40, 0), CORPSE_BLACK, 5, 0.025);
            level.sendParticles(CORPSE_GRAY, center.x, center.y, center.z, 3,
                    body.getBbWidth() * 0.34, h * 0.27, body.getBbWidth() * 0.34, 0.0);
        }
    }

    /**
     * A gray radial burst plus ash across the body, at 52% of its height.
     */
    static void hardenedRelease(ServerLevel level, LivingEntity body) {
        Vec3 center = body.position().add(0, body.getBbHeight() * 0.52, 0);
        radialBurst(level, center, CORPSE_GRAY, 30, 0.10, 0.055);
        level.sendParticles(ModParticles.BLACK_FLAME_ASH.get(), center.x, center.y, center.z,
                26, body.getBbWidth() * 0.42, body.getBbHeight() * 0.35,
                body.getBbWidth() * 0.42, 0.025);
    }

    /**
     * Bone and ash spread around the body, then a black disc contracting at 55% height.
     */
    static void boneGrowthEnd(ServerLevel level, LivingEntity body) {
        Vec3 center = body.position().add(0, body.getBbHeight() * 0.55, 0);
        level.sendParticles(BONE_WHITE, center.x, center.y, center.z, 24,
                body.getBbWidth() * 0.52, body.getBbHeight() * 0.38,
                body.getBbWidth() * 0.52, 0.025);
        level.sendParticles(ParticleTypes.ASH, center.x, center.y, center.z, 34,
                body.getBbWidth() * 0.60, body.getBbHeight() * 0.42, body.getBbWidth() * 0.60, 0.022);
        inwardDisc(level, center, CORPSE_BLACK, 0.72, 18);
    }

    /**
     * The skeleton is drawn in gray and black instead of bone colors, plus a gray haze.
     */
    static void immortalBonesEnd(ServerLevel level, LivingEntity body) {
        drawInternalSkeleton(level, body, CORPSE_GRAY, CORPSE_BLACK, false);
        level.sendParticles(CORPSE_GRAY, body.getX(), body.getY() + body.getBbHeight() * 0.54, body.getZ(),
                18, 0.28, body.getBbHeight() * 0.34, 0.28, 0.016);
    }

    /**
     * Windup length in ticks used to turn remaining ticks into progress; every value is nonzero,
     * so the division in castTelegraph is defined, and names not listed, including "wangu_guiyi",
     * get 20.
     */
    private static int castDuration(String ability) {
        return switch (ability) {
            case "shiqi_tuxi" -> 12;
            case "shihou" -> 16;
            case "shiying_pusha" -> 7;
            case "shigu_baosheng", "dimai_shihua", "fudi_shiyu", "tianhan_lingyu" -> 20;
            case "guyu_fengshen" -> 24;
            case "chidi_qianli", "shesheng_duoxue" -> 60;
            case "tunshi_huisheng" -> 30;
            case "zhaoshi", "wanshi_guiqi", "shiyu_tianmu", "bahuo_linshi" -> 40;
            case "shigu_zaishu" -> 50;
            default -> 20;
        };
    }

    /**
     * Four streams from the left, right, upper and rear of the abdomen converge on the throat
     * while a green line runs up the center and black gathers at the mouth.
     */
    private static void breathCharge(ServerLevel level, LivingEntity caster, double progress) {
        Basis b = bodyBasis(caster);
        Vec3 mouth = caster.position().add(0, caster.getBbHeight() * 0.78, 0).add(b.forward.scale(0.16));
        Vec3 abdomen = caster.position().add(0, caster.getBbHeight() * 0.48, 0);

        // Streams from around the torso converge on the throat; their twist widens with progress.
        Vec3[] openings = {
                abdomen.add(b.right.scale(-0.42)), abdomen.add(b.right.scale(0.42)),
                abdomen.add(0, caster.getBbHeight() * 0.18, 0), abdomen.add(b.forward.scale(-0.26))
        };
        for (int i = 0; i < openings.length; i++) {
            // Even-numbered openings use gray and odd ones black as the first strand; spread
            // widens from 0.05 at progress 0 to 0.09 at progress 1.
            curvedDoubleStream(level, openings[i], mouth,
                    i % 2 == 0 ? CORPSE_GRAY : CORPSE_BLACK, DIRTY_GREEN,
                    6, 0.05 + progress * 0.04, 0.10);
        }
        jaggedLine(level, abdomen.add(0, caster.getBbHeight() * 0.12, 0),
                mouth, DIRTY_GREEN, 6, 0.025);
        Vec3 nozzle = caster.getEyePosition().add(b.forward.scale(0.26)).add(0, -0.11, 0);
        // Count runs from 3 at progress 0 to 7 at progress 1.
        level.sendParticles(CORPSE_BLACK, nozzle.x, nozzle.y, nozzle.z,
                3 + Mth.floor(progress * 4), 0.06, 0.05, 0.06, 0.0);
    }

    /**
     * Ten ground points on a ring rotating 0.04 rad per caster tick send particles toward the
     * mouth; the ring widens from 1.4 to 2.4 and the pull speeds up from 0.045 to 0.08 as progress
     * rises.
     */
    private static void roarCharge(ServerLevel level, LivingEntity caster, double progress) {
        Basis b = bodyBasis(caster);
        Vec3 mouth = caster.getEyePosition().add(b.forward.scale(0.25)).add(0, -0.10, 0);
        Vec3 floor = surfacePoint(level, caster.position());
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI * 2.0 * i / 10.0 + caster.tickCount * 0.04;
            Vec3 start = floor.add(Math.cos(angle) * (1.4 + progress), 0.04 + (i % 3) * 0.10,
                    Math.sin(angle) * (1.4 + progress));
            directed(level, i % 3 == 0 ? ParticleTypes.ASH : CORPSE_GRAY, start,
                    mouth.subtract(start).normalize().scale(0.045 + progress * 0.035));
        }
        // The mouth cloud grows from 3 to 9 particles with progress.
        level.sendParticles(CORPSE_BLACK, mouth.x, mouth.y, mouth.z,
                3 + Mth.floor(progress * 6), 0.08, 0.06, 0.08, 0.0);
    }

    /**
     * Eight particles in a row across the torso, shifted back and low, drift backward to suggest a
     * crouch; a ground line then grows toward the target.
     */
    private static void pounceCharge(ServerLevel level, LivingEntity caster, LivingEntity target, double progress) {
        Basis b = bodyBasis(caster);
        Vec3 feet = surfacePoint(level, caster.position());
        Vec3 center = caster.position().add(b.forward.scale(-0.20)).add(0, caster.getBbHeight() * 0.48, 0);

        // A crouched torso plus a ground line that extends toward the target as the windup progresses.
        for (int i = 0; i < 8; i++) {
            // Offsets run from -0.385 to +0.385 along the right axis, and heights cycle through
            // -0.18, -0.04 and 0.10 relative to the center.
            Vec3 crouch = center.add(b.right.scale((i - 3.5) * 0.11)).add(0, i % 3 * 0.14 - 0.18, 0);
            directed(level, i % 3 == 0 ? CORPSE_GRAY : CORPSE_BLACK, crouch,
                    b.forward.scale(-0.035));
        }
        // Without a target the line aims 3 to 5 blocks straight ahead, further as progress grows;
        // with one it aims at the target's snapped floor.
        Vec3 finalTarget = target == null
                ? feet.add(b.forward.scale(3.0 + progress * 2.0))
                : surfacePoint(level, target.position());
        // The line covers 55% of the way at progress 0 and all of it at 1: with no target at
        // progress 0.5 the aim point is 4 blocks ahead and the line ends 3.1 blocks out.
        Vec3 lineEnd = feet.add(finalTarget.subtract(feet).scale(0.55 + progress * 0.45));
        dragGroundLine(level, feet, lineEnd, CORPSE_BLACK, 0.18);
    }

    /**
     * Veins spread over the ground on even caster ticks only, while the base smoke is drawn on
     * every call.
     */
    private static void terrainCharge(ServerLevel level, LivingEntity caster, double progress,
                                     boolean drought) {
        Vec3 source = surfacePoint(level, caster.position());

        // Every other tick, veins spread over the ground from the caster, longer as the cast progresses.
        if (caster.tickCount % 2 == 0) {
            // Vent count rises from 3 to 7; at progress 1, floor(4) gives 7.
            int vents = 3 + Mth.floor(progress * 4.0);
            for (int i = 0; i < vents; i++) {
                // The entity id offset rotates the pattern per caster but keeps it steady for one
                // caster across ticks.
                double angle = Math.PI * 2.0 * i / vents + caster.getId() * 0.37;
                // Veins grow from 0.70 to 5.70 blocks in the drought variant and to 4.50
                // otherwise.
                double length = 0.70 + progress * (drought ? 5.0 : 3.8);
                terrainVein(level, source, angle, length,
                        drought ? DRY_DUST : CORPSE_BLACK,
                        drought ? DROUGHT_RED : DIRTY_GREEN, 0.18);
            }
        }
        level.sendParticles(drought ? ParticleTypes.WHITE_SMOKE : ParticleTypes.LARGE_SMOKE,
                source.x, source.y + 0.08, source.z, 3, 0.35, 0.03, 0.35, 0.004);
    }

    /**
     * An orbit rises and widens around the chest as progress grows, and after progress passes 0.55
     * an inward disc of the same radius appears.
     */
    private static void corpseDrainCharge(ServerLevel level, LivingEntity caster,
                                          double progress, boolean boneAbsorption) {
        Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.58, 0);
        // Radius grows from 0.55 to 1.90 in bone mode and to 1.27 otherwise; the orbit's point
        // count runs from 8 to 22.
        double radius = 0.55 + progress * (boneAbsorption ? 1.35 : 0.72);
        orbit(level, center.add(0, progress * 0.45, 0), boneAbsorption ? BONE_WHITE : CORPSE_BLACK,
                radius, 8 + Mth.floor(progress * 14));
        if (progress > 0.55) {
            inwardDisc(level, center, boneAbsorption ? BONE_GOLD : DIRTY_GREEN,
                    radius, 10 + Mth.floor(progress * 8));
        }
    }

    private static void boneGrowthCharge(ServerLevel level, LivingEntity caster, double progress) {
        // Bone segments appear one after another as the cast progresses.
        Basis b = bodyBasis(caster);
        double h = caster.getBbHeight();
        Vec3 root = caster.position();
        // stage is 0 below progress 0.25, 1 from 0.25, 2 from 0.5 and 3 from 0.75, capped at 3;
        // since progress is clamped to at least 0, the first segment is drawn on every call.
        int stage = Math.min(3, Mth.floor(progress * 4.0));
        if (stage >= 0) boneSegment(level, root.add(0, h * 0.73, 0), root.add(b.right.scale(0.48)).add(0, h * 0.77, 0), 0);
        if (stage >= 1) boneSegment(level, root.add(0, h * 0.22, 0), root.add(0, h * 0.82, 0), 1);
        if (stage >= 2) boneSegment(level, root.add(b.right.scale(-0.38)).add(0, h * 0.65, 0),
                root.add(b.right.scale(-0.64)).add(0, h * 0.39, 0), 2);
        if (stage >= 3) boneSegment(level, root.add(b.right.scale(0.38)).add(0, h * 0.65, 0),
                root.add(b.right.scale(0.64)).add(0, h * 0.39, 0), 3);
    }

    /**
     * Eight threads run from near the wrist to a ground ring that widens from 0.35 to 2.15 blocks,
     * and from progress 0.25 seal rings appear on even ticks.
     */
    private static void summonCharge(ServerLevel level, LivingEntity caster, double progress) {
        Basis b = bodyBasis(caster);
        Vec3 wrist = caster.position().add(0, caster.getBbHeight() * 0.56, 0).add(b.forward.scale(0.18));
        Vec3 floor = surfacePoint(level, caster.position());
        for (int thread = 0; thread < 8; thread++) {
            double angle = Math.PI * 2.0 * thread / 8.0;
            Vec3 ground = floor.add(Math.cos(angle) * (0.35 + progress * 1.8), 0.02,
                    Math.sin(angle) * (0.35 + progress * 1.8));
            // Each thread's start is shifted 0.035 apart along the right axis, spanning about 0.25
            // blocks in total.
            Vec3 control = wrist.add(b.right.scale((thread - 3.5) * 0.035));
            curvedDoubleStream(level, control, ground, CORPSE_BLACK, DIRTY_GREEN,
                    7, 0.045, 0.10);
        }

        // Three seal marks with rising smoke on the ground around the caster.
        if (progress > 0.25 && caster.tickCount % 2 == 0) {
            for (int seal = 0; seal < 3; seal++) {
                double angle = Math.PI * 2.0 * seal / 3.0;
                // The three seals sit 2.2 blocks out at 120-degree steps along world axes, not
                // rotated with the caster; each ring grows from about 0.4 to 0.87 blocks and from
                // 12 to 20 points.
                Vec3 remote = surfacePoint(level, caster.position().add(Math.cos(angle) * 2.2,
                        0, Math.sin(angle) * 2.2));
                irregularGroundFront(level, remote, ModParticles.METHOD_QI_BLOOD.get(),
                        0.25 + 0.62 * progress, 10 + Mth.floor(progress * 10), 0.0, 0.06);
                level.sendParticles(ParticleTypes.SMOKE, remote.x, remote.y + 0.05, remote.z,
                        2, 0.20, 0.02, 0.20, 0.002);
            }
        }
    }

    /**
     * The non-drought terrain windup plus seven particles rising from random points in the body
     * column and a smoke cloud that rises from 7 to 12 blocks above and widens with progress.
     */
    private static void corpseSkyCharge(ServerLevel level, LivingEntity caster, double progress) {
        terrainCharge(level, caster, progress, false);
        Vec3 body = caster.position().add(0, 1.0, 0);
        for (int i = 0; i < 7; i++) {
            Vec3 vein = body.add((level.random.nextDouble() - 0.5) * 1.1,
                    level.random.nextDouble() * caster.getBbHeight(),
                    (level.random.nextDouble() - 0.5) * 1.1);
            directed(level, i % 3 == 0 ? DIRTY_GREEN : CORPSE_BLACK, vein,
                    new Vec3(0, 0.07 + progress * 0.05, 0));
        }
        Vec3 cloud = body.add(0, 7.0 + progress * 5.0, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, cloud.x, cloud.y, cloud.z,
                3 + Mth.floor(progress * 5), 1.5 + progress * 3.5, 0.20,
                1.5 + progress * 3.5, 0.002);
    }

    /**
     * Draws nothing without a target; otherwise rings on the target and 1 to 5 curved streams from
     * random points in the target's body to the caster's chest.
     */
    private static void lifeDrainCharge(ServerLevel level, LivingEntity caster,
                                        LivingEntity target, double progress) {
        if (target == null) return;
        oppositeBodyRings(level, target, PALE_RED);
        Vec3 start = target.position().add(0, target.getBbHeight() * 0.58, 0);
        Vec3 end = caster.position().add(0, caster.getBbHeight() * 0.60, 0);
        // streams is floor(4p) + 1, so 1 stream below progress 0.25 and 5 at progress 1.
        int streams = 1 + Mth.floor(progress * 4.0);
        for (int i = 0; i < streams; i++) {
            Vec3 from = start.add((level.random.nextDouble() - 0.5) * target.getBbWidth(),
                    (level.random.nextDouble() - 0.5) * target.getBbHeight() * 0.35,
                    (level.random.nextDouble() - 0.5) * target.getBbWidth());
            curvedDoubleStream(level, from, end, PALE_RED,
                    i % 2 == 0 ? CORPSE_BLACK : DIRTY_GREEN, 11, 0.08 + i * 0.025,
                    0.22 + progress * 0.38);
        }
    }

    /**
     * Draws nothing without a target; otherwise 4 to 8 radial ground lines from 1.1 blocks out
     * toward an outer end that moves in from 4.3 to 3.9 blocks.
     */
    private static void bonePrisonWarning(ServerLevel level, LivingEntity target, double progress) {
        if (target == null) return;
        Vec3 floor = surfacePoint(level, target.position());
        // Radial ground lines around the target; more appear as the cast progresses.
        int ribs = 4 + Mth.floor(progress * 4.0);
        for (int rib = 0; rib < ribs; rib++) {
            // All lines wobble together by up to 0.08 rad with the target's tick count; changing
            // the line count respaces every angle, so the pattern jumps when a line is added.
            double angle = Math.PI * 2.0 * rib / ribs + Math.sin(target.tickCount * 0.17) * 0.08;
            Vec3 from = floor.add(Math.cos(angle) * 1.10, 0.02, Math.sin(angle) * 1.10);
            Vec3 peak = floor.add(Math.cos(angle) * (4.3 - progress * 0.4), 0.02,
                    Math.sin(angle) * (4.3 - progress * 0.4));
            dragGroundLine(level, from, peak, rib % 2 == 0 ? BONE_WHITE : CORPSE_GRAY, 0.24);
        }
    }

    private static void boneReshapeCharge(ServerLevel level, LivingEntity caster, double progress) {
        // The skeleton changes from gray to bone white at progress 0.5 and its spine overlay from
        // black to gold at 0.7.
        drawInternalSkeleton(level, caster, progress < 0.5 ? CORPSE_GRAY : BONE_WHITE,
                progress < 0.7 ? CORPSE_BLACK : BONE_GOLD, false);
        // One to seven belts stacked up the body from 12% of height in 13% steps, reaching 90%
        // when all seven show; they alternate black and pale red.
        int restraints = 1 + Mth.floor(progress * 6.0);
        for (int i = 0; i < restraints; i++) {
            Vec3 belt = caster.position().add(0, caster.getBbHeight() * (0.12 + i * 0.13), 0);
            inwardDisc(level, belt, i % 2 == 0 ? CORPSE_BLACK : PALE_RED, 0.58, 7);
        }
    }

    /**
     * The drought terrain windup plus a white smoke haze at the chest that thickens and widens
     * with progress.
     */
    private static void droughtCharge(ServerLevel level, LivingEntity caster, double progress) {
        terrainCharge(level, caster, progress, true);
        Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.58, 0);
        level.sendParticles(ParticleTypes.WHITE_SMOKE, center.x, center.y, center.z,
                2 + Mth.floor(progress * 5), 0.35 + progress * 0.35, 0.32,
                0.35 + progress * 0.35, 0.018);
    }

    /**
     * A growing ball at a palm point in front of and right of the chest, with a red shell after
     * progress 0.20 and steam rising from random ground points.
     */
    private static void baFireCharge(ServerLevel level, LivingEntity caster, double progress) {
        Basis b = bodyBasis(caster);
        Vec3 palm = caster.position().add(0, caster.getBbHeight() * 0.68, 0).add(b.forward.scale(0.44)).add(b.right.scale(0.36));
        // Radius grows from 0.04 to 0.62; the black sphere uses 9 to 31 points and the red shell,
        // 10% larger, 7 to 23.
        double radius = 0.04 + progress * 0.58;
        sphere(level, palm, radius, CORPSE_BLACK, 9 + Mth.floor(progress * 22), false);
        if (progress > 0.20) {
            sphere(level, palm, radius * 1.10, DROUGHT_RED, 7 + Mth.floor(progress * 16), false);
        }
        for (int i = 0; i < 4; i++) {
            // Each puff starts on the surface at a random point within 1.1 blocks of the caster on
            // each horizontal axis.
            Vec3 origin = surfacePoint(level, caster.position().add((level.random.nextDouble() - 0.5) * 2.2, 0,
                    (level.random.nextDouble() - 0.5) * 2.2));
            directed(level, ParticleTypes.WHITE_SMOKE, origin, new Vec3(0, 0.035 + progress * 0.025, 0));
        }
    }

    /**
     * Ten points on an ellipsoid around the body flow toward its center; the ellipsoid widens from
     * 0.55 to 0.90 with progress and its vertical size is 44% of the body height.
     */
    private static void inwardBodyCharge(ServerLevel level, LivingEntity caster,
                                         ParticleOptions primary, ParticleOptions accent, double progress) {
        Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.54, 0);
        for (int i = 0; i < 10; i++) {
            Vec3 direction = fibonacciDirection(i, 10);
            Vec3 origin = center.add(direction.multiply(0.55 + progress * 0.35, caster.getBbHeight() * 0.44, 0.55 + progress * 0.35));
            // Points 0, 3, 6 and 9 use the accent particle, the others the primary one.
            directed(level, i % 3 == 0 ? accent : primary, origin, center.subtract(origin).normalize().scale(0.055));
        }
    }

    private static void corruptField(ServerLevel level, Vec3 center, double radius) {
        // A few smoke and ash markers at random ground points inside the radius.
        for (int i = 0; i < 5; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform value spreads the points evenly over the disc's
            // area instead of crowding the center.
            double distance = Math.sqrt(level.random.nextDouble()) * radius;
            Vec3 point = surfacePoint(level, center.add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance));
            level.sendParticles(i % 2 == 0 ? ParticleTypes.SMOKE : ModParticles.BLACK_FLAME_ASH.get(),
                    point.x, point.y + 0.05, point.z, 2, 0.18, 0.035, 0.18, 0.004);
        }

        // Once a second, seven veins spread over the ground from the center.
        if (level.getGameTime() % 20L == 0L) {
            Vec3 floor = surfacePoint(level, center);
            for (int vein = 0; vein < 7; vein++) {
                terrainVein(level, floor, vein * Math.PI * 2.0 / 7.0 + center.x * 0.03,
                        radius * (0.62 + (vein % 3) * 0.16), CORPSE_BLACK, DIRTY_GREEN, 0.24);
            }
        }
    }

    /**
     * The corrupt field plus smoke rising from the center and a cloud layer scaled by the radius.
     */
    private static void corpseSkyDomain(ServerLevel level, Vec3 center, double radius) {
        corruptField(level, center, radius);
        // Corpse smoke rises from the center into a cloud layer sized by the domain radius.
        Vec3 abdomen = center.add(0, 0.4, 0);
        for (int stream = 0; stream < 4; stream++) {
            Vec3 source = abdomen.add((level.random.nextDouble() - 0.5) * 1.4,
                    level.random.nextDouble() * 2.0, (level.random.nextDouble() - 0.5) * 1.4);
            directed(level, stream == 0 ? DIRTY_GREEN : CORPSE_BLACK, source, new Vec3(0, 0.075, 0));
        }
        // The cloud sits 10 blocks above the center; the periodic ring drawn there goes through
        // surfacePoint, so it snaps to any solid surface with air above found from 5 above the
        // cloud down to 13 below it.
        Vec3 roof = center.add(0, 10.0, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, roof.x, roof.y, roof.z,
                12, radius * 0.50, 0.35, radius * 0.50, 0.003);
        if (level.getGameTime() % 20L == 0L) {
            irregularGroundFront(level, roof, DIRTY_GREEN, radius * 0.65, 58, 0.008, 0.75);
        }
    }

    private static void earthMeridianDomain(ServerLevel level, Vec3 center, double radius) {
        // The vein radius steps outward through a quarter, half and full radius every 60 ticks.
        int phase = (int) (level.getGameTime() % 60L);
        double waveRadius = phase < 20 ? radius * 0.25
                : phase < 40 ? radius * 0.50 : radius;
        Vec3 floor = surfacePoint(level, center);
        // Nine veins are drawn on every tenth game tick, at 72% to 96% of the current wave radius;
        // the center.z term fixes their layout per domain position.
        if (level.getGameTime() % 10L == 0L) {
            for (int branch = 0; branch < 9; branch++) {
                terrainVein(level, floor, branch * Math.PI * 2.0 / 9.0 + center.z * 0.025,
                        waveRadius * (0.72 + (branch % 4) * 0.08), CORPSE_BLACK,
                        DIRTY_GREEN, 0.30);
            }
        }
        // A few rising vents near the current wave radius.
        for (int vent = 0; vent < 4; vent++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            Vec3 point = surfacePoint(level, center.add(Math.cos(angle) * waveRadius * 0.8,
                    0, Math.sin(angle) * waveRadius * 0.8));
            directed(level, vent == 0 ? CORPSE_GREEN : ParticleTypes.SMOKE, point, new Vec3(0, 0.028, 0));
        }
    }

    /**
     * Rising dust and steam at random points spread evenly over the disc, with block dust at every
     * third point; the wilting variant draws more points and adds a red ring once a second.
     */
    private static void droughtDomain(ServerLevel level, Vec3 center, double radius, boolean wilting) {
        // Eight points when wilting and five otherwise, so block dust appears at three points or
        // two.
        for (int i = 0; i < (wilting ? 8 : 5); i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            double distance = Math.sqrt(level.random.nextDouble()) * radius;
            Vec3 point = surfacePoint(level, center.add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance));
            directed(level, i % 3 == 0 ? DRY_DUST : ParticleTypes.WHITE_SMOKE, point,
                    new Vec3((level.random.nextDouble() - 0.5) * 0.008,
                            0.032 + level.random.nextDouble() * 0.035,
                            (level.random.nextDouble() - 0.5) * 0.008));
            if (i % 3 == 0) {
                surfaceBlockDust(level, point, 2);
            }
        }
        if (wilting && level.getGameTime() % 20L == 0L) {
            irregularGroundFront(level, surfacePoint(level, center), DROUGHT_RED,
                    radius * 0.92, 72, 0.045, 0.55);
        }
    }

    private static void elementSuppressionDomain(ServerLevel level, Vec3 center, double radius) {
        // Once a second, points rise along the domain boundary.
        if (level.getGameTime() % 20L != 0L) return;
        Vec3 floor = surfacePoint(level, center);
        int points = 28;
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            // Each of the 28 boundary points is snapped to the surface on its own, so the ring
            // follows uneven ground.
            Vec3 boundary = surfacePoint(level, floor.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius));
            directed(level, i % 4 == 0 ? DROUGHT_RED : DRY_DUST, boundary, new Vec3(0, 0.018, 0));
        }
    }

    /**
     * Walks outward from source in steps of spacing up to length, bending the heading with two
     * sine terms, snapping each sample to the surface and joining it to the previous one with a
     * straight line; a length shorter than spacing draws nothing.
     */
    private static void terrainVein(ServerLevel level, Vec3 source, double angle, double length,
                                    ParticleOptions body, ParticleOptions cracks, double spacing) {
        Vec3 previous = surfacePoint(level, source);
        for (double d = spacing; d <= length; d += spacing) {
            // The bend depends on both the distance and the starting angle, so veins with
            // different angles curve differently while one vein keeps the same shape on every
            // call.
            double bend = Math.sin(d * 1.7 + angle * 2.0) * 0.22 + Math.sin(d * 0.61) * 0.12;
            Vec3 sample = source.add(Math.cos(angle + bend) * d, 0,
                    Math.sin(angle + bend) * d);
            Vec3 surface = surfacePoint(level, sample);
            // Rounding d / spacing recovers the sample index, so every fifth segment uses the
            // crack color.
            ParticleOptions color = (int) Math.round(d / spacing) % 5 == 0 ? cracks : body;
            // The joining line's spacing is never below 0.12; with spacing 0.18 it is 0.12, and a
            // 3.8-block vein has about 21 segments.
            line(level, previous.add(0, 0.025, 0), surface.add(0, 0.025, 0),
                    color, Math.max(0.12, spacing * 0.65));
            previous = surface;
        }
    }

    /**
     * A jagged bone line with black at its root and ash at its tip; indices 0 and 3 are white, 1
     * and 2 gold.
     */
    private static void boneSegment(ServerLevel level, Vec3 from, Vec3 to, int index) {
        jaggedLine(level, from, to, index % 3 == 0 ? BONE_WHITE : BONE_GOLD, 8, 0.025);
        level.sendParticles(CORPSE_BLACK, from.x, from.y, from.z, 3, 0.08, 0.07, 0.08, 0.0);
        level.sendParticles(ParticleTypes.ASH, to.x, to.y, to.z, 2, 0.06, 0.05, 0.06, 0.006);
    }

    /**
     * A spine, a vertical chest ring across the body, two arms and two legs all drawn in upper,
     * with a jagged spine overlay in lower; formed draws denser lines and more ring points.
     */
    private static void drawInternalSkeleton(ServerLevel level, LivingEntity body,
                                             ParticleOptions upper, ParticleOptions lower,
                                             boolean formed) {
        Basis b = bodyBasis(body);
        Vec3 foot = body.position();
        double h = body.getBbHeight();
        Vec3 pelvis = foot.add(0, h * 0.34, 0);
        Vec3 chest = foot.add(0, h * 0.68, 0);
        Vec3 skull = foot.add(0, h * 0.88, 0);
        line(level, pelvis, skull, upper, formed ? 0.09 : 0.14);
        // The ring lies in the right/up plane and has zero outward speed, so it stays put.
        orientedRing(level, chest, b.right, b.up, upper, body.getBbWidth() * 0.40, formed ? 18 : 12, 0);
        for (int side : new int[]{-1, 1}) {
            Vec3 shoulder = chest.add(b.right.scale(side * body.getBbWidth() * 0.43));
            // Hands hang at 38% of the height and 0.72 of the width out to each side; ankles sit
            // 0.22 of the width out, just above the feet.
            Vec3 hand = foot.add(b.right.scale(side * body.getBbWidth() * 0.72)).add(0, h * 0.38, 0);
            Vec3 hip = pelvis.add(b.right.scale(side * body.getBbWidth() * 0.24));
            Vec3 ankle = foot.add(b.right.scale(side * body.getBbWidth() * 0.22)).add(0, h * 0.03, 0);
            line(level, shoulder, hand, upper, formed ? 0.10 : 0.15);
            line(level, hip, ankle, upper, formed ? 0.10 : 0.15);
        }
        jaggedLine(level, pelvis, skull, lower, formed ? 10 : 7, 0.035);
    }

    /**
     * Eight streams run from a ring around the corpse to orbit points around the target, and from
     * each orbit point into the target, giving 16 streams per corpse.
     */
    private static void boneOrbitStream(ServerLevel level, CultivatorCorpseEntity corpse,
                                        Vec3 target, int index, int total) {
        Vec3 body = corpse.position().add(0, corpse.getBbHeight() * 0.48, 0);
        for (int bone = 0; bone < 8; bone++) {
            double angle = Math.PI * 2.0 * bone / 8.0 + index * 0.67;
            Vec3 rib = body.add(Math.cos(angle) * (0.35 + bone * 0.025), (bone % 4 - 1.5) * 0.18,
                    Math.sin(angle) * (0.35 + bone * 0.025));
            // Orbit radius grows 0.1 per index from 1.3, and the whole set turns by 0.21 rad per
            // corpse in total, so a different count rearranges every orbit point.
            Vec3 orbitPoint = target.add(Math.cos(angle + total * 0.21) * (1.3 + index * 0.1),
                    0.30 + (bone % 3) * 0.28,
                    Math.sin(angle + total * 0.21) * (1.3 + index * 0.1));
            curvedDoubleStream(level, rib, orbitPoint, BONE_WHITE, BONE_GOLD,
                    12, 0.10 + bone * 0.01, 0.55);
            curvedDoubleStream(level, orbitPoint, target, BONE_GOLD, CORPSE_BLACK,
                    8, 0.07, 0.28);
        }
    }

    /**
     * The corpse's index cycles the effect: index % 3 of 0 is ash only, 1 is bone white with a
     * skeleton, 2 is black with a ground ring; the debris count grows by 2 per index.
     */
    private static void corpseCollapse(ServerLevel level, CultivatorCorpseEntity corpse, int index) {
        Vec3 source = corpse.position().add(0, corpse.getBbHeight() * 0.46, 0);
        ParticleOptions remains = index % 3 == 0 ? ModParticles.BLACK_FLAME_ASH.get()
                : index % 3 == 1 ? BONE_WHITE : CORPSE_BLACK;
        level.sendParticles(remains, source.x, source.y, source.z, 18 + index * 2,
                0.34, corpse.getBbHeight() * 0.34, 0.34, 0.018);
        if (index % 3 == 1) {
            drawInternalSkeleton(level, corpse, BONE_WHITE, CORPSE_GRAY, false);
        } else if (index % 3 == 2) {
            irregularGroundFront(level, surfacePoint(level, corpse.position()), CORPSE_BLACK,
                    0.82, 16, 0.010, 0.08);
        }
    }

    /**
     * A horizontal ring at the feet and a vertical ring at the chest, turning in opposite
     * directions at 0.16 rad per game tick.
     */
    private static void oppositeBodyRings(ServerLevel level, LivingEntity body,
                                          ParticleOptions color) {
        Basis b = bodyBasis(body);
        Vec3 floor = surfacePoint(level, body.position()).add(0, 0.04, 0);
        Vec3 chest = body.position().add(0, body.getBbHeight() * 0.62, 0);
        double spin = level.getGameTime() * 0.16;
        // Ring radii follow the body's width but never drop below 0.48 on the ground or 0.34 at
        // the chest.
        orientedRingPhase(level, floor, b.right, b.forward, color,
                Math.max(0.48, body.getBbWidth() * 0.72), 16, spin);
        orientedRingPhase(level, chest, b.right, b.up, color,
                Math.max(0.34, body.getBbWidth() * 0.58), 14, -spin);
    }

    // ── Generic geometry and helpers ─────────────────────────────────────────

    private static void irregularArc(ServerLevel level, Vec3 center, Basis b, ParticleOptions color,
                                     double radius, int points, double outward, double jitter) {
        // Sweeps 1.44 times pi radians around the center, with the angle measured from forward
        // toward right; a single point uses t = 0 instead of dividing by zero.
        for (int i = 0; i < points; i++) {
            double t = i / (double) Math.max(1, points - 1);
            double azimuth = -2.261946710584651 + t * Math.PI * 1.44;
            // The radius wobbles between 74% and 98% of radius with a fixed per-index sine, so the
            // arc is ragged yet the same on every call.
            double localRadius = radius * (0.86 + 0.12 * Math.sin(i * 1.73));
            Vec3 horizontal = b.forward.scale(Math.cos(azimuth)).add(b.right.scale(Math.sin(azimuth))).normalize();
            Vec3 point = center.add(horizontal.scale(localRadius)).add(0, Math.sin(i * 2.11) * jitter, 0);
            directed(level, color, point, horizontal.scale(outward));
        }
    }

    /**
     * Each ring point is snapped to the surface on its own, so the ring follows the terrain; the
     * radius wobbles by plus or minus unevenness, and a negative outward speed makes the ring
     * contract.
     */
    private static void irregularGroundFront(ServerLevel level, Vec3 center, ParticleOptions color,
                                             double radius, int points, double outward, double unevenness) {
        // A non-integer harmonic keeps the ring from being a perfect circle.
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            // The center.x term shifts the wobble with the ring's position, so rings at different
            // spots are not identical.
            double localRadius = radius + Math.sin(i * 2.17 + center.x * 0.19) * unevenness;
            Vec3 horizontal = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 ground = surfacePoint(level, center.add(horizontal.scale(localRadius))).add(0, 0.035, 0);
            directed(level, color, ground, horizontal.scale(outward));
        }
    }

    /**
     * Measures only the horizontal distance, so the end point's height is ignored and every sample
     * is snapped to the surface; 3 blocks at spacing 0.18 gives 17 samples at distances 0 to 2.88.
     */
    private static void dragGroundLine(ServerLevel level, Vec3 from, Vec3 to,
                                       ParticleOptions color, double spacing) {
        Vec3 horizontalDelta = to.subtract(from);
        double length = horizontalDelta.horizontalDistance();
        if (length < 1.0e-4) return;
        Vec3 direction = new Vec3(horizontalDelta.x, 0, horizontalDelta.z).normalize();
        for (double distance = 0; distance <= length; distance += spacing) {
            Vec3 sample = surfacePoint(level, from.add(direction.scale(distance))).add(0, 0.025, 0);
            level.sendParticles(color, sample.x, sample.y, sample.z, 1, 0.006, 0.006, 0.006, 0.0);
        }
    }

    /**
     * Scans the block column from 5 above the point down to 13 below it (19 blocks) for the first
     * non-air block with air directly above, returning a point 0.02 above that block's top with
     * the original x and z.
     */
    private static Vec3 surfacePoint(ServerLevel level, Vec3 approximate) {
        int x = Mth.floor(approximate.x);
        int z = Mth.floor(approximate.z);
        int startY = Mth.floor(approximate.y) + 5;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, startY, z);
        for (int y = startY; y >= startY - 18; y--) {
            cursor.setY(y);
            BlockState state = level.getBlockState(cursor);
            // Any non-air state counts, including fluids and plants, so a water surface with air
            // above is accepted, while a block with water above it is passed over.
            if (!state.isAir() && level.getBlockState(cursor.above()).isAir()) {
                // A point at y 64.3 starts the scan at 69; if block 64 is the first hit, the
                // result y is 65.02.
                return new Vec3(approximate.x, y + 1.02, approximate.z);
            }
        }
        // When no surface is found in range, the point is returned raised by only 0.04.
        return new Vec3(approximate.x, approximate.y + 0.04, approximate.z);
    }

    private static void surfaceBlockDust(ServerLevel level, Vec3 surface, int count) {
        // Stepping 0.08 down from a surfacePoint result (block top + 1.02) lands inside the
        // supporting block, such as 64.94 for a surface at 65.02; air below means no dust.
        BlockPos support = BlockPos.containing(surface.x, surface.y - 0.08, surface.z);
        BlockState state = level.getBlockState(support);
        if (!state.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    surface.x, surface.y + 0.04, surface.z, count, 0.10, 0.025, 0.10, 0.012);
        }
    }

    /**
     * Clamps the source into the body's bounding box per axis, giving the box's nearest point, or
     * the source itself when it is inside.
     */
    private static Vec3 closestBodyPoint(LivingEntity body, Vec3 source) {
        double x = Mth.clamp(source.x, body.getBoundingBox().minX, body.getBoundingBox().maxX);
        double y = Mth.clamp(source.y, body.getBoundingBox().minY, body.getBoundingBox().maxY);
        double z = Mth.clamp(source.z, body.getBoundingBox().minZ, body.getBoundingBox().maxZ);
        return new Vec3(x, y, z);
    }

    /**
     * Horizontal frame for an entity: the look vector with its vertical part removed, or, when
     * looking almost straight up or down, a direction built from yaw, so shapes stay upright.
     */
    private static Basis bodyBasis(LivingEntity entity) {
        Vec3 forward = entity.getLookAngle().multiply(1, 0, 1);
        if (forward.lengthSqr() < 1.0e-6) {
            double yaw = Math.toRadians(entity.getYRot());
            // Yaw 0 gives forward (0, 0, 1) and yaw 90 degrees gives (-1, 0, 0).
            forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }
        return basis(forward.normalize());
    }

    /**
     * Places static single particles on a ring spanned by the two given axes, starting at phase;
     * moving the phase each tick makes the ring appear to spin.
     */
    private static void orientedRingPhase(ServerLevel level, Vec3 center, Vec3 right, Vec3 forward,
                                          ParticleOptions color, double radius, int points,
                                          double phase) {
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points + phase;
            Vec3 offset = right.scale(Math.cos(angle)).add(forward.scale(Math.sin(angle)));
            level.sendParticles(color, center.x + offset.x * radius,
                    center.y + offset.y * radius, center.z + offset.z * radius,
                    1, 0.004, 0.004, 0.004, 0.0);
        }
    }

    /**
     * True only for "shiqi_tuxi", "shihou" and "shiwang_zhenhou".
     */
    private static boolean isMouthCast(String ability) {
        return "shiqi_tuxi".equals(ability) || "shihou".equals(ability)
                || "shiwang_zhenhou".equals(ability);
    }

    /**
     * The set that selects neutral qi and bone white in primary and accent.
     */
    private static boolean isBone(String ability) {
        return "shigu_baosheng".equals(ability) || "bumie_gushen".equals(ability)
                || "guyu_fengshen".equals(ability) || "shigu_zaishu".equals(ability)
                || "wangu_guiyi".equals(ability);
    }

    /**
     * The set that selects fire qi and blood qi in primary and accent.
     */
    private static boolean isDrought(String ability) {
        return "chidi_qianli".equals(ability) || "fenxue_hanqi".equals(ability)
                || "tianhan_lingyu".equals(ability) || "bahuo_linshi".equals(ability);
    }

    /**
     * Checked in order: "fudi_shiyu", then the bone set, then the drought set, with dark qi for
     * anything else; the three groups share no names.
     */
    private static ParticleOptions primary(String ability) {
        if ("fudi_shiyu".equals(ability)) return ModParticles.METHOD_QI_WOOD.get();
        if (isBone(ability)) return ModParticles.METHOD_QI_NEUTRAL.get();
        if (isDrought(ability)) return ModParticles.METHOD_QI_FIRE.get();
        return ModParticles.METHOD_QI_DARK.get();
    }

    private static ParticleOptions accent(String ability) {
        if ("fudi_shiyu".equals(ability)) return CORPSE_GREEN;
        if (isBone(ability)) return BONE_WHITE;
        if (isDrought(ability)) return ModParticles.METHOD_QI_BLOOD.get();
        return CORPSE_GREEN;
    }

    /**
     * Twelve particles on a small ring 0.22 behind the mouth, turning 0.24 rad per caster tick,
     * fly into the mouth.
     */
    private static void mouthGather(ServerLevel level, LivingEntity caster, ParticleOptions primary) {
        Basis b = basis(caster.getLookAngle());
        Vec3 mouth = caster.getEyePosition().add(b.forward.scale(0.30));
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * 2.0 * i / 12.0 + caster.tickCount * 0.24;
            Vec3 start = mouth.add(b.right.scale(Math.cos(angle) * 0.38))
                    .add(b.up.scale(Math.sin(angle) * 0.28)).subtract(b.forward.scale(0.22));
            directed(level, i % 3 == 0 ? CORPSE_GREEN : primary, start,
                    mouth.subtract(start).normalize().scale(0.085));
        }
    }

    /**
     * A horizontal ring just above the target's feet, at least 0.65 wide, contracting slowly.
     */
    private static void targetReticle(ServerLevel level, LivingEntity target, ParticleOptions color) {
        Vec3 ring = target.position().add(0, 0.08, 0);
        groundRing(level, ring, color, Math.max(0.65, target.getBbWidth() * 0.8), 12, -0.025);
    }

    /**
     * A horizontal ring at center's height whose points all fly toward center at 0.10, so the disc
     * seems to close in.
     */
    private static void inwardDisc(ServerLevel level, Vec3 center, ParticleOptions color,
                                   double radius, int points) {
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            Vec3 start = center.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            directed(level, color, start, center.subtract(start).normalize().scale(0.10));
        }
    }

    /**
     * Unlike irregularGroundFront, the ring stays at center's height and is not snapped to the
     * terrain.
     */
    private static void groundRing(ServerLevel level, Vec3 center, ParticleOptions color,
                                   double radius, int points, double outwardSpeed) {
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            directed(level, color, center.add(direction.scale(radius)), direction.scale(outwardSpeed));
        }
    }

    /**
     * Ring in the plane of the two given axes; a nonzero outward speed makes it expand or, if
     * negative, contract.
     */
    private static void orientedRing(ServerLevel level, Vec3 center, Vec3 right, Vec3 up,
                                     ParticleOptions color, double radius, int points,
                                     double outwardSpeed) {
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            Vec3 direction = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
            directed(level, color, center.add(direction.scale(radius)), direction.scale(outwardSpeed));
        }
    }

    /**
     * All particles leave the same point at evenly spaced headings; the vertical speed is scaled
     * by 0.30, 0.65, 1.00, 1.35 or 1.70 in turn, so with vertical 0.06 it ranges from 0.018 to
     * 0.102.
     */
    private static void radialBurst(ServerLevel level, Vec3 center, ParticleOptions color,
                                    int count, double horizontal, double vertical) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            double y = ((i % 5) - 2) * vertical * 0.35;
            directed(level, color, center, new Vec3(Math.cos(angle) * horizontal,
                    y + vertical, Math.sin(angle) * horizontal));
        }
    }

    /**
     * Points spin 0.08 rad per game tick, and the height rises and falls twice per circle by up to
     * 28% of the radius; each particle moves along the circle's tangent.
     */
    private static void orbit(ServerLevel level, Vec3 center, ParticleOptions color,
                              double radius, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count + level.getGameTime() * 0.08;
            double y = Math.sin(angle * 2.0) * radius * 0.28;
            Vec3 point = center.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
            Vec3 tangent = new Vec3(-Math.sin(angle), 0.03, Math.cos(angle)).scale(0.045);
            directed(level, color, point, tangent);
        }
    }

    /**
     * Two and a half turns (5 pi radians) from base to base plus height, turning over time with
     * the game tick.
     */
    private static void spiral(ServerLevel level, Vec3 base, double height, double radius,
                               ParticleOptions color, int count) {
        for (int i = 0; i < count; i++) {
            double t = i / (double) Math.max(1, count - 1);
            double angle = t * Math.PI * 5.0 + level.getGameTime() * 0.12;
            Vec3 point = base.add(Math.cos(angle) * radius, t * height, Math.sin(angle) * radius);
            Vec3 tangent = new Vec3(-Math.sin(angle) * 0.035, 0.035, Math.cos(angle) * 0.035);
            directed(level, color, point, tangent);
        }
    }

    /**
     * Places two particles per step, mirrored around a line from start to end lifted into an arch
     * of height curve at the midpoint, and twisted 2.5 turns at radius spread; steps + 1 samples
     * give 2 * (steps + 1) particles.
     */
    private static void curvedDoubleStream(ServerLevel level, Vec3 start, Vec3 end,
                                           ParticleOptions first, ParticleOptions second,
                                           int steps, double spread, double curve) {
        Vec3 delta = end.subtract(start);
        // For coincident endpoints the direction defaults to straight up, and a vertical direction
        // makes the cross product zero, so the side axis falls back to +x.
        Vec3 direction = delta.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : delta.normalize();
        Vec3 side = direction.cross(UP);
        if (side.lengthSqr() < 1.0e-6) side = new Vec3(1, 0, 0); else side = side.normalize();
        Vec3 other = side.cross(direction).normalize();
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            double angle = t * Math.PI * 5.0;
            Vec3 point = start.add(delta.scale(t)).add(0, Math.sin(t * Math.PI) * curve, 0);
            Vec3 offset = side.scale(Math.cos(angle) * spread).add(other.scale(Math.sin(angle) * spread));
            // Both strands drift slowly toward the end at 0.035, which makes the stream appear to
            // flow.
            directed(level, first, point.add(offset), direction.scale(0.035));
            directed(level, second, point.subtract(offset), direction.scale(0.035));
        }
    }

    /**
     * steps + 1 particles with exact endpoints; only interior points get random offsets of up to
     * jitter / 2 on each axis.
     */
    private static void jaggedLine(ServerLevel level, Vec3 start, Vec3 end, ParticleOptions color,
                                   int steps, double jitter) {
        Vec3 delta = end.subtract(start);
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            Vec3 point = start.add(delta.scale(t));
            if (i > 0 && i < steps) {
                point = point.add((level.random.nextDouble() - 0.5) * jitter,
                        (level.random.nextDouble() - 0.5) * jitter,
                        (level.random.nextDouble() - 0.5) * jitter);
            }
            level.sendParticles(color, point.x, point.y, point.z, 1, 0.008, 0.008, 0.008, 0.0);
        }
    }

    /**
     * Evenly spaced static particles from start; the last one can fall short of end by less than
     * spacing, and near-zero lengths draw nothing.
     */
    private static void line(ServerLevel level, Vec3 start, Vec3 end, ParticleOptions color,
                             double spacing) {
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length < 1.0e-5) return;
        Vec3 direction = delta.normalize();
        for (double distance = 0; distance <= length; distance += spacing) {
            Vec3 point = start.add(direction.scale(distance));
            level.sendParticles(color, point.x, point.y, point.z, 1, 0.006, 0.006, 0.006, 0.0);
        }
    }

    /**
     * Points spread evenly over a sphere; when directed, each flies outward from the center,
     * otherwise it stays put.
     */
    private static void sphere(ServerLevel level, Vec3 center, double radius, ParticleOptions color,
                               int count, boolean directed) {
        for (int i = 0; i < count; i++) {
            Vec3 direction = fibonacciDirection(i, count);
            Vec3 point = center.add(direction.scale(radius));
            if (directed) {
                directed(level, color, point, direction.scale(0.055));
            } else {
                level.sendParticles(color, point.x, point.y, point.z, 1, 0.006, 0.006, 0.006, 0.0);
            }
        }
    }

    private static Vec3 fibonacciDirection(int index, int count) {
        // Golden-angle spiral over equal-area y bands gives a nearly uniform covering of the sphere.
        double y = 1.0 - 2.0 * (index + 0.5) / count;
        double ringRadius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        double angle = 3.141592653589793 * (3.0 - Math.sqrt(5.0)) * index;
        return new Vec3(Math.cos(angle) * ringRadius, y, Math.sin(angle) * ringRadius);
    }

    /**
     * Every particle spawned through here appears exactly at position, with no random spread.
     */
    private static void directed(ServerLevel level, ParticleOptions particle, Vec3 position, Vec3 velocity) {
        // count=0 makes dx/dy/dz a velocity vector with speed 1.0 as its multiplier.
        level.sendParticles(particle, position.x, position.y, position.z, 0,
                velocity.x, velocity.y, velocity.z, 1.0);
    }

    /**
     * Orthonormal frame from a direction: a near-zero input becomes +z, and a vertical one gets +x
     * as right. Forward (0, 0, 1) gives right (-1, 0, 0) and up (0, 1, 0).
     */
    private static Basis basis(Vec3 rawForward) {
        Vec3 forward = rawForward.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : rawForward.normalize();
        Vec3 right = forward.cross(UP);
        if (right.lengthSqr() < 1.0e-6) right = new Vec3(1, 0, 0); else right = right.normalize();
        Vec3 up = right.cross(forward).normalize();
        return new Basis(forward, right, up);
    }

    /**
     * Three unit axes used to place shapes relative to an entity's facing.
     */
    private record Basis(Vec3 forward, Vec3 right, Vec3 up) {}
}
