/*
 * Game tests that check the native spell visuals on the "fate_test" structure. They cover the
 * 36-section blade geometry and consumption mask in ExternalQiVfxShape, and byte-exact codec round
 * trips for HigherWeaponPayloads and SpellVfxPayloads. They check that emitter presets read from
 * the bundled spell_emitters.json keep their authored values and spawn volumes. They also check
 * that visuals add no damage, leave blocks alone, keep shield absorption and remove their anchors.
 * Every test ends through helper.succeed(), and two of them do so in a delayed callback. One test
 * changes the mob griefing rule and restores it afterwards.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.entity.IceFxAnchorEntity;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;
import com.example.immortal_cultivation_mod.spell.DielangShield;

import io.netty.buffer.Unpooled;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.joml.Vector4f;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class NativeSpellVfxGameTests {
    /**
     * Walks the 36 sections of a radius-4 blade and checks that their spans tile the normalized
     * range from -1 to 1 with no gaps. It then checks that each span maps back to its own index
     * and that only the removed section reads as inactive. Finally it checks that a later effect
     * replaces an earlier one only when the trailing id matches.
     */
    @GameTest(template = "fate_test")
    public static void qiParticlesMapOneToOneToVisibleFragments(GameTestHelper helper) {
        double radius = 4;
        // Clearing section 18 gives a mask with exactly one consumed piece, so every other index
        // must stay active.
        ExternalQiVfxShape.BladeMask active = ExternalQiVfxShape.allSections(radius).without(18);
        // Starting at -1 forces the first span to begin exactly at the left tip.
        double previousEnd = -1;
        for (int index = 0; index < ExternalQiVfxShape.sectionCount(radius); index++) {
            double start = ExternalQiVfxShape.particleStart(radius, index);
            double end = ExternalQiVfxShape.particleEnd(radius, index);
            // The 1e-9 tolerance absorbs floating rounding but still rejects any gap or overlap
            // between spans, and end > start rejects empty spans.
            helper.assertTrue(Math.abs(start - previousEnd) < 0.000000001D && end > start,
                    "Particle collision and VFX spans cover the blade without gaps or overlaps");
            // The midpoint is probed because a shared boundary could be claimed by either
            // neighbour.
            helper.assertTrue(ExternalQiVfxShape.section(radius, (start + end) * 0.5D) == index,
                    "Each visible strip maps to exactly its own invisible particle");
            helper.assertTrue(ExternalQiVfxShape.sectionActive(active, radius, (start + end) * 0.5D) == (index != 18),
                    "Consuming one particle hides only its own VFX strip");
            previousEnd = end;
        }
        // After the loop, the last span's end must land on 1, the opposite tip.
        helper.assertTrue(Math.abs(previousEnd - 1) < 0.000000001D,
                "Particle coverage reaches the opposite pointed tip");

        ResourceLocation dimension = helper.getLevel().dimension().location();
        HigherWeaponPayloads.Visual shape = HigherWeaponPayloads.Visual.QI_LEVEL;
        // The first and update effects share id 42 but differ in positions, in the integer after
        // the radius and in the mask. The other effect differs from first only in its mask and its
        // id, 43, so the replace check depends on the id.
        HigherWeaponPayloads.SkillEffect first = new HigherWeaponPayloads.SkillEffect(
                dimension, shape, Vec3.ZERO, new Vec3(0, 0, 1), 4, 1, 0xFFFFFF,
                ExternalQiVfxShape.allSections(4), 42);
        HigherWeaponPayloads.SkillEffect update = new HigherWeaponPayloads.SkillEffect(
                dimension, shape, new Vec3(0, 0, 1), new Vec3(0, 0, 2), 4, 2, 0xFFFFFF,
                active, 42);
        HigherWeaponPayloads.SkillEffect other = new HigherWeaponPayloads.SkillEffect(
                dimension, shape, Vec3.ZERO, new Vec3(0, 0, 1), 4, 1, 0xFFFFFF,
                active, 43);
        helper.assertTrue(update.replaces(first) && !update.replaces(other),
                "Consumed-fragment updates replace only the matching projectile's old VFX");

        // An all-clear mask means no section is left, so emptyBlade() must report true while the
        // effect still replaces the id-42 update.
        HigherWeaponPayloads.SkillEffect stopped = new HigherWeaponPayloads.SkillEffect(
                dimension, shape, Vec3.ZERO, new Vec3(0, 0, 1), 4, 3, 0xFFFFFF,
                new ExternalQiVfxShape.BladeMask(0L, 0L), 42);
        helper.assertTrue(stopped.replaces(update) && stopped.emptyBlade(),
                "Fully consumed particles clear the prior visual immediately");
        helper.succeed();
    }

    /**
     * Checks the geometry shared by collision and rendering. The section count stays at 36 for any
     * radius, the tip grows with thickness and the taper is symmetric and monotone. The side axes
     * are unit vectors perpendicular to forward, and crescent points stay inside bounds. The test
     * ends with a codec round trip for every Visual shape.
     */
    @GameTest(template = "fate_test")
    public static void externalQiGeometryAndPacketStayAtConfirmedHitPath(GameTestHelper helper) {
        helper.assertTrue(ExternalQiVfxShape.sectionCount(4) == 36
                        && ExternalQiVfxShape.sectionCount(32) == 36,
                "All slash sizes use 36 independent invisible particles");
        ExternalQiVfxShape.BladeMask pieces = ExternalQiVfxShape.allSections(32).without(2);
        // Index 36 is one past the last section, so it must read as inactive rather than wrapping
        // around or reading into unused bits.
        helper.assertTrue(!pieces.active(2) && pieces.active(0) && pieces.active(35) && !pieces.active(36),
                "Particle mask consumes only the selected piece");

        double previousTip = 0;
        // Radii ascend, so the check that each tip is longer than the one before proves strict
        // growth with radius.
        for (double radius : new double[]{0.2D, 2D, 8D, 32D}) {
            double tip = ExternalQiVfxShape.tipExtension(radius);
            helper.assertTrue(tip > previousTip, "Thicker blades get longer tips");
            previousTip = tip;
            helper.assertTrue(ExternalQiVfxShape.bladeTaper(radius, 0) == 1
                            && ExternalQiVfxShape.bladeTaper(radius, 1) == 0
                            && ExternalQiVfxShape.bladeTaper(radius, -1) == 0,
                    "Shared blade silhouette keeps a full middle and sharp endpoints");
            // Starts at 1, the width just asserted at the centre, so the first sample may not
            // exceed the middle.
            double previousWidth = 1;
            for (int step = 1; step <= 100; step++) {
                double normalizedDistance = step / 100D;
                double width = ExternalQiVfxShape.bladeTaper(radius, normalizedDistance);
                // Exact equality with the mirrored sample requires both tips to be computed
                // identically, not merely within a tolerance.
                helper.assertTrue(width <= previousWidth && width >= 0
                                && width == ExternalQiVfxShape.bladeTaper(radius, -normalizedDistance),
                        "Both tips narrow continuously without flaring back out");
                previousWidth = width;
            }
        }
        // The forward vectors include straight up and straight down, where forward is parallel to
        // the world Y axis, plus one oblique normalized vector.
        Vec3[] directions = {
                new Vec3(0, 0, 1), new Vec3(0, 1, 0), new Vec3(0, -1, 0),
                new Vec3(1, 0.7D, -0.3D).normalize()
        };
        for (Vec3 forward : directions) {
            for (int orientation = 0; orientation < 3; orientation++) {
                Vec3 up = ExternalQiVfxShape.axis(forward, orientation);
                helper.assertTrue(Math.abs(up.length() - 1) < 0.000001
                                && Math.abs(up.dot(forward)) < 0.000001,
                        "Vertical and diagonal attack axes remain finite and perpendicular");
                for (double radius : new double[]{0.2D, 2D, 32D}) {
                    // The centre sits far from the origin so that a crescent returning local
                    // rather than world coordinates would fail the equality.
                    Vec3 center = new Vec3(123, 65, -48);
                    helper.assertTrue(ExternalQiVfxShape.crescent(center, forward, up, radius, 0).equals(center),
                            "Blade center stays on the server projectile position");
                    for (int step = 0; step <= 32; step++) {
                        // Samples run from -1 to 1 in steps of 1/16; for example, step 8 gives
                        // -0.5 and step 32 gives 1.
                        double normalizedDistance = -1D + step / 16D;
                        Vec3 offset = ExternalQiVfxShape.crescent(center, forward, up, radius,
                                normalizedDistance).subtract(center);
                        // Along the up axis the offset must stay within bladeReach. Along forward
                        // it must lie between 0.9 blocks behind and the centre, so the crescent
                        // only bends backward and never leads the projectile.
                        helper.assertTrue(Math.abs(offset.dot(up)) <= ExternalQiVfxShape.bladeReach(radius) + 0.000001
                                        && offset.dot(forward) >= -0.900001
                                        && offset.dot(forward) <= 0.000001,
                                "Crescent stays inside the extended blade reach and swept collision depth");
                    }
                }
            }
        }

        // One buffer is reused for every case and is released in finally, so the Netty memory is
        // freed even when an assertion throws.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        try {
            for (HigherWeaponPayloads.Visual shape : HigherWeaponPayloads.Visual.values()) {
                // The patterns cover empty, single-bit, two-bit, all-ones, sign-bit-only and
                // alternating words. Passing ~bits as the second word means both longs of the mask
                // are exercised with different values.
                for (long bits : new long[]{0L, 1L, 2L, 4L, 5L, -1L, Long.MIN_VALUE, 0x5555555555555555L}) {
                    HigherWeaponPayloads.SkillEffect expected = new HigherWeaponPayloads.SkillEffect(
                            helper.getLevel().dimension().location(), shape,
                            new Vec3(1, 2, 3), new Vec3(2, 3, 4), 32,
                            1234, 0xE45B70, new ExternalQiVfxShape.BladeMask(bits, ~bits), 123);
                    HigherWeaponPayloads.SkillEffect.CODEC.encode(buffer, expected);
                    helper.assertTrue(expected.equals(HigherWeaponPayloads.SkillEffect.CODEC.decode(buffer)),
                            "Both old and new VFX packets preserve world positions, radius, timing and method color");
                    // Clearing resets the read and write indices so that each encode starts from
                    // an empty buffer.
                    buffer.clear();
                }
            }
        } finally {
            buffer.release();
        }
        helper.succeed();
    }

    /**
     * The check runs 18 ticks in, well inside the 35-tick timeout.
     */
    @GameTest(template = "fate_test", timeoutTicks = 35)
    public static void externalQiStillDamagesOnceAndStopsAtWalls(GameTestHelper helper) {
        // Two identical lanes are set up: the lane at x=3 is open, and the lane at x=8 has a stone
        // wall at z=5 between the owner at z=2 and the target at z=7.
        Zombie owner = (Zombie) helper.spawn(EntityType.ZOMBIE, new BlockPos(3, 3, 2));
        // Disabling AI and gravity keeps both mobs fixed, so the slash path is deterministic.
        owner.setNoAi(true);
        owner.setNoGravity(true);
        Cow target = (Cow) helper.spawn(EntityType.COW, new BlockPos(3, 3, 7));
        target.setNoAi(true);
        target.setNoGravity(true);

        Zombie blockedOwner = (Zombie) helper.spawn(EntityType.ZOMBIE, new BlockPos(8, 3, 2));
        blockedOwner.setNoAi(true);
        blockedOwner.setNoGravity(true);
        Cow blockedTarget = (Cow) helper.spawn(EntityType.COW, new BlockPos(8, 3, 7));
        blockedTarget.setNoAi(true);
        blockedTarget.setNoGravity(true);
        // Health is captured before launch so that the later comparison measures only the slash's
        // effect.
        float initialHealth = target.getHealth();
        float blockedInitialHealth = blockedTarget.getHealth();
        // The wall is three blocks wide (x 7 to 9) and four tall (y 3 to 6), which fully covers
        // the blocked lane's line of fire.
        for (int x = 7; x <= 9; x++) {
            for (int y = 3; y <= 6; y++) {
                helper.setBlock(new BlockPos(x, y, 5), Blocks.STONE);
            }
        }
        // Mob griefing is switched off only while the slashes launch, and the original value is
        // restored in finally so that other tests sharing the server see their usual rules.
        GameRules.BooleanValue mobGriefing = helper.getLevel().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean originalGriefing = mobGriefing.get();
        try {
            mobGriefing.set(false, helper.getLevel().getServer());
            helper.assertTrue(WeaponQiSlashEntity.releaseNpc(owner, target, 12, 3, 0.8D, "water", 0, false),
                    "Normal slash launches with native VFX");
            helper.assertTrue(WeaponQiSlashEntity.releaseNpc(blockedOwner, blockedTarget, 12, 3, 0.8D, "fire", 1, false),
                    "Wall-bound slash launches with native VFX");
        } finally {
            mobGriefing.set(originalGriefing, helper.getLevel().getServer());
        }
        // The 18-tick delay gives the slashes time to cross the five-block gap before health and
        // blocks are inspected.
        helper.runAfterDelay(18, () -> {
            // The target must end at exactly its starting health minus 3 (within 0.001), so a
            // second hit would fail the check.
            helper.assertTrue(Math.abs(target.getHealth() - (initialHealth - 3)) < 0.001F,
                    "Visual upgrade retains exactly one three-damage hit");
            helper.assertTrue(blockedTarget.getHealth() == blockedInitialHealth,
                    "Native VFX cannot cause damage through terrain");
            // (8, 4, 5) is inside the wall, so it stays stone only if the slash destroyed no
            // blocks there.
            helper.assertTrue(helper.getBlockState(new BlockPos(8, 4, 5)).is(Blocks.STONE),
                    "Non-destructive slash still leaves walls intact");
            helper.succeed();
        });
    }

    /**
     * Parses the bundled emitter JSON and checks the authored values that must survive conversion:
     * profile names, emitter counts, emission rates, scales, lifetimes, the beam geometry and the
     * trail colour gradient.
     */
    @GameTest(template = "fate_test")
    public static void authoredEmitterScaleAndTimingSurviveConversion(GameTestHelper helper) throws Exception {
        // Try-with-resources closes the reader and the resource stream even if a parse or an
        // assertion fails.
        try (InputStreamReader reader = new InputStreamReader(
                SpellEmitterPresets.class.getResourceAsStream("/assets/immortal_cultivation_mod/vfx/spell_emitters.json"),
                StandardCharsets.UTF_8)) {
            Map<String, List<SpellEmitterPresets.Definition>> profiles = SpellEmitterPresets.read(reader);
            // Comparing against an exact set fails on both missing and extra profile names.
            helper.assertTrue(profiles.keySet().equals(Set.of(
                            "fireball", "flying_sword", "ball", "beam", "lingbeng", "meditating", "puddle",
                            "rage3", "water1", "water2", "water3", "ice1", "ice2")),
                    "All thirteen previously used effects are present");
            // Thirteen profiles hold 14 definitions because "ball" holds two, the second of which
            // is read below.
            helper.assertTrue(profiles.values().stream().mapToInt(List::size).sum() == 14,
                    "The light projectile retains both its particle emitter and beam");

            // A fixed seed makes fractional emission repeatable, so the count of 50 is
            // deterministic.
            RandomSource random = RandomSource.create(9814);
            SpellEmitterPresets.Definition meditation = profiles.get("meditating").getFirst();
            int spawned = 0;
            // Fifty particles over 100 ticks means an average of 0.5 per tick, produced by
            // per-tick fractional emission.
            for (int tick = 0; tick < 100; tick++) {
                spawned += meditation.emissionCount(tick, random);
            }
            helper.assertTrue(spawned == 50 && meditation.lifetime[0] == 50F,
                    "Fractional emission is per tick, and particle lifetime is fifty ticks");

            SpellEmitterPresets.Definition puddle = profiles.get("puddle").getFirst();
            helper.assertTrue(puddle.emissionCount(0, random) == 80
                            && puddle.scale[0] == 2F && puddle.offset().y == -0.5,
                    "Puddle retains its density, scale and ground offset");

            for (int tier = 1; tier <= 3; tier++) {
                SpellEmitterPresets.Definition shield = profiles.get("water" + tier).getFirst();
                // The expected scale is 2.5 plus half the tier: tier 1 gives 3.0, tier 2 gives 3.5
                // and tier 3 gives 4.0.
                helper.assertTrue(shield.scale[0] == 2.5F + tier * 0.5F && shield.maxParticles == 500
                                && shield.lifetime[0] == 1000F && shield.builtinCircle && shield.rate == 10F,
                        "Shield layers retain their original sphere sizes and particle budget");
            }

            SpellEmitterPresets.Definition beam = profiles.get("beam").getFirst();
            // The authored end point is scaled and then rotated, and the result must be a point 30
            // blocks straight up.
            Vec3 verticalEnd = SpellEmitterPresets.rotate(
                    SpellEmitterPresets.multiply(new Vec3(beam.end[0], beam.end[1], beam.end[2]), beam.scale),
                    beam.rotation());
            helper.assertTrue(verticalEnd.distanceTo(new Vec3(0, 30, 0)) < 0.0001
                            && Math.abs(beam.width - 0.2F) < 0.00001F && beam.offset().y == -10.0,
                    "Fortune beam is thirty blocks tall with its original narrow width and eye-relative offset");
            // Index 1 is the second "ball" definition, the beam kept alongside the particle
            // emitter.
            SpellEmitterPresets.Definition lightProjectile = profiles.get("ball").get(1);
            helper.assertTrue(lightProjectile.beam() && lightProjectile.width == 1.5F
                            && lightProjectile.end[2] == -3,
                    "Light projectile retains the broad white beam instead of the replacement orb");
            SpellEmitterPresets.Definition flyingSword = profiles.get("flying_sword").getFirst();
            // The trail's lifetime multiplied by the particle lifetime must come to 30 ticks, with
            // one particle that never moves.
            helper.assertTrue(flyingSword.maxParticles == 1 && flyingSword.speed[0] == 0
                            && Math.abs(flyingSword.trail.lifetime * flyingSword.lifetime[0] - 30) < 0.0001F,
                    "Sword trail lasts thirty ticks and follows a single stationary local particle");
            // The gradient is sampled at both ends, and channels are compared on the 0-to-1 float
            // scale, which is why the authored byte is divided by 255.
            Vector4f start = SpellEmitterPresets.gradient(flyingSword.trail.color, 0, 0);
            Vector4f finish = SpellEmitterPresets.gradient(flyingSword.trail.color, 1, 0);
            helper.assertTrue(Math.abs(start.x - 0x43 / 255F) < 0.0001F
                            && finish.x == 1 && finish.y == 1 && finish.z == 1,
                    "Authored blue-to-white trail gradient is preserved");
        }
        helper.succeed();
    }

    /**
     * Draws 2048 spawns from three shapes (the water sphere, the flat puddle disc and the fireball
     * cone) and checks their positions and velocities against the authored volumes.
     */
    @GameTest(template = "fate_test")
    public static void nativeEmitterShapesMatchAuthoredVolumes(GameTestHelper helper) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(
                SpellEmitterPresets.class.getResourceAsStream("/assets/immortal_cultivation_mod/vfx/spell_emitters.json"),
                StandardCharsets.UTF_8)) {
            Map<String, List<SpellEmitterPresets.Definition>> profiles = SpellEmitterPresets.read(reader);
            // A fixed seed keeps the statistical mean check repeatable.
            RandomSource random = RandomSource.create(0x820EA);
            double sphereRadiusSquared = 0;
            for (int i = 0; i < 2048; i++) {
                SpellEmitterPresets.Spawn sphere = profiles.get("water1").getFirst().spawn(random);
                // Squared distances are summed to compare their mean with that of a uniform ball.
                sphereRadiusSquared += sphere.position().lengthSqr();
                helper.assertTrue(sphere.position().length() <= 0.500001
                                && Math.abs(sphere.velocity().length() - 0.00005) < 0.0000001,
                        "Water fills the sphere volume at the original very slow speed");

                SpellEmitterPresets.Spawn circle = profiles.get("puddle").getFirst().spawn(random);
                // Exact y == 0 for both position and velocity keeps every puddle particle in one
                // horizontal plane.
                helper.assertTrue(circle.position().y == 0 && circle.position().length() <= 0.500001
                                && circle.velocity().y == 0,
                        "Puddle remains flat and expands horizontally");

                SpellEmitterPresets.Spawn cone = profiles.get("fireball").getFirst().spawn(random);
                // The velocity must have length 0.5 and point within 10 degrees of +Y, which means
                // its normalized y is at least cos 10° (about 0.985).
                helper.assertTrue(cone.position().y == 0 && cone.position().length() <= 0.100001
                                && Math.abs(cone.velocity().length() - 0.5) < 0.000001
                                && cone.velocity().normalize().y >= Math.cos(Math.toRadians(10)) - 0.000001,
                        "Fireball particles stay inside the authored ten-degree emission cone");
            }
            // For points uniform in a ball of radius R, the mean squared distance is 3R²/5. With R
            // = 0.5 that gives 0.15, whereas a shell would give 0.25 and clustering at the centre
            // would give less.
            helper.assertTrue(Math.abs(sphereRadiusSquared / 2048 - 0.15) < 0.01,
                    "Sphere particles are volume-uniform, rather than concentrated on a shell or at the center");
        }
        helper.succeed();
    }

    /**
     * Round-trips every SpellVfxPayloads.Visual kind with zero and nonzero durations, and a
     * BeamMarkers packet. Each check requires the decoded value to equal the original and the
     * buffer to be fully consumed.
     */
    @GameTest(template = "fate_test")
    public static void visualPacketsPreserveAnchorsAndRemoval(GameTestHelper helper) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), helper.getLevel().registryAccess());
        try {
            for (SpellVfxPayloads.Kind kind : SpellVfxPayloads.Kind.values()) {
                for (int duration : new int[]{0, 30}) {
                    // Only WATER_SHIELD carries an anchor id (42); every other kind sends -1.
                    SpellVfxPayloads.Visual expected = new SpellVfxPayloads.Visual(
                            helper.getLevel().dimension().location(), kind,
                            kind == SpellVfxPayloads.Kind.WATER_SHIELD ? 42 : -1,
                            new Vec3(-12.5, 72, 4.5), 3, duration);
                    SpellVfxPayloads.Visual.CODEC.encode(buffer, expected);
                    helper.assertTrue(expected.equals(SpellVfxPayloads.Visual.CODEC.decode(buffer)),
                            "Start/stop packets retain their exact dimension, anchor, stack and lifetime");
                    // An empty buffer after decode shows that the reader consumed exactly what the
                    // writer produced.
                    helper.assertTrue(!buffer.isReadable(), "Visual packet consumes exactly its own bytes");
                    // Clearing resets both indices so that the next kind is encoded from the
                    // start.
                    buffer.clear();
                }
            }

            SpellVfxPayloads.BeamMarkers beam = new SpellVfxPayloads.BeamMarkers(
                    helper.getLevel().dimension().location(), new int[]{1, 128, 65_000}, 320);
            SpellVfxPayloads.BeamMarkers.CODEC.encode(buffer, beam);
            SpellVfxPayloads.BeamMarkers decoded = SpellVfxPayloads.BeamMarkers.CODEC.decode(buffer);
            // Arrays.equals is needed because a record's generated equals compares array
            // components by reference, so comparing whole records would fail.
            helper.assertTrue(Arrays.equals(beam.entityIds(), decoded.entityIds())
                            && beam.dimension().equals(decoded.dimension()) && decoded.duration() == 320,
                    "Private beam targets and root-adjusted duration survive the network");
            helper.assertTrue(!buffer.isReadable(), "Beam packet consumes exactly its own bytes");
        } finally {
            buffer.release();
        }
        helper.succeed();
    }

    /**
     * Checks Dielang shield stacking and overflow, that native effects leave health and blocks
     * untouched, and that the ice effect creates one tracked anchor which is gone 35 ticks later.
     */
    @GameTest(template = "fate_test", timeoutTicks = 60)
    public static void nativeVisualsPreserveShieldAndCleanUpIce(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pigPos = helper.absolutePos(new BlockPos(3, 2, 3));
        Vec3 center = Vec3.atCenterOf(pigPos);
        // The pig is created and added by hand so that it sits exactly at the block centre in
        // absolute coordinates, which is why it is discarded explicitly in finally.
        Pig pig = EntityType.PIG.create(level);
        pig.setPos(center);
        pig.setNoAi(true);
        level.addFreshEntity(pig);
        try {
            // Each activation triples the remaining shield: 12, then 36, then 108.
            DielangShield.activateNext(pig);
            helper.assertTrue(DielangShield.remaining(pig) == 12, "First stack retains 12 shield");
            DielangShield.activateNext(pig);
            helper.assertTrue(DielangShield.remaining(pig) == 36, "Second stack retains 36 shield");
            DielangShield.activateNext(pig);
            helper.assertTrue(DielangShield.remaining(pig) == 108, "Third stack retains 108 shield");
            // Absorbing 120 against 108 of shield leaves 120 − 108 = 12 excess and no shield.
            helper.assertTrue(DielangShield.absorb(pig, 120F) == 12 && !DielangShield.hasShield(pig),
                    "Breaking the final shield stops it and passes only excess damage");

            // Stone under the pig makes any block placed or removed by the effects detectable.
            level.setBlockAndUpdate(pigPos.below(), Blocks.STONE.defaultBlockState());
            // Health is recorded after the shield checks, so the comparison isolates the visual
            // effects.
            float remainingHealth = pig.getHealth();
            NativeSpellEffects.lingbengExplosion(level, center, 4);
            NativeSpellEffects.puddle(level, center.x, pigPos.getY(), center.z);
            NativeSpellEffects.removePuddle(level, pigPos);
            NativeSpellEffects.deadSkeletonPressure(level, pigPos);
            helper.assertTrue(pig.getHealth() == remainingHealth
                            && level.getBlockState(pigPos.below()).is(Blocks.STONE),
                    "VFX do not add damage or place/delete gameplay blocks");
        } finally {
            // Clearing the shield and discarding the pig in finally leaves no state behind if an
            // assertion throws.
            DielangShield.clear(pig);
            pig.discard();
        }

        NativeSpellEffects.iceImpact(level, center.x, center.y, center.z);
        // The anchor is searched for in the pig's block inflated by one in each direction, which
        // surrounds the impact point.
        List<IceFxAnchorEntity> anchors = level.getEntitiesOfClass(
                IceFxAnchorEntity.class, new AABB(pigPos).inflate(1));
        helper.assertTrue(anchors.size() == 1, "Ice effect has one native tracked anchor");
        IceFxAnchorEntity anchor = anchors.getFirst();
        // Waiting 35 ticks outlasts the asserted 30-tick lifetime, and the wait still fits inside
        // the 60-tick timeout.
        helper.runAfterDelay(35, () -> {
            helper.assertTrue(anchor.isRemoved(), "Ice effect disappears after its 30-tick lifetime");
            helper.succeed();
        });
    }
}
