/*
 * Game tests for CombatImpactShapes, run without rendering. The first checks that, for several
 * attack directions, the impact basis is finite and unit-length, that shockwave ring points stay
 * in the attack plane at the set radius, and that the burst lies behind the target. The second
 * checks that massive-impact stages come in rising order of delay, that a stage cannot render
 * early, and that seeded variation stays stable.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Headless coverage for the deterministic geometry used by combat impact VFX. */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class CombatImpactGameTests {
    @GameTest(template = "fate_test")
    public static void impactRemainsAtContactAndEnergyTravelsBehindTarget(GameTestHelper helper) {
        // A point far from the origin, so the checks cover translated positions as well as
        // directions.
        Vec3 hit = new Vec3(230.3D, 80.7D, -145.2D);
        // Zero, straight up, straight down and NaN vectors are the cases where a basis built from
        // a world-up reference could degenerate; the diagonal is an ordinary case.
        for (Vec3 attack : new Vec3[] {
                Vec3.ZERO, new Vec3(0.0D, 1.0D, 0.0D), new Vec3(0.0D, -1.0D, 0.0D),
                new Vec3(1.0D, 0.4D, -0.8D), new Vec3(Double.NaN, 0.0D, 0.0D)
        }) {
            CombatImpactShapes.Basis basis = CombatImpactShapes.basis(attack);
            helper.assertTrue(CombatImpactShapes.finite(basis.forward())
                    && Math.abs(basis.forward().length() - 1.0D) < 1.0E-8D
                    && Math.abs(basis.right().length() - 1.0D) < 1.0E-8D
                    && Math.abs(basis.up().length() - 1.0D) < 1.0E-8D
                    && Math.abs(basis.right().dot(basis.up())) < 1.0E-8D,
                    "Zero, vertical and diagonal attacks have stable orthonormal impact planes");

            // 32 samples spaced by π/16 cover one full turn of the ring.
            for (int sample = 0; sample < 32; sample++) {
                Vec3 ring = CombatImpactShapes.ringPoint(hit, basis, 3.0D, sample * Math.PI / 16.0D);
                helper.assertTrue(Math.abs(ring.distanceTo(hit) - 3.0D) < 1.0E-8D
                        && Math.abs(ring.subtract(hit).dot(basis.forward())) < 1.0E-8D,
                        "Shockwave stays centered at confirmed contact in the attack plane");
            }

            // Offsets 0.7 and 1.2 along forward should add up, so the burst sits 1.9 along forward
            // from the hit point.
            Vec3 burst = CombatImpactShapes.behind(hit, basis, 0.7D, 1.2D).subtract(hit);
            helper.assertTrue(Math.abs(burst.dot(basis.forward()) - 1.9D) < 1.0E-8D,
                    "Directional burst passes behind target along incoming attack trajectory");
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void massiveImpactStagesWaitForFlashThenShockwave(GameTestHelper helper) {
        // Starting below zero lets the first stage pass even when its delay is 0.
        double previous = -1.0D;
        for (CombatImpactShapes.Stage stage : CombatImpactShapes.Stage.values()) {
            double delay = CombatImpactShapes.delay(stage, 1.0F);
            helper.assertTrue(delay > previous,
                    "Massive flash, shock, cracks, debris, dust and falling energy are staged");
            if (stage != CombatImpactShapes.Stage.FLASH) {
                helper.assertTrue(CombatImpactShapes.elapsed(stage, 1.0F, delay - 0.01D) < 0.0D,
                        "Future stage cannot render before its scheduled tick");
            }
            previous = delay;
        }
        // At intensity 1.0 the shockwave waits one tick, which is 0.05 seconds at 20 ticks per
        // second. At 0.6 it waits none.
        helper.assertTrue(CombatImpactShapes.delay(CombatImpactShapes.Stage.SHOCKWAVE, 1.0F) == 1.0D,
                "Massive shockwave waits exactly 0.05 seconds after impact point");
        helper.assertTrue(CombatImpactShapes.delay(CombatImpactShapes.Stage.SHOCKWAVE, 0.6F) == 0.0D,
                "Regular heavy hit responds immediately");

        // The same seed and index must give the same value each call, a different index a
        // different value, and every value must lie in [0, 1].
        double sample = CombatImpactShapes.variation(123, 4);
        helper.assertTrue(sample == CombatImpactShapes.variation(123, 4)
                        && sample != CombatImpactShapes.variation(123, 5)
                        && sample >= 0.0D && sample <= 1.0D,
                "Seeded cracks and debris cannot jitter between rendered frames");
        helper.succeed();
    }
}
