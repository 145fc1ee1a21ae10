/*
 * Game tests that drive NPC movement through the mod's steering helpers and check the resulting
 * rotation, velocity, Qi balance and flight-visual eligibility. Most tests build an airborne
 * cultivator with the flyer helper. They then call the flight or walking code directly, one step
 * at a time, so each assertion sees the effect of known calls and nothing else. Two tests instead
 * add the entity to the level with AI running and goals cleared, and schedule their checks with
 * runAfterDelay so that real server ticks move it. Every test uses the npc_combat_arena template
 * and ends with succeed only after all its assertions pass.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.spell.CultivationFlightVisuals;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class NpcFlightGameTests {
    /**
     * Builds the shared flying fixture from the combat test NPC. It writes a realm string, 3000
     * max Qi and 1000 current Qi into the cultivation profile, so upkeep tests can read exact
     * deductions such as 1000 to 900. It then places the NPC at relative (6.5, 7.0, 6.5), off the
     * ground. The entity is never added to the level here.
     */
    private static LianqiCultivatorEntity flyer(GameTestHelper h) {
        var npc = NpcCombatGameTests.npc(h);
        var profile = NpcProfile.cultivationProfile(npc);
        profile.putString("Realm", "金丹前期");
        profile.putInt("MaxQi", 3000);
        profile.putInt("Qi", 1000);
        npc.setOnGround(false);
        npc.setNoGravity(true);
        // With gravity and AI off, only the calls each test makes can change the NPC's motion or
        // rotation.
        npc.setNoAi(true);
        npc.setPos(h.absoluteVec(new Vec3(6.5, 7.0, 6.5)));
        return npc;
    }

    /**
     * Checks that faceTravel limits each tick's change in yaw, body and head rotation to 12
     * degrees while converging on the travel direction. It also checks that faceMovement takes the
     * short way across the ±180 seam and leaves head aim alone for standing, vertical or oversized
     * movement.
     */
    @GameTest(template = "npc_combat_arena")
    public static void movementTurnsSmoothlyWithoutChangingStationaryAim(GameTestHelper h) {
        var npc = flyer(h);
        npc.setYRot(0.0F); npc.setYBodyRot(0.0F); npc.setYHeadRot(0.0F);
        for (var direction : new Vec3[] {new Vec3(0.1, 0.0, 0.0), new Vec3(0.0, 0.1, -0.1), new Vec3(-0.1, 0.0, 0.0)}) {
            // Setting the old position one step behind makes the entity's last-tick displacement
            // equal direction before faceTravel is called.
            npc.xo = npc.getX() - direction.x; npc.yo = npc.getY() - direction.y; npc.zo = npc.getZ() - direction.z;
            // Travel yaw uses the convention where 0 faces +Z. The first direction gives
            // atan2(-0.1, 0) = -90 degrees, the second gives 180 (or -180), and the third gives
            // 90, which points opposite the first.
            float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
            for (int i = 0; i < 20; i++) {
                // Copies the current angles into the previous-tick fields, as a real tick would,
                // so the assertion measures only this iteration's change.
                npc.yRotO = npc.getYRot(); npc.yBodyRotO = npc.yBodyRot; npc.yHeadRotO = npc.getYHeadRot();
                // Yaw and head are snapped straight to the target first, as vanilla controls may
                // do, and faceTravel must still pull the change back within 12 degrees of the
                // previous angles.
                npc.setYRot(yaw); npc.setYHeadRot(yaw); NpcFlight.faceTravel(new EntityTickEvent.Post(npc));
                h.assertTrue(Math.abs(Mth.wrapDegrees(npc.getYRot() - npc.yRotO)) <= 12.001
                        && Math.abs(Mth.wrapDegrees(npc.yBodyRot - npc.yBodyRotO)) <= 12.001
                                && Math.abs(Mth.wrapDegrees(npc.getYHeadRot() - npc.yHeadRotO)) <= 12.001,
                        "Travel turns are bounded even if vanilla controls snap first");
            }
            // Twenty ticks at up to 12 degrees allow 240 degrees of turning, more than any
            // 90-degree change of direction here needs, so all three angles must end on the travel
            // yaw.
            h.assertTrue(Math.abs(Mth.wrapDegrees(npc.getYRot() - yaw)) < 0.001
                    && Math.abs(Mth.wrapDegrees(npc.yBodyRot - yaw)) < 0.001
                    && Math.abs(Mth.wrapDegrees(npc.getYHeadRot() - yaw)) < 0.001,
                    "Turns finish aligned with travel, including a reversal");
        }
        // The previous angles sit at 179 and the movement points at yaw -179. The short way is +2
        // degrees, so the result is expected unwrapped as 181 rather than a 358-degree swing back
        // through 0.
        npc.yHeadRotO = 179.0F; npc.yBodyRotO = 179.0F; npc.yRotO = 179.0F;
        NpcFlight.faceMovement(npc, Vec3.directionFromRotation(0.0F, -179.0F).scale(0.1));
        h.assertTrue(Math.abs(npc.getYRot() - 181.0F) < 0.001, "Wraparound takes the short two-degree turn");
        // Head aim is set to 17 and must survive zero motion, purely vertical motion and a
        // 50-block horizontal jump.
        npc.setYHeadRot(17.0F); NpcFlight.faceMovement(npc, Vec3.ZERO);
        NpcFlight.faceMovement(npc, new Vec3(0.0, 0.12, 0.0));
        NpcFlight.faceMovement(npc, new Vec3(50.0, 0.0, 0.0));
        h.assertTrue(npc.getYHeadRot() == 17.0F, "Standing, vertical movement and teleports preserve aim");
        h.succeed();
    }

    /**
     * Drives NpcMoveControl directly toward a point 8 blocks along +Z and checks four things: the
     * speed ramp, the slowdown at a corner, zero forward input after navigation stops, and a
     * restart from near rest.
     */
    @GameTest(template = "npc_combat_arena")
    public static void walkingRampsSpeedAndSlowsForCornersWithoutSlidingAfterStop(GameTestHelper h) {
        var npc = NpcCombatGameTests.npc(h);
        var control = npc.getMoveControl();
        h.assertTrue(control instanceof NpcMoveControl, "Cultivators use the walking controller");
        npc.setYRot(0.0F); float previous = 0.0F;
        for (int i = 0; i < 6; i++) {
            control.setWantedPosition(npc.getX(), npc.getY(), npc.getZ() + 8.0, 1.0);
            control.tick();
            // On a straight path, speed must never fall and may rise by at most 0.061 per tick.
            h.assertTrue(npc.getSpeed() >= previous && npc.getSpeed() - previous <= 0.061,
                    "Walking builds speed over several ticks");
            previous = npc.getSpeed();
        }
        // The wanted point swings 90 degrees to +X. The 18-degree rotlerp cap leaves yaw at -18,
        // so the facing gap is 72 degrees and cornerScale is 1 - 72/90 = 0.2, which lowers the
        // target speed.
        control.setWantedPosition(npc.getX() + 8.0, npc.getY(), npc.getZ(), 1.0);
        control.tick();
        h.assertTrue(Math.abs(Mth.wrapDegrees(npc.getYRot())) <= 18.001 && npc.getSpeed() < previous,
                "A sharp path corner turns gradually and reduces speed");
        // Vanilla MoveControl switches MOVE_TO to WAIT after a step, so a tick with no new wanted
        // position must leave zza at zero.
        control.tick(); h.assertTrue(npc.zza == 0.0F, "Stopped navigation cannot leave forward input behind");
        // The WAIT tick reset walkingSpeed to zero, so a single restart tick can climb only one
        // approach step, well under half the earlier peak.
        control.setWantedPosition(npc.getX(), npc.getY(), npc.getZ() + 8.0, 1.0); control.tick();
        h.assertTrue(npc.getSpeed() < previous * 0.5, "Restarting a path accelerates from rest");
        h.succeed();
    }

    /**
     * Steps tickCreativeFlight toward fixed targets without moving the entity, so only velocity
     * changes. Each call may shift velocity by at most 0.22.
     */
    @GameTest(template = "npc_combat_arena")
    public static void flightAcceleratesAndReversesWithoutVelocitySnaps(GameTestHelper h) {
        var npc = flyer(h);
        var target = npc.position().add(50.0, 12.0, 0.0);
        for (int i = 0; i < 24; i++) {
            var before = npc.getDeltaMovement();
            NpcSpellcasting.tickCreativeFlight(npc, target);
            h.assertTrue(npc.getDeltaMovement().distanceTo(before) <= 0.220001,
                    "Flight acceleration stays bounded");
        }
        // Twenty-four steps of up to 0.22 could cover 5.28, so the smoothing has had room to
        // settle exactly at the 1.62 the assertion treats as full realm speed.
        h.assertTrue(Math.abs(npc.getDeltaMovement().length() - 1.62) < 0.0001,
                "Smoothing retains full realm flight speed");
        // The target flips behind and below. One step of at most 0.22 cannot cancel roughly 1.62
        // of +X velocity, so x must still be positive.
        target = npc.position().add(-50.0, -12.0, 0.0);
        NpcSpellcasting.tickCreativeFlight(npc, target);
        h.assertTrue(npc.getDeltaMovement().x > 0.0,
                "Reversing a destination first brakes existing momentum");
        for (int i = 0; i < 24; i++) {
            var before = npc.getDeltaMovement();
            NpcSpellcasting.tickCreativeFlight(npc, target);
            h.assertTrue(npc.getDeltaMovement().distanceTo(before) <= 0.220001,
                    "Reversal cannot snap velocity");
        }
        h.assertTrue(npc.getDeltaMovement().x < 0.0 && npc.getDeltaMovement().y < 0.0,
                "Flight completes the reversal in three dimensions");
        h.succeed();
    }

    /**
     * Runs both innate creative flight and Yufeng flight toward a point sqrt(144 + 4 + 9) ≈ 12.5
     * blocks away. Neither run may ever increase the distance to the target.
     */
    @GameTest(template = "npc_combat_arena")
    public static void flightArrivesWithoutOrbitingOrRestarting(GameTestHelper h) {
        for (boolean innate : new boolean[] {true, false}) {
            var npc = flyer(h);
            var target = npc.position().add(12.0, 2.0, 3.0);
            double previous = npc.position().distanceTo(target);
            for (int i = 0; i < 110; i++) {
                if (innate) NpcSpellcasting.tickCreativeFlight(npc, target);
                else NpcSpellcasting.tickYufengFlight(npc, target, 0.48);
                var velocity = npc.getDeltaMovement();
                // The fixture is not in the level, so position is advanced and velocity damped
                // here, with 0.91 horizontal and 0.98 vertical factors like vanilla air drag.
                npc.setPos(npc.position().add(velocity));
                npc.setDeltaMovement(velocity.multiply(0.91, 0.98, 0.91));
                double current = npc.position().distanceTo(target);
                // A 0.001 tolerance means any overshoot that swings past and back around the
                // target fails on the tick it moves away.
                h.assertTrue(current <= previous + 0.001,
                        "Arrival should not overshoot and orbit its target");
                previous = current;
            }
            // After 110 ticks both modes must be within 0.03 blocks of the target and nearly at
            // rest.
            h.assertTrue(previous < 0.03 && npc.getDeltaMovement().length() < 0.005,
                    "Both flight modes settle at their destination");
        }
        h.succeed();
    }

    /**
     * Stone at relative (6, 1, 6) gives a landing surface below the flyer. With no target set,
     * tickFlightMotion is expected to start a descent.
     */
    @GameTest(template = "npc_combat_arena")
    public static void idleLandingEasesOutOfClimb(GameTestHelper h) {
        var npc = flyer(h);
        h.setBlock(new BlockPos(6, 1, 6), Blocks.STONE);
        npc.setDeltaMovement(0.4, 0.15, 0.0);
        var brain = new NpcCombatBrain(npc);
        // Starting from 0.15 upward, one tick must reduce vertical speed without yet reversing it.
        brain.tickFlightMotion(0.48);
        h.assertTrue(npc.getDeltaMovement().y > 0.0 && npc.getDeltaMovement().y < 0.15,
                "Ending combat while climbing eases into descent rather than snapping downward");
        // Over 20 ticks the vertical change is capped at 0.025 per tick. The final state must be a
        // glide between -0.12 and -0.1 with horizontal motion fully removed.
        for (int i = 0; i < 20; i++) {
            var before = npc.getDeltaMovement();
            brain.tickFlightMotion(0.48);
            h.assertTrue(Math.abs(npc.getDeltaMovement().y - before.y) <= 0.025001,
                    "Landing has bounded vertical acceleration");
        }
        h.assertTrue(npc.getDeltaMovement().y >= -0.120001
                && npc.getDeltaMovement().y < -0.1
                && npc.getDeltaMovement().horizontalDistanceSqr() == 0.0,
                "Descent settles at a slow vertical glide");
        h.succeed();
    }

    /**
     * Uses a fresh NPC with its own navigation and AI, and clears all its goals so only the test's
     * path moves it. Distance is sampled at ticks 45 and 90, and the NPC must be within one block
     * of the target by tick 125, inside the 140-tick timeout.
     */
    @GameTest(template = "npc_combat_arena", timeoutTicks = 140,
            batch = "npc_smooth_walking")
    public static void realWalkingStillReachesPathTarget(GameTestHelper h) {
        var npc = ModEntities.FANREN_NPC.get().create(h.getLevel());
        npc.goalSelector.removeAllGoals(goal -> true);
        npc.targetSelector.removeAllGoals(goal -> true);
        // A stone floor at y 1 spanning x 2 to 12 and z 3 to 8 covers both the start (3.5, 4.5)
        // and the target (11.5, 6.5).
        for (int x = 2; x <= 12; x++) for (int z = 3; z <= 8; z++)
            h.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
        // Yaw 180 faces -Z, while the target lies along (8, 0, 2) at a heading of about -76. The
        // walker must therefore first turn about 104 degrees.
        npc.setPos(h.absoluteVec(new Vec3(3.5, 2.0, 4.5))); npc.setYRot(180.0F);
        h.getLevel().addFreshEntity(npc);
        var target = h.absoluteVec(new Vec3(11.5, 2.0, 6.5));
        // A one-element array lets the scheduled lambdas carry the last measured distance between
        // checks.
        double[] remaining = {npc.position().distanceTo(target)};
        h.runAfterDelay(2L, () -> {
            var path = npc.getNavigation().createPath(BlockPos.containing(target), 0);
            h.assertTrue(path != null && path.canReach() && npc.getNavigation().moveTo(path, 1.0),
                    "Walking fixture has a complete path to the exact destination");
        });
        // Each sample must beat the previous one by over a block, starting from the initial
        // sqrt(64 + 4) ≈ 8.25.
        for (int delay : new int[] {45, 90}) h.runAfterDelay(delay, () -> {
            double current = npc.position().distanceTo(target);
            h.assertTrue(current < remaining[0] - 1.0, "Path steering keeps making progress after the initial turn");
            remaining[0] = current;
        });
        h.runAfterDelay(125L, () -> {
            h.assertTrue(npc.position().distanceTo(target) < 1.0,
                    "Gradual turns still follow the path and reach its endpoint: " + npc.position()
                            + ", destination=" + target + ", done=" + npc.getNavigation().isDone());
            npc.discard(); h.succeed();
        });
    }

    /**
     * Checks CultivationFlightVisuals on a flyer without the YUFENG_JUE effect. Speeds from 0 to
     * 1.62 must emit, while 11 and NaN must not. The NPC stops being eligible once gravity returns
     * or it is on the ground.
     */
    @GameTest(template = "npc_combat_arena")
    public static void innateFlightAlwaysEmitsAndFallingDoesNot(GameTestHelper h) {
        var npc = flyer(h);
        h.assertTrue(!npc.hasEffect(ModEffects.YUFENG_JUE), "Fixture uses innate flight without a spell");
        for (double speed : new double[] {0.0, 0.001, 0.04, 0.12, 1.62})
            h.assertTrue(CultivationFlightVisuals.shouldEmit(npc, speed),
                    "Innate flight emits even while hovering or descending slowly");
        h.assertTrue(!CultivationFlightVisuals.shouldEmit(npc, 11.0)
                        && !CultivationFlightVisuals.shouldEmit(npc, Double.NaN),
                "Invalid movement and teleports cannot make trail segments");
        npc.setNoGravity(false);
        h.assertTrue(!CultivationFlightVisuals.eligible(npc),
                "An innate flight ability alone does not decorate falling");
        npc.setNoGravity(true); npc.setOnGround(true);
        h.assertTrue(!CultivationFlightVisuals.eligible(npc), "Landing ends emission");
        h.succeed();
    }

    /**
     * Eight tickFlightMotion calls with a target set must charge 100 Qi only once. The profile is
     * saved to a tag and loaded onto a second flyer, whose payUpkeep must succeed without a new
     * charge. After 21 ticks, the original flyer pays another 100.
     */
    @GameTest(template = "npc_combat_arena", timeoutTicks = 50)
    public static void hoveringPaysOncePerSecondAndKeepsCreditAcrossSave(GameTestHelper h) {
        var npc = flyer(h);
        var brain = new NpcCombatBrain(npc);
        // The zombie is created but never added to the level, and it serves only as the NPC's
        // combat target.
        var enemy = EntityType.ZOMBIE.create(h.getLevel());
        npc.setTarget(enemy);
        for (int i = 0; i < 8; i++) brain.tickFlightMotion(0.48);
        h.assertTrue(NpcProfile.qi(npc, npc.npcArchetype()) == 900,
                "Hovering prepays 100 Qi once, not once per steering call");
        var saved = new CompoundTag();
        NpcProfile.save(npc, saved);
        var restored = flyer(h); NpcProfile.load(restored, saved);
        h.assertTrue(NpcFlight.payUpkeep(restored)
                && NpcProfile.qi(restored, restored.npcArchetype()) == 900,
                "Reload keeps the paid second without a second charge");
        // Waiting 21 ticks passes one full 20-tick second beyond the prepaid hover.
        h.runAfterDelay(21L, () -> {
            brain.tickFlightMotion(0.48);
            h.assertTrue(NpcProfile.qi(npc, npc.npcArchetype()) == 800,
                    "A new second of hovering pays again");
            h.succeed();
        });
    }

    /**
     * An NPC that is not a flyer, with YUFENG_JUE active and stone below, must pay 30 Qi in one
     * tick and stay without gravity. A flyer holding 99 Qi must instead lose no-gravity, the
     * effect and canFly.
     */
    @GameTest(template = "npc_combat_arena")
    public static void windFlightPaysAndCannotContinueWithoutQi(GameTestHelper h) {
        var npc = NpcCombatGameTests.npc(h);
        npc.setPos(h.absoluteVec(new Vec3(6.5, 7.0, 6.5)));
        h.setBlock(new BlockPos(6, 1, 6), Blocks.STONE);
        npc.addEffect(new MobEffectInstance(ModEffects.YUFENG_JUE, 200));
        npc.setOnGround(false);
        new NpcCombatBrain(npc).tickFlightMotion(0.48);
        h.assertTrue(NpcProfile.qi(npc, npc.npcArchetype()) == 70 && npc.isNoGravity(),
                "Wind flight spends its own 30 Qi upkeep and remains supported");
        // 99 is one short of the 100 hover charge, so the innate hover cannot be afforded.
        var empty = flyer(h); NpcProfile.cultivationProfile(empty).putInt("Qi", 99);
        empty.addEffect(new MobEffectInstance(ModEffects.YUFENG_JUE, 200));
        new NpcCombatBrain(empty).tickFlightMotion(0.48);
        h.assertTrue(!empty.isNoGravity() && !empty.hasEffect(ModEffects.YUFENG_JUE)
                        && !NpcSpellcasting.canFly(empty),
                "Unaffordable innate flight cannot become free wind flight or hover");
        h.assertTrue(!CultivationFlightVisuals.eligible(empty), "Exhaustion stops the flight visual");
        h.succeed();
    }

    /**
     * On the ground, one tick must leave gravity on and Qi untouched at 1000.
     */
    @GameTest(template = "npc_combat_arena")
    public static void groundedNpcDoesNotHoverOrSpendQi(GameTestHelper h) {
        var npc = flyer(h); npc.setOnGround(true);
        new NpcCombatBrain(npc).tickFlightMotion(0.48);
        h.assertTrue(!npc.isNoGravity()
                && NpcProfile.qi(npc, npc.npcArchetype()) == 1000,
                "An innate flight-capable NPC can walk without paying flight upkeep");
        h.succeed();
    }

    @GameTest(template = "npc_combat_arena")
    public static void combatHoversThenIdleLandsAndAvoidsHotGround(GameTestHelper h) {
        var npc = flyer(h);
        h.setBlock(new BlockPos(6, 1, 6), Blocks.STONE);
        var brain = new NpcCombatBrain(npc);
        var enemy = EntityType.ZOMBIE.create(h.getLevel());
        // While a target is set, vertical speed must stay exactly 0.
        npc.setTarget(enemy); brain.tickFlightMotion(0.48);
        h.assertTrue(npc.getDeltaMovement().y == 0.0,
                "A live combat target prevents idle descent");
        // Discarding the zombie does not clear the NPC's target field, so the brain must itself
        // treat the removed target as gone.
        enemy.discard(); brain.tickFlightMotion(0.48);
        h.assertTrue(npc.getDeltaMovement().y < 0.0
                        && npc.getDeltaMovement().y >= -0.12,
                "A dead target permits slow landing without waiting for target cleanup");
        // Swapping stone for magma and using a fresh brain with zero velocity must hold vertical
        // speed at 0, refusing to descend onto that block.
        h.setBlock(new BlockPos(6, 1, 6), Blocks.MAGMA_BLOCK);
        npc.setDeltaMovement(Vec3.ZERO); new NpcCombatBrain(npc).tickFlightMotion(0.48);
        h.assertTrue(npc.getDeltaMovement().y == 0.0,
                "Idle landing avoids a dangerous support block");
        h.succeed();
    }

    /**
     * Adds the flyer with AI on above a 3x3 slab pad and lets real ticks run. By tick 75 it must
     * rest on the slab top with gravity back and some Qi spent. Over the next 20 ticks it must
     * never regain no-gravity, and its Qi must not fall.
     */
    @GameTest(template = "npc_combat_arena", timeoutTicks = 110,
            batch = "npc_flight_landing")
    public static void realTicksLandOnPartialBlocksAndStopPaying(GameTestHelper h) {
        var npc = flyer(h); npc.setNoAi(false);
        npc.goalSelector.removeAllGoals(goal -> true);
        npc.targetSelector.removeAllGoals(goal -> true);
        for (int x = 5; x <= 7; x++)
            for (int z = 5; z <= 7; z++)
                h.setBlock(new BlockPos(x, 1, z), Blocks.STONE_SLAB);
        // Starting at relative y 5 puts the NPC 3.5 blocks above the top of a bottom slab, which
        // is half a block high, at 1.5.
        npc.setPos(h.absoluteVec(new Vec3(6.5, 5.0, 6.5)));
        h.getLevel().addFreshEntity(npc);
        h.runAfterDelay(75L, () -> {
            h.assertTrue(npc.onGround() && !npc.isNoGravity(),
                    "Real NPC ticks finish descent and restore gravity: y=" + npc.getY()
                            + ", expected=" + h.absoluteVec(new Vec3(6.5, 1.5, 6.5)).y
                            + ", motion=" + npc.getDeltaMovement()
                            + ", onGround=" + npc.onGround()
                            + ", noGravity=" + npc.isNoGravity()
                            + ", qi=" + NpcProfile.qi(npc, npc.npcArchetype()));
            h.assertTrue(Math.abs(npc.getY()
                            - h.absoluteVec(new Vec3(6.5, 1.5, 6.5)).y) < 0.01,
                    "Landing respects slab height rather than floating or clipping through it");
            int qi = NpcProfile.qi(npc, npc.npcArchetype());
            h.assertTrue(qi < 1000 && qi > 0,
                    "Live flying consumes finite Qi while landing");
            // Scheduling one check per tick for 20 ticks catches flight switching back on during
            // any single tick.
            for (int i = 1; i <= 20; i++) h.runAfterDelay(i, () ->
                    h.assertTrue(!npc.isNoGravity(),
                            "Touchdown cannot restart flight on alternate ticks"));
            h.runAfterDelay(21L, () -> {
                // qi was captured at tick 75, so a grounded NPC may regenerate but must not drop
                // below it.
                h.assertTrue(NpcProfile.qi(npc, npc.npcArchetype()) >= qi,
                        "Grounded NPC stops paying and can regenerate");
                npc.discard(); h.succeed();
            });
        });
    }
}
