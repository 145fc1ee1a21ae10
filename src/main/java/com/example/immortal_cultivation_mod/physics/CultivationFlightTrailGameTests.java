/*
 * Game tests that drive CultivationFlightTrail with scripted samples and check its ordering,
 * bounds, teleport breaks and side-axis continuity. They then check the eligibility, colour and
 * emission-speed rules of CultivationFlightVisuals, and a round trip through the trail payload
 * codec. Tests share no state: each builds its own trail, buffer, players or entities in the
 * helper's level. Each calls helper.succeed only after its last assertion, since a failed
 * assertion throws first. The fake-player cases start from the airbornePlayer fixture.
 */
package com.example.immortal_cultivation_mod.physics;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.network.CultivationFlightPayloads;
import com.example.immortal_cultivation_mod.spell.CultivationFlightVisuals;
import com.example.immortal_cultivation_mod.spell.HantiBingqin;
import com.example.immortal_cultivation_mod.spell.YufengJue;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Verifies the real-time wake's ordered path, defensive bounds, teleport boundary and stable vertical
 * ribbon orientation without depending on rendered pixels.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class CultivationFlightTrailGameTests {
    @GameTest(template = "fate_test")
    public static void trailRecordsTurnsAndFadesWhereMovementStopped(GameTestHelper helper) {
        CultivationFlightTrail trail = new CultivationFlightTrail();
        // Twenty samples along x at 0.8 blocks per tick reach x = 15.2, then fifteen along z from
        // that corner reach z = 12. That is about 27.2 blocks of path, under MAX_LENGTH and inside
        // the 40-tick lifetime, so the whole L-shaped path survives.
        for (int i = 0; i < 20; i++) trail.sample(new Vec3(i * 0.8, 5.0, 0.0), i);
        for (int i = 20; i < 35; i++) trail.sample(new Vec3(15.2, 5.0, (i - 19) * 0.8), i);
        // A null head never connects, so points returns the raw sampled path. The newest point at
        // z = 12, together with older ones on z = 0 with x below 8, shows the corner was kept.
        List<Vec3> points = trail.points(null);
        helper.assertTrue(
                points.stream().anyMatch(point -> point.x < 8.0 && point.z == 0.0)
                        && points.getFirst().z > 10.0,
                "Turning preserves the old world-space path instead of rotating a straight beam");
        helper.assertTrue(trail.length() > 20.0, "Normal flight creates the long reference wake");
        Vec3 stop = points.getFirst();
        // Resampling the same position only prunes, so lastMovement stays at tick 34. At tick 53
        // that is 19 ticks ago, past the 16-tick fade, so opacity is 0.
        for (int i = 35; i <= 53; i++) trail.sample(stop, i);
        helper.assertTrue(trail.opacity(53.0) == 0.0F, "Hovering cannot refresh a stationary glowing trail");
        helper.assertTrue(trail.points(null).getFirst().equals(stop), "A stopped wake stays where emitted");
        // At tick 100 even the newest sample, from tick 34, is 66 ticks old, beyond LIFETIME, so
        // every sample is removed.
        trail.prune(100L);
        helper.assertTrue(trail.size() == 0, "Old samples are eventually removed");
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void trailBoundsAndTeleportDoNotCreateMapSpanningRibbons(GameTestHelper helper) {
        CultivationFlightTrail trail = new CultivationFlightTrail();
        // Each tick moves 2 blocks, within MAX_STEP, so no teleport break occurs. The length trim
        // then leaves 22 samples spanning 42 blocks, inside both limits.
        for (int i = 0; i < 300; i++) trail.sample(new Vec3(i * 2, 0.0, 0.0), i);
        helper.assertTrue(
                trail.size() <= CultivationFlightTrail.MAX_POINTS
                        && trail.length() <= CultivationFlightTrail.MAX_LENGTH,
                "High-speed trails have bounded geometry and length");
        // This point is thousands of blocks away, so the trail clears and restarts with it alone.
        // One sample makes no segment, so opacity reports 0 even though movement was just
        // recorded.
        trail.sample(new Vec3(9000.0, 100.0, 9000.0), 300L);
        helper.assertTrue(trail.size() == 1 && trail.opacity(300.0) == 0.0F,
                "Teleport starts a new wake without joining distant points");
        // A NaN coordinate fails finite, which clears the trail instead of storing the point.
        trail.sample(new Vec3(Double.NaN, 0.0, 0.0), 301L);
        helper.assertTrue(trail.size() == 0, "Invalid motion cannot reach the vertex buffer");
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void wakeVisibilityRequiresAContinuousNonCollapsedPath(GameTestHelper helper) {
        CultivationFlightTrail trail = new CultivationFlightTrail();
        // Three samples about a block apart form a short connected path whose head is (2, 6, 1).
        trail.sample(new Vec3(0.0, 6.0, 0.0), 0L);
        trail.sample(new Vec3(1.0, 6.0, 0.0), 1L);
        trail.sample(new Vec3(2.0, 6.0, 1.0), 2L);
        List<Vec3> oldPoints = trail.points(null);
        Vec3 destination = new Vec3(400.0, 60.0, -300.0);
        // The destination is hundreds of blocks from the head, beyond MAX_STEP, so the trail must
        // neither connect to it nor move its head there when asked for points.
        helper.assertTrue(!trail.connectedTo(destination),
                "A teleported player cannot be hidden by an old wake before the next sample");
        helper.assertTrue(trail.points(destination).equals(oldPoints),
                "Interpolation cannot move the old wake's head across the teleport");
        // Sampling the destination clears the old path and leaves one sample, so the head connects
        // but there is no segment and no opacity.
        trail.sample(destination, 3L);
        helper.assertTrue(trail.connectedTo(destination) && !trail.hasVisibleSegment(destination)
                        && trail.opacity(3.0) == 0.0F,
                "One fresh teleport sample cannot replace the visible player");
        Vec3 next = destination.add(1.0, 0.0, 0.0);
        // One block of travel gives two samples. With next as head, the older destination sample
        // lies 1 block away, so a segment shows and the fresh movement makes opacity positive.
        trail.sample(next, 4L);
        helper.assertTrue(trail.hasVisibleSegment(next) && trail.opacity(4.0) > 0.0F,
                "Movement after the teleport starts a fresh visible wake");
        // With destination as head, the newest sample is replaced by a point equal to the older
        // one, so points drops it as a duplicate and only one point remains.
        helper.assertTrue(!trail.hasVisibleSegment(destination) && trail.points(destination).size() == 1,
                "Interpolation onto the previous sample cannot hide a player behind a collapsed segment");
        Vec3 turn = next.add(0.0, 0.0, 1.0);
        // Samples are now turn, next and destination. Head next replaces turn, the middle next is
        // dropped as a duplicate, leaving next and destination, and destination is still 1 block
        // from the head.
        trail.sample(turn, 5L);
        helper.assertTrue(trail.hasVisibleSegment(next) && trail.points(next).size() == 2,
                "A longer turned wake remains visible when its interpolated head overlaps one sample");
        Vec3 invalid = new Vec3(Double.NaN, 60.0, -300.0);
        // NaN in the head fails finite, so connectedTo is false and points returns the same path
        // as for a null head.
        helper.assertTrue(!trail.connectedTo(invalid) && trail.points(invalid).equals(trail.points(null)),
                "An invalid interpolated position never connects or warps the sampled path");
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void verticalFlightBasisStaysFiniteAndDoesNotFlip(GameTestHelper helper) {
        // previous starts null, so the first call builds its axis from the fallback cross product,
        // and each later call is seeded with the last result.
        Vec3 previous = null;
        for (int i = 0; i <= 80; i++) {
            // Pitch sweeps from 0 to pi in 81 steps, turning the tangent from +x up through
            // vertical to -x. The small z term keeps it from lying exactly in the xy plane.
            double pitch = i * Math.PI / 80.0;
            Vec3 tangent = new Vec3(Math.cos(pitch), Math.sin(pitch), 0.001).normalize();
            Vec3 side = CultivationFlightTrail.side(tangent, previous);
            // Each axis must be unit length and perpendicular to its tangent within 1e-5. A
            // positive dot product with the previous axis means consecutive axes never point to
            // opposite sides.
            helper.assertTrue(CultivationFlightTrail.finite(side)
                            && Math.abs(side.length() - 1.0) < 1.0E-5
                            && Math.abs(side.dot(tangent)) < 1.0E-5,
                    "Ribbon frame remains perpendicular through climb, apex and descent");
            if (previous != null) helper.assertTrue(previous.dot(side) > 0.0,
                    "Vertical motion does not invert the ribbon frame");
            previous = side;
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void visualDescriptorPreservesWorldIdentityColorAndStop(GameTestHelper helper) {
        // Each payload is encoded and then decoded from the same buffer, so every read takes back
        // what was just written and the buffer is reused across the loop. The finally block
        // releases it even when an assertion throws.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), helper.getLevel().registryAccess());
        try {
            // Speeds 1.3 and 0.0 cover a moving value and the zero value, which the message calls
            // the stop signal.
            for (float flightSpeed : new float[] {1.3F, 0.0F}) {
                CultivationFlightPayloads.Trail payload = new CultivationFlightPayloads.Trail(
                        helper.getLevel().dimension().location(), 123, UUID.randomUUID(),
                        14194943, flightSpeed);
                CultivationFlightPayloads.Trail.CODEC.encode(buffer, payload);
                helper.assertTrue(payload.equals(CultivationFlightPayloads.Trail.CODEC.decode(buffer)),
                        "Observers receive the same dimension, entity UUID, element color and stop signal");
            }
        } finally {
            buffer.release();
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void onlyRealAirborneCultivationFlightReceivesElementalWake(GameTestHelper helper) {
        // A survival fake player in mid-air without any flight effect is the negative baseline.
        FakePlayer player = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "flight-visual-test"));
        player.setGameMode(GameType.SURVIVAL);
        player.setOnGround(false);
        helper.assertTrue(!CultivationFlightVisuals.eligible(player),
                "Falling or walking never creates cultivation trails");
        // Adding YUFENG_JUE makes the player eligible. The following attachment updates change
        // only the spirit roots, so the colour assertions isolate the element lookup. After
        // FROST_FLIGHT is added, the frost colour is expected while the earlier roots are still
        // set.
        player.addEffect(new MobEffectInstance(ModEffects.YUFENG_JUE, 100));
        helper.assertTrue(CultivationFlightVisuals.eligible(player), "Real cultivation flight activates the effect");
        ModAttachments.setData(player, ModAttachments.getData(player).withSpiritRoots(List.of("木"), "天"));
        helper.assertTrue(CultivationFlightVisuals.color(player) == 0x8AFF77,
                "Wood flight matches the green reference");
        ModAttachments.setData(player, ModAttachments.getData(player).withSpiritRoots(List.of("雷"), "天"));
        helper.assertTrue(CultivationFlightVisuals.color(player) == 0xD898FF,
                "Thunder flight matches the purple reference");
        player.addEffect(new MobEffectInstance(ModEffects.FROST_FLIGHT, 100));
        helper.assertTrue(CultivationFlightVisuals.color(player) == 0x91E9FF,
                "Frost flight uses the icy-blue reference");
        // Ground state, game mode and effects are changed one at a time, so each assertion
        // isolates one condition. Landing blocks eligibility, creative mode with the effect still
        // passes, and creative mode with all effects removed does not.
        player.setOnGround(true);
        helper.assertTrue(!CultivationFlightVisuals.eligible(player), "Landing stops emission");
        player.setOnGround(false);
        player.setGameMode(GameType.CREATIVE);
        helper.assertTrue(CultivationFlightVisuals.eligible(player),
                "Explicit flight spells still show their wake in Creative mode");
        player.removeAllEffects();
        helper.assertTrue(!CultivationFlightVisuals.eligible(player), "Vanilla creative flight is excluded");
        helper.succeed();
    }

    /**
     * Survival, airborne and holding a large Qi balance, so each test only adds the flight source
     * it is about.
     */
    private static FakePlayer airbornePlayer(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "flight-skill-test"));
        player.setGameMode(GameType.SURVIVAL);
        player.setOnGround(false);
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(10_000));
        return player;
    }

    @GameTest(template = "fate_test")
    public static void windAndFrostSkillLifecyclesDriveTrailsWithoutJindanFlight(GameTestHelper helper) {
        FakePlayer player = airbornePlayer(helper);
        try {
            // Qi is read after activation, so any later change could only come from the
            // eligibility check.
            YufengJue.activateTimed(player, 100);
            int qi = ModAttachments.getData(player).qi();
            helper.assertTrue(CultivationFlightVisuals.eligible(player),
                    "Timed/talisman wind flight activates the shared wake");
            helper.assertTrue(ModAttachments.getData(player).qi() == qi,
                    "Visual eligibility never charges extra Qi");
            YufengJue.clear(player);
            helper.assertTrue(!CultivationFlightVisuals.eligible(player), "Cancelling wind flight stops the wake");

            // The active cultivation method is set and Qi refilled before toggling frost flight.
            // The finally block clears both skills, so a failed assertion leaves no effect on the
            // fake player.
            ModAttachments.setData(player, ModAttachments.getData(player)
                    .withActiveCultivationMethod("hanti_bingqin").withQi(10_000));
            HantiBingqin.toggleFrostFlight(player);
            helper.assertTrue(CultivationFlightVisuals.eligible(player)
                            && CultivationFlightVisuals.color(player) == 0x91E9FF,
                    "Frost glide uses the same ribbons and icy color without mayfly");
            HantiBingqin.clear(player);
            helper.assertTrue(!CultivationFlightVisuals.eligible(player),
                    "Residual slow falling after frost flight creates no wake");
        } finally {
            YufengJue.clear(player);
            HantiBingqin.clear(player);
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void otherGrantedFlightNeedsActualFlightAndIgnoresOrdinaryFalling(GameTestHelper helper) {
        FakePlayer player = airbornePlayer(helper);
        // mayfly alone is only permission: eligibility also needs flying set and the player off
        // the ground, and once flying is turned off the player counts as merely falling.
        player.getAbilities().mayfly = true;
        helper.assertTrue(!CultivationFlightVisuals.eligible(player),
                "Permission alone is not an active flight skill");
        player.getAbilities().flying = true;
        helper.assertTrue(CultivationFlightVisuals.eligible(player),
                "Unlisted skills granting survival flight receive the same wake");
        player.setOnGround(true);
        helper.assertTrue(!CultivationFlightVisuals.eligible(player),
                "Landing stops an unlisted skill's wake");
        player.setOnGround(false);
        player.getAbilities().flying = false;
        helper.assertTrue(!CultivationFlightVisuals.eligible(player),
                "Falling after flight is disabled does not emit");
        // Spectator mode is checked with YUFENG_JUE present, so the mode alone blocks eligibility
        // even though the spell would otherwise qualify.
        player.setGameMode(GameType.SPECTATOR);
        player.addEffect(new MobEffectInstance(ModEffects.YUFENG_JUE, 100));
        helper.assertTrue(!CultivationFlightVisuals.eligible(player),
                "Spectator mode remains invisible to flight VFX");
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void swordFlightUsesTheMountGroundStateAndEndsOnDismount(GameTestHelper helper) {
        // A ServerPlayer rather than a FakePlayer rides the sword, using the connection of a
        // throwaway airborne fake player.
        ServerPlayer player = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "sword-flight-test"), ClientInformation.createDefault());
        player.connection = airbornePlayer(helper).connection;
        FlyingSwordEntity sword = new FlyingSwordEntity(helper.getLevel(), player, player.position());
        helper.assertTrue(player.startRiding(sword, true), "Fixture rides an actual flying sword");
        // The rider's and the sword's ground flags are set opposite to each other, so the
        // assertions show that the sword's flag decides while mounted. After stopRiding, the
        // player, whose own flag was left grounded, is ineligible even though the sword stays
        // airborne.
        player.setOnGround(true);
        sword.setOnGround(false);
        helper.assertTrue(CultivationFlightVisuals.eligible(player),
                "A stale rider ground flag cannot hide airborne sword trails");
        sword.setOnGround(true);
        helper.assertTrue(!CultivationFlightVisuals.eligible(player),
                "A grounded sword does not emit a flying wake");
        sword.setOnGround(false);
        player.stopRiding();
        helper.assertTrue(!CultivationFlightVisuals.eligible(player), "Dismounting ends sword trails");
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void npcAndFlyingUndeadSkillsShareTheFlightVisuals(GameTestHelper helper) {
        // The NPC is eligible with YUFENG_JUE and not without it, so being airborne alone does not
        // count for NPCs either.
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().create(helper.getLevel());
        npc.setOnGround(false);
        npc.addEffect(new MobEffectInstance(ModEffects.YUFENG_JUE, 100));
        helper.assertTrue(CultivationFlightVisuals.eligible(npc),
                "NPC wind flight is no longer excluded by player-only dispatch");
        npc.removeEffect(ModEffects.YUFENG_JUE);
        helper.assertTrue(!CultivationFlightVisuals.eligible(npc),
                "An airborne NPC without its flight spell is only falling");

        // With no gravity and a long stored under the icmGrudge persistent key, the zombie is
        // expected to be eligible with colour 0xD898FF. Once gravity returns it is not eligible,
        // even though the key is still present.
        Zombie undead = EntityType.ZOMBIE.create(helper.getLevel());
        undead.setOnGround(false);
        undead.setNoGravity(true);
        undead.getPersistentData().putLong("icmGrudge", 12_500L);
        helper.assertTrue(CultivationFlightVisuals.eligible(undead)
                        && CultivationFlightVisuals.color(undead) == 0xD898FF,
                "Flying-rank undead use the purple wake during real no-gravity flight");
        undead.setNoGravity(false);
        helper.assertTrue(!CultivationFlightVisuals.eligible(undead),
                "An undead creature's rank alone does not create a flying wake");
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void trailsRequireFiveTimesFlightSpeedAndStopBelowIt(GameTestHelper helper) {
        // With mayfly and flying set, only the selected flight speed varies. The travel argument
        // is 3.0 in the first loop, so high displacement alone cannot emit. The cutoff falls
        // between 0.249 and 0.25, five times vanilla's default flying speed of 0.05.
        FakePlayer player = airbornePlayer(helper);
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        for (float speed : new float[] {0.05F, 0.1F, 0.225F, 0.249F}) {
            player.getAbilities().setFlyingSpeed(speed);
            helper.assertTrue(!CultivationFlightVisuals.shouldEmit(player, 3.0),
                    "Fast displacement cannot bypass a selected speed below x5");
        }
        for (float speed : new float[] {0.25F, 0.4F, 0.5F, 1.0F}) {
            player.getAbilities().setFlyingSpeed(speed);
            helper.assertTrue(CultivationFlightVisuals.shouldEmit(player, 0.6),
                    "Trails start at exactly x5 and continue above it");
        }
        // The last loop leaves speed at 1.0, so these rejections come from the travel values
        // alone: zero, a large 100, and NaN.
        helper.assertTrue(!CultivationFlightVisuals.shouldEmit(player, 0.0)
                        && !CultivationFlightVisuals.shouldEmit(player, 100.0)
                        && !CultivationFlightVisuals.shouldEmit(player, Double.NaN),
                "Hovering, teleports and invalid movement never emit");
        // 0.225 is 4.5 times the default speed, so the same 0.6 travel that passed above now
        // fails.
        player.getAbilities().setFlyingSpeed(0.225F);
        helper.assertTrue(!CultivationFlightVisuals.shouldEmit(player, 0.6),
                "Reducing flight speed below x5 stops emission immediately");
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void frostKeepsSpeedThresholdWhileNpcFlightAlwaysEmits(GameTestHelper helper) {
        FakePlayer player = airbornePlayer(helper);
        // The player's threshold is read from MIN_TRAIL_TRAVEL_SPEED rather than hard-coded. The
        // airborne NPC with YUFENG_JUE is expected to emit at every travel value, down to zero.
        player.addEffect(new MobEffectInstance(ModEffects.FROST_FLIGHT, 100));
        player.getAbilities().setFlyingSpeed(1.0F);
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().create(helper.getLevel());
        npc.setOnGround(false);
        npc.addEffect(new MobEffectInstance(ModEffects.YUFENG_JUE, 100));
        double threshold = CultivationFlightVisuals.MIN_TRAIL_TRAVEL_SPEED;
        helper.assertTrue(!CultivationFlightVisuals.shouldEmit(player, threshold - 0.01),
                "Player glide below equivalent x5 stays quiet");
        for (double speed : new double[] {0.0, 0.001, 0.04, 0.12, threshold}) {
            helper.assertTrue(CultivationFlightVisuals.shouldEmit(npc, speed),
                    "NPC wind flight emits at any speed, including hover and landing");
        }
        // Both flyers emit at the threshold while airborne and stop once grounded. Grounding
        // happens inside the loop, so each flyer is checked before and after its own landing.
        for (LivingEntity flyer : List.of(player, npc)) {
            helper.assertTrue(CultivationFlightVisuals.shouldEmit(flyer, threshold),
                    "Actual fast flight emits");
            flyer.setOnGround(true);
            helper.assertTrue(!CultivationFlightVisuals.shouldEmit(flyer, threshold),
                    "Speed alone never emits a grounded trail");
        }
        helper.succeed();
    }
}
