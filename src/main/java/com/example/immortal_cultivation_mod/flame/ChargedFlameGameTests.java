/*
 * Game tests that call ChargedFlameShape directly, without spawning any entity. The first checks
 * the radius and shell curves at chosen charge ages. The second feeds every special flame kind
 * through emit into a checking sink, sweeping ground and flying shots, two detail levels and
 * eleven ages. For each call it asserts that every point, width and opacity is sane and that the
 * counts stay within budget. It then compares one fingerprint per kind to require a distinct look
 * for each.
 */
package com.example.immortal_cultivation_mod.flame;

import java.util.HashSet;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ChargedFlameGameTests {
    @GameTest(template = "fate_test")
    public static void chargeGrowsThenCompressesAndExposesItsCore(GameTestHelper h) {
        h.assertTrue(ChargedFlameShape.radius(0) == 0.125F, "Initial core is 0.25 blocks wide");
        // Age 70 is taken as peak growth and 87 as compressed; the 0.80 to 0.85 ratio is the
        // fifteen to twenty percent shrink, e.g. a radius of 1.2 falling to 1.0 gives 0.83.
        float growth = ChargedFlameShape.radius(70), compressed = ChargedFlameShape.radius(87);
        h.assertTrue(
                growth * 2 >= 2 && growth * 2 <= 3
                        && compressed / growth >= 0.80 && compressed / growth <= 0.85,
                "Growth reaches giant size before contracting fifteen to twenty percent");
        // shell is fully 1 at age 86 and must stay below 0.1 from 87 through 89, so the outer
        // layer drops away only in the last three ticks.
        h.assertTrue(ChargedFlameShape.shell(86) == 1 && ChargedFlameShape.shell(87) < 0.1F
                && ChargedFlameShape.shell(89) < 0.1F, "Last three pre-launch ticks expose the core");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void everyChargedFlameHasDistinctFiniteBoundedGeometry(GameTestHelper h) {
        // Holds one fingerprint per special kind; add returns false on a repeat, which fails the
        // distinctness assertion.
        HashSet<Long> identities = new HashSet<>();
        for (FlameKind kind : FlameKind.values()) {
            if (!kind.special()) {
                continue;
            }
            long fingerprint = 0;
            for (boolean flying : new boolean[]{false, true}) {
                for (int detail : new int[]{1, 2}) {
                    for (float age : new float[]{0, 29, 30, 50, 70, 74, 77, 86, 87, 89, 90}) {
                        int[] counts = new int[3];
                        // Single-element arrays let the anonymous sink update these values, since
                        // it can only capture effectively final locals.
                        long[] hash = {7L};
                        ChargedFlameShape.Sink sink = new ChargedFlameShape.Sink() {
                            private void point(Vec3 p) {
                                h.assertTrue(Double.isFinite(p.lengthSqr()) && p.length() < 7,
                                        "Geometry stays finite and local: " + kind);
                                // Rolling hash with multiplier 31 over positions; long overflow
                                // simply wraps, which is harmless for a fingerprint.
                                hash[0] = hash[0] * 31 + p.hashCode();
                            }

                            private void style(float width, float alpha) {
                                h.assertTrue(Float.isFinite(width) && width > 0 && width < 2
                                                && Float.isFinite(alpha) && alpha >= 0 && alpha <= 1,
                                        "Valid widths, radii and opacity: " + kind);
                            }

                            @Override
                            public void line(Vec3 from, Vec3 to, float width, int rgb, float alpha) {
                                point(from);
                                point(to);
                                style(width, alpha);
                                counts[0]++;
                                hash[0] = hash[0] * 31 + rgb;
                            }

                            @Override
                            public void core(Vec3 center, float radius, int rgb, float alpha) {
                                point(center);
                                style(radius, alpha);
                                counts[1]++;
                                hash[0] = hash[0] * 31 + rgb;
                            }

                            @Override
                            public void leaf(Vec3 base, Vec3 tip, float width, int rgb, float alpha) {
                                point(base);
                                point(tip);
                                style(width, alpha);
                                // Leaves are checked and counted, but unlike lines and cores their
                                // colour is not folded into the hash.
                                counts[2]++;
                            }
                        };
                        ChargedFlameShape.emit(kind, age, 1, flying, detail, sink);
                        // Budgets apply per single emit call: more than 100 and fewer than 1300
                        // lines, 2 to 30 cores, at most 120 leaves.
                        h.assertTrue(counts[0] > 100 && counts[0] < 1300 && counts[1] >= 2 && counts[1] <= 30
                                        && counts[2] <= 120,
                                "All phases keep their layered geometry within render budgets: " + kind);
                        // Only the grounded, age 50, detail 2 hash becomes the kind's fingerprint;
                        // the other combinations are checked for validity alone.
                        if (!flying && age == 50 && detail == 2) {
                            fingerprint = hash[0];
                        }
                    }
                }
            }
            h.assertTrue(identities.add(fingerprint),
                    "Each element has a distinct charge presentation: " + kind);
        }
        h.succeed();
    }
}
