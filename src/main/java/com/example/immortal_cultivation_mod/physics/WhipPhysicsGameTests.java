/*
 * Game tests that drive WhipRope directly with an explicit clock, passing times in steps of 1/120
 * s or at a simulated frame rate, and then check node positions, stretch and extrapolated
 * velocity. Each test builds its own rope and places it with reset, hold or a first advance before
 * stepping it. WhipHeldPose and WhipContacts are checked only through the values they return. Node
 * 0 is the hand socket and node 32 the tip throughout.
 */
package com.example.immortal_cultivation_mod.physics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class WhipPhysicsGameTests {
    /**
     * Used as the socket direction, so node 1 always sits one segment straight above the anchor.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    @GameTest(template = "fate_test")
    public static void silkLashSagsAndFollowsMovingHand(GameTestHelper h) {
        for (double scale : new double[]{0.80, 0.82}) {
            WhipRope rope = WhipRope.spiritSilk(scale);
            Vec3 anchor = new Vec3(0, 10, 0);
            // The call at time 0 finds the rope uninitialized and resets it; the other 360 calls
            // each cover one STEP, so 3 s of physics run before the sag check.
            for (int i = 0; i <= 360; i++) rope.advance(i / 120.0, anchor, UP, WhipRope.AIR);
            // At scale 0.8 the silk is 2.2 long, so the tip must end more than 1.32 below the
            // anchor.
            h.assertTrue(rope.point(32).y < anchor.y - rope.length() * 0.6,
                    "Held silk hangs under gravity without an attack animation");
            Vec3 tip = rope.point(32);
            // A single STEP-long frame moves the hand 0.3 sideways; 0.09 squared distance is far
            // below the reset threshold of 36, so exactly one step runs with the socket already at
            // the new spot.
            rope.advance(3 + 1 / 120.0, anchor.add(0.3, 0, 0), UP, WhipRope.AIR);
            h.assertTrue(rope.point(0).x > 0.29 && Math.abs(rope.point(32).x - tip.x) < 0.15,
                    "Silk tip lags behind hand motion instead of following a rigid coil");
            // Starts at 2 because the previous call used index 1; the remaining 119 steps run up
            // to time 4.
            for (int i = 2; i <= 120; i++) rope.advance(3 + i / 120.0, anchor.add(0.3, 0, 0), UP, WhipRope.AIR);
            h.assertTrue(rope.maximumStretch() < 0.08,
                    "Silk stays connected after the hand moves: " + rope.maximumStretch());
        }
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void heldCoilReleasesAndReturns(GameTestHelper h) {
        h.assertTrue(WhipHeldPose.deployment(10, 0) == 0, "Unused whip is stored in the hand");
        h.assertTrue(WhipHeldPose.deployment(0, 0) == 0 && WhipHeldPose.deployment(0.06, 0) > 0.4,
                "A strike smoothly releases the coil");
        h.assertTrue(WhipHeldPose.deployment(0.3, 0) == 1, "The striking lash is fully physical");
        h.assertTrue(WhipHeldPose.deployment(0.85, 0) > 0.4 && WhipHeldPose.deployment(0.85, 0) < 0.6,
                "The lash gathers gradually after the swing");
        h.assertTrue(WhipHeldPose.deployment(1.05, 0) == 0, "Return ends in a supported coil");
        h.assertTrue(WhipHeldPose.deployment(0, 0.7) == 0.7,
                "Repeated attacks do not snap back to the stored pose");

        // 129 samples of a helix of radius 0.35 around y = 10, making two full turns (4π over 128
        // intervals) and moving 0.001 in z per sample.
        ArrayList<Vec3> points = new ArrayList<>();
        for (int i = 0; i <= 128; i++) {
            double angle = i * Math.PI * 4 / 128;
            points.add(new Vec3(0.35 * Math.cos(angle), 10 + 0.35 * Math.sin(angle), i * 0.001));
        }
        Vec3[] coil = WhipHeldPose.coil(points);
        WhipRope rope = new WhipRope();
        rope.hold(0, coil);
        Vec3 shift = new Vec3(2, 1, -3);
        for (int i = 0; i < coil.length; i++) coil[i] = coil[i].add(shift);
        // hold writes both current and previous positions, so moving a stored coil leaves zero
        // Verlet velocity and predictedPoint must equal point.
        rope.hold(0.05, coil);
        for (int i = 0; i < coil.length; i++) {
            h.assertTrue(rope.point(i).equals(coil[i]), "Every coil segment follows the hand while stored");
            h.assertTrue(rope.predictedPoint(i).equals(coil[i]), "Idle movement does not store lash velocity");
        }

        // The anchor and direction come from the shifted coil's first segment, so release starts
        // from the held pose; the 120 steps give 1 s of free motion.
        Vec3 anchor = coil[0];
        Vec3 direction = coil[1].subtract(anchor).normalize();
        for (int i = 1; i <= 120; i++) rope.advance(0.05 + i / 120.0, anchor, direction, WhipRope.AIR);
        h.assertTrue(rope.point(32).distanceTo(coil[32]) > 0.5,
                "Released coil responds to gravity and tension");
        h.assertTrue(rope.maximumStretch() < 0.08, "Releasing a tightly stored coil stays stable");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void gravityAndTension(GameTestHelper h) {
        WhipRope rope = new WhipRope();
        Vec3 anchor = new Vec3(0, 10, 0);
        rope.reset(0, anchor, UP);
        for (int i = 1; i <= 360; i++) rope.advance(i / 120.0, anchor, UP, WhipRope.AIR);
        // After 3 s the 4.6-long default lash must hang more than 3.0 below the socket.
        h.assertTrue(rope.point(32).y < anchor.y - 3.0, "The unsupported lash falls under gravity");
        h.assertTrue(rope.point(0).distanceTo(anchor) < 1.0e-8, "Handle socket stays pinned");
        h.assertTrue(rope.maximumStretch() < 0.08,
                "The lash resists stretching: " + rope.maximumStretch());
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void tipLagsBehindHandle(GameTestHelper h) {
        WhipRope rope = new WhipRope();
        Vec3 anchor = new Vec3(0, 10, 0);
        rope.reset(0, anchor, UP);
        for (int i = 1; i <= 240; i++) rope.advance(i / 120.0, anchor, UP, WhipRope.AIR);
        Vec3 tip = rope.point(32);

        rope.advance(2 + 1 / 120.0, anchor.add(0.3, 0, 0), UP, WhipRope.AIR);

        h.assertTrue(rope.point(0).x > 0.29, "Handle follows the player's motion immediately");
        h.assertTrue(Math.abs(rope.point(32).x - tip.x) < 0.15,
                "Tip keeps momentum instead of translating rigidly");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void frameRateDoesNotChangePhysics(GameTestHelper h) {
        // Each run lasts 3 s of hand sway; at 20 fps each frame runs six steps, while at 144 fps
        // some frames run none and carry their time forward.
        WhipRope a = run(20);
        WhipRope b = run(60);
        WhipRope c = run(144);
        h.assertTrue(a.point(32).distanceTo(b.point(32)) < 0.2
                        && a.point(32).distanceTo(c.point(32)) < 0.2,
                "20/60/144 FPS follow the same fixed-step physics: "
                        + a.point(32).distanceTo(c.point(32)));
        h.succeed();
    }

    private static WhipRope run(int fps) {
        WhipRope rope = new WhipRope();
        rope.reset(0, new Vec3(0, 10, 0), UP);
        for (int i = 1; i <= fps * 3; i++) {
            double t = (double) i / fps;
            // The hand sways along x as 0.35·sin(3t), so each frame rate samples the same path at
            // different times.
            rope.advance(t, new Vec3(0.35 * Math.sin(t * 3.0), 10, 0), UP, WhipRope.AIR);
        }
        return rope;
    }

    @GameTest(template = "fate_test")
    public static void sweptWhipCannotSkipThinWalls(GameTestHelper h) {
        WhipContacts contact = new WhipContacts(List.of(new AABB(0.95, 0, -1, 1.0, 3, 1)));
        // The segment spans 3 units in one projection, past a wall only 0.05 thick; the accepted
        // window brackets 0.95 − 0.02 = 0.93, the wall face less the radius.
        Vec3 hit = contact.project(new Vec3(0, 1, 0), new Vec3(3.0, 1, 0), 0.02);
        h.assertTrue(hit.x < 0.931 && hit.x > 0.92,
                "A fast segment is stopped at a thin wall: " + hit);

        WhipContacts floor = new WhipContacts(List.of(new AABB(-10, -1, -10, 10, 0, 10)));
        WhipRope rope = new WhipRope();
        Vec3 anchor = new Vec3(0, 1.5, 0);
        rope.reset(0, anchor, UP);
        for (int i = 1; i <= 360; i++) rope.advance(i / 120.0, anchor, UP, floor);
        // Node 1 is skipped because it is placed one segment above the socket and never goes
        // through contacts; every other node must rest at least its radius above the floor top at
        // y = 0.
        for (int i = 2; i <= 32; i++) {
            h.assertTrue(rope.point(i).y >= rope.radius(i) - 0.001,
                    "Lash rests on the floor at node " + i);
        }
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void teleportAndPauseStayStable(GameTestHelper h) {
        WhipRope rope = new WhipRope();
        rope.reset(0, new Vec3(0, 1, 0), UP);
        Vec3 anchor = new Vec3(10000, 80, -12000);
        // 0.05 s is an allowed gap, but the anchor moved far more than 6 units, so advance resets
        // instead of stepping.
        rope.advance(0.05, anchor, UP, WhipRope.AIR);
        h.assertTrue(rope.point(0).equals(anchor), "Teleport reanchors the whip");
        for (int i = 0; i <= 32; i++) {
            h.assertTrue(rope.point(i).distanceTo(anchor) <= WhipRope.LENGTH + 0.001,
                    "No rope stretches across the world");
        }

        Vec3 tip = rope.point(32);
        // Same time again: elapsed is 0, so nothing moves.
        rope.advance(0.05, anchor, UP, WhipRope.AIR);
        h.assertTrue(tip.equals(rope.point(32)), "Paused rendering advances no physics");
        // 4.95 s exceeds the 0.25 s limit, so the rope resets with exact segment lengths.
        rope.advance(5.0, anchor, UP, WhipRope.AIR);
        h.assertTrue(rope.maximumStretch() < 0.001,
                "Long render stalls reset instead of exploding");
        h.succeed();
    }
}
