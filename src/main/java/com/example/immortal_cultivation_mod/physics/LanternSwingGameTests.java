/*
 * Game tests feeding LanternSwing synthetic anchor paths, with right along x and forward along z,
 * so sideways movement shows up in roll.
 */
package com.example.immortal_cultivation_mod.physics;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class LanternSwingGameTests {
    private static final Vec3 RIGHT = new Vec3(1, 0, 0), FORWARD = new Vec3(0, 0, 1);

    @GameTest(template = "fate_test")
    public static void movementSwingsThenSettles(GameTestHelper h) {
        LanternSwing swing = new LanternSwing();
        double maximum = 0;
        // One second of sinusoidal motion, 0.4 blocks along x, sampled 121 times. It ends near x
        // 0, so the stationary phase after it starts without a jump.
        for (int i = 0; i <= 120; i++) {
            double t = i / 120.0;
            swing.advance(t, new Vec3(Math.sin(t * Math.PI * 2) * 0.4, 2, 0), RIGHT, FORWARD);
            maximum = Math.max(maximum, Math.abs(swing.roll()));
        }
        h.assertTrue(maximum > 1 && maximum <= LanternSwing.MAX_ANGLE, "Acceleration produces a bounded physical swing");
        // Four more seconds at rest must let the spring damp below 0.1 degrees on both axes.
        for (int i = 121; i <= 600; i++) swing.advance(i / 120.0, new Vec3(0, 2, 0), RIGHT, FORWARD);
        h.assertTrue(Math.abs(swing.roll()) < 0.1 && Math.abs(swing.pitch()) < 0.1, "A stationary hand settles without idle wobble");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void pauseAndTeleportDoNotKickLantern(GameTestHelper h) {
        LanternSwing swing = new LanternSwing();
        swing.advance(0, Vec3.ZERO, RIGHT, FORWARD);
        swing.advance(0.05, new Vec3(0.3, 0, 0), RIGHT, FORWARD);
        double roll = swing.roll();
        // Same timestamp as the previous call, so dt is 0 and advance returns early.
        swing.advance(0.05, new Vec3(0.3, 0, 0), RIGHT, FORWARD);
        h.assertTrue(swing.roll() == roll, "Paused renders do not advance physics");
        // The jump to (100, 70, 0) is far beyond 4 blocks, taking the reset path that zeroes both
        // angles.
        swing.advance(0.10, new Vec3(100, 70, 0), RIGHT, FORWARD);
        h.assertTrue(swing.roll() == 0 && swing.pitch() == 0, "Teleport resets instead of whipping the lantern around");
        h.succeed();
    }
}
