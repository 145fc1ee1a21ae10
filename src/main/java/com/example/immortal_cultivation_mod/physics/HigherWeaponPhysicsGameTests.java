/*
 * Game tests that build WhipRope chains with two parameter sets and hang them from a fixed anchor
 * for several simulated seconds at 120 steps per second. They then check how far point 32 has
 * dropped and that maximumStretch stays small. A final check is that one step of hand movement
 * barely moves point 32.
 */
package com.example.immortal_cultivation_mod.physics;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class HigherWeaponPhysicsGameTests {
    @GameTest(template = "fate_test")
    public static void silkWhipKeepsLengthAndRespondsToHand(GameTestHelper helper) {
        WhipRope rope = new WhipRope(2.2, 0.024, 0.0096, 1.99, 1.9, 5);
        Vec3 anchor = new Vec3(0, 10, 0), up = new Vec3(0, 1, 0);
        rope.reset(0, anchor, up);
        // Step times are absolute seconds, i / 120, so 360 iterations simulate three seconds after
        // the reset at time 0.
        for (int i = 1; i <= 360; i++) rope.advance(i / 120.0, anchor, up, WhipRope.AIR);
        helper.assertTrue(rope.point(32).y < anchor.y - 1.4, "Silk lash falls under gravity");
        helper.assertTrue(rope.maximumStretch() < 0.1, "Silk lash cannot stretch into disconnected pieces");
        Vec3 before = rope.point(32);
        // Continues the same clock by one step while shifting the anchor 0.1 sideways; point 32
        // must move less than 0.08 in that step.
        rope.advance(3.0 + 1.0 / 120.0, anchor.add(0.1, 0, 0), up, WhipRope.AIR);
        helper.assertTrue(Math.abs(rope.point(32).x - before.x) < 0.08, "Tip lags behind the hand instead of moving rigidly");
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void soulHookUsesWeightedChain(GameTestHelper helper) {
        WhipRope rope = new WhipRope(0.55, 0.036, 0.056, 1.7, 1.4, 0.12);
        Vec3 anchor = new Vec3(0, 10, 0), up = new Vec3(0, 1, 0);
        rope.reset(0, anchor, up);
        for (int i = 1; i <= 480; i++) rope.advance(i / 120.0, anchor, up, WhipRope.AIR);
        helper.assertTrue(rope.point(32).y < anchor.y - 0.3, "Heavy hook hangs below its chain socket");
        helper.assertTrue(rope.maximumStretch() < 0.12, "Metal links retain their connected length");
        Vec3 before = rope.point(32);
        rope.advance(4.0 + 1.0 / 120.0, anchor.add(0.08, 0, 0), up, WhipRope.AIR);
        helper.assertTrue(Math.abs(rope.point(32).x - before.x) < 0.06, "Heavy hook keeps inertia when the hand moves");
        // With the clock about one second ahead and the anchor 30 blocks away, point 0 is expected
        // to sit on the new anchor.
        rope.advance(5.0, anchor.add(30, 0, 0), up, WhipRope.AIR);
        helper.assertTrue(rope.point(0).distanceTo(anchor.add(30, 0, 0)) < 1.0e-8,
            "Teleport resets chain without an explosive impulse");
        helper.succeed();
    }
}
