/*
 * Game tests, run in the fate_test template, covering spell visual geometry, spell projectile
 * lifetimes and a visual network payload. The geometry tests pass a Sink to the shape emitters
 * that checks every segment, patch or mote for finite, bounded values and counts calls for budget
 * or uniqueness checks. The lifetime tests spawn or reload projectiles and check
 * SpellProjectileLifetime after a short delay. Each test calls succeed only after all of its
 * assertions have passed.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.entity.LightBeamProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.SpellProjectileLifetime;
import com.example.immortal_cultivation_mod.entity.WindBladeProjectileEntity;
import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import io.netty.buffer.Unpooled;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, the template name fate_test is used as written rather than joined to
 * the class name.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class SpellRibbonGameTests {
    @GameTest(template = "fate_test")
    public static void meditationStaysCompactAcrossLongSessions(GameTestHelper h) {
        // The ticks cover the start, both sides of 120, and 72,000, which is one hour at 20 ticks
        // per second, to show the shape stays bounded in long sessions.
        for (double tick : new double[] { 0.0, 16.0, 32.0, 119.0, 120.0, 72_000.0 }) {
            // A one-element array lets the anonymous Sink update the counter.
            int[] count = { 0 };
            MeditationVfxShapes.emit(tick, new SpellRibbonShapes.Sink() {
                @Override public void segment(Vec3 start, Vec3 end, double radius, float opacity) {
                    h.assertTrue(Double.isFinite(start.lengthSqr()) && Double.isFinite(end.lengthSqr())
                            && start.length() < 2.6 && end.length() < 2.6, "Meditation energy escaped its seated volume");
                    h.assertTrue(radius > 0 && radius < 0.10 && Float.isFinite(opacity)
                            && opacity >= 0 && opacity <= 1, "Invalid meditation ribbon");
                    count[0]++;
                }
                @Override public void mote(Vec3 position, double size, int color, float opacity) {
                    h.assertTrue(position.length() < 2.6 && size > 0 && size < 0.10
                            && opacity >= 0 && opacity <= 1, "Invalid meditation mote");
                }
            }, 28);
            // Each sampled tick must produce between 101 and 399 segments.
            h.assertTrue(count[0] > 100 && count[0] < 400, "Meditation exceeds its geometry budget");
        }
        h.succeed();
    }

    @GameTest(template = "fate_test", timeoutTicks = 20)
    public static void missedSpellProjectileExpiresThroughTickEvent(GameTestHelper h) {
        WindBladeProjectileEntity sword = new WindBladeProjectileEntity(ModEntities.WIND_BLADE_PROJECTILE.get(), h.getLevel());
        sword.setPos(h.absoluteVec(new Vec3(1.0, 12.0, 1.0)));
        sword.setNoGravity(true);
        // Starting the counter at 199 gives the level's own ticking only four ticks to remove it.
        // The height and disabled gravity keep it from hitting anything first.
        sword.tickCount = 199;
        h.getLevel().addFreshEntity(sword);
        h.runAfterDelay(4, () -> {
            h.assertTrue(sword.isRemoved(), "Missed wind blade must expire without hitting anything");
            h.succeed();
        });
    }

    @GameTest(template = "fate_test", timeoutTicks = 20)
    public static void waitingOrbDeadlineSurvivesReload(GameTestHelper h) {
        LightBeamProjectileEntity original = new LightBeamProjectileEntity(
                ModEntities.LIGHT_BEAM_PROJECTILE.get(), h.getLevel());
        original.tickCount = 599;
        // At 599 ticks the orb must not yet have expired.
        h.assertTrue(!SpellProjectileLifetime.expire(original), "Orb expired early");

        CompoundTag saved = original.saveWithoutId(new CompoundTag());
        LightBeamProjectileEntity restored = new LightBeamProjectileEntity(
                ModEntities.LIGHT_BEAM_PROJECTILE.get(), h.getLevel());
        // The restored orb is never added to the level, so its tickCount does not advance; the
        // check below passes only if the loaded data carries the deadline.
        restored.load(saved);
        h.runAfterDelay(3, () -> {
            h.assertTrue(SpellProjectileLifetime.expire(restored), "Reload reset the waiting orb lifetime");
            // A maximum of 0 means a vanilla arrow gets no spell lifetime.
            h.assertTrue(SpellProjectileLifetime.maximumTicks(new Arrow(
                    EntityType.ARROW, h.getLevel())) == 0,
                    "Vanilla arrows must keep their own lifecycle");
            h.succeed();
        });
    }

    @GameTest(template = "fate_test")
    public static void lightBallIsRoundAndWindImpactEnds(GameTestHelper h) {
        int[] faces = { 0 };
        int[] lateWind = { 0 };
        double[] maxima = { 0, 0, 0 };
        // Segments must stay within 0.6 of the origin, so no beam is drawn. Patch extents along x,
        // y and z must agree within 0.02 over at least 100 faces for the surface to count as
        // round.
        SpellRibbonShapes.emit("light_beam_attack", 16, new SpellRibbonShapes.Sink() {
            @Override public void segment(Vec3 start, Vec3 end, double radius, float opacity) {
                h.assertTrue(start.length() < 0.60 && end.length() < 0.60, "Light Ball still contains a beam");
            }
            @Override public void patch(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float opacity) {
                for (Vec3 point : List.of(a, b, c, d)) {
                    maxima[0] = Math.max(maxima[0], Math.abs(point.x));
                    maxima[1] = Math.max(maxima[1], Math.abs(point.y));
                    maxima[2] = Math.max(maxima[2], Math.abs(point.z));
                }
                faces[0]++;
            }
        }, 24);
        h.assertTrue(faces[0] >= 100 && Math.abs(maxima[0] - maxima[1]) < 0.02
                && Math.abs(maxima[1] - maxima[2]) < 0.02, "Light Ball needs a spherical surface");
        // At tick 60 the wind impact must emit no segments at all.
        SpellRibbonShapes.emit("tianfeng_zhui", 60, (start, end, radius, opacity) -> lateWind[0]++, 24);
        h.assertTrue(lateWind[0] == 0, "Wind impact must finish rather than repeat while fall damage is tracked");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void allRequestedSpellsHaveDistinctBoundedAnimatedPaths(GameTestHelper h) {
        // There must be exactly thirty spell IDs, each one known to ModSpells.
        h.assertTrue(SpellRibbonShapes.SPELLS.size() == 30, "All thirty requested spell IDs are covered");
        HashSet<Long> signatures = new HashSet<>();
        for (String spell : SpellRibbonShapes.SPELLS) {
            h.assertTrue(ModSpells.get(spell) != null, "Unknown gameplay spell: " + spell);
            // Signatures at ticks 3 and 9 must differ, which shows animation, and every spell's
            // tick-3 signature must be unique.
            long early = signature(h, spell, 3.0);
            long middle = signature(h, spell, 9.0);
            h.assertTrue(early != middle, "No animation in " + spell);
            h.assertTrue(signatures.add(early), "Duplicate spell silhouette: " + spell);
        }
        h.succeed();
    }

    /**
     * Folds every segment's start and end hash into a 31-based rolling hash that wraps on
     * overflow, so order matters. It also asserts bounds and requires 13 to 999 segments.
     */
    private static long signature(GameTestHelper h, String spell, double tick) {
        long[] hash = { 7 };
        int[] segments = { 0 };
        SpellRibbonShapes.emit(spell, tick, (start, end, radius, opacity) -> {
            h.assertTrue(Double.isFinite(start.lengthSqr()) && Double.isFinite(end.lengthSqr()),
                    "Nonfinite path: " + spell);
            h.assertTrue(start.length() < 35 && end.length() < 35 && radius > 0 && radius < 1,
                    "Unbounded geometry: " + spell);
            h.assertTrue(opacity >= 0 && opacity <= 1, "Invalid opacity: " + spell);
            hash[0] = hash[0] * 31 + start.hashCode();
            hash[0] = hash[0] * 31 + end.hashCode();
            segments[0]++;
        }, 24);
        h.assertTrue(segments[0] > 12 && segments[0] < 1000, "Missing/excessive geometry: " + spell);
        return hash[0];
    }

    @GameTest(template = "fate_test")
    public static void visualPacketRetainsDimensionAnchorAndShieldRadius(GameTestHelper h) {
        SpellRibbonPayload payload = new SpellRibbonPayload(h.getLevel().dimension().location(),
                "yuangang_hujie", new Vec3(12.0, 64.0, -8.0), new Vec3(0.0, 0.0, 1.0), 42, 10, 7.5f);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), h.getLevel().registryAccess());
        try {
            SpellRibbonPayload.CODEC.encode(buffer, payload);
            // Equality after decode shows the codec keeps the dimension, the spell ID, both
            // vectors, both integers and the scale.
            h.assertTrue(payload.equals(SpellRibbonPayload.CODEC.decode(buffer)),
                    "Visual payload round trip lost anchor, duration or scale");
        } finally {
            // The Unpooled buffer is reference counted, so it is released even if an assertion
            // throws.
            buffer.release();
        }
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void detailedSpellSurfacesAndSparksStayFinite(GameTestHelper h) {
        // Every spell is sampled at tick 23 with a 40-block bound on patch vertices and motes.
        for (String spell : SpellRibbonShapes.SPELLS) {
            int[] surfaces = { 0 };
            SpellRibbonShapes.emit(spell, 23.0, new SpellRibbonShapes.Sink() {
                @Override public void segment(Vec3 start, Vec3 end, double radius, float opacity) {}
                @Override public void patch(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float opacity) {
                    for (Vec3 vertex : List.of(a, b, c, d)) {
                        h.assertTrue(Double.isFinite(vertex.lengthSqr()) && vertex.length() < 40,
                                "Invalid surface in " + spell);
                    }
                    h.assertTrue(Float.isFinite(opacity) && opacity >= 0 && opacity <= 1,
                            "Invalid surface opacity: " + spell);
                    surfaces[0]++;
                }
                @Override public void mote(Vec3 position, double size, int color, float opacity) {
                    h.assertTrue(Double.isFinite(position.lengthSqr()) && position.length() < 40
                            && size > 0 && size < 2, "Invalid spark in " + spell);
                }
            }, 24);
            // These eight spells must draw at least one patch.
            if (Set.of("pokong_jianhen", "duanliu_kongdun", "yuangang_hujie", "sifang_jie",
                    "wind_blade", "muling_shengxi", "ignite_flare", "jinhuo_xinliao").contains(spell)) {
                h.assertTrue(surfaces[0] > 0, "Rift, leaf, blade or barrier surface missing: " + spell);
            }
        }
        h.succeed();
    }
}
