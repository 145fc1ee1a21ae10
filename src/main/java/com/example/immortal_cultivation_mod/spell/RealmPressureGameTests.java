/*
 * Game tests for the Weiya pressure ability and the PressureRainMotion rain step, registered under
 * the mod's namespace with template names used as written. Each static method builds its case,
 * calls Weiya or PressureRainMotion directly, checks the outcome with helper assertions and then
 * calls succeed. The first, fourth and fifth tests are pure calculations. The second spawns
 * AI-less mobs around one point and applies pressure once. The third drives a FakePlayer through
 * toggle, timed activation and tick, and finishes inside a delayed callback.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.effect.PressureRainMotion;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.ZhujiCultivatorEntity;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) lets the template names below, such as fate_test, resolve without
 * a class-name prefix.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class RealmPressureGameTests {
    /**
     * Pressure must be monotonic over the whole cultivation ladder. Mortals
     * have no sphere, every promotion increases the finite field, and the
     * maximum realm and invalid oversized stages clamp to the same cap.
     */
    @GameTest(template = "fate_test")
    public static void pressureGrowsWithEveryStageAndCostsTwoPercent(GameTestHelper helper) {
        // Starts at zero, so the first non-mortal level must have a positive radius to pass the
        // strictly increasing check.
        double previous = 0.0;
        // Each level is compared only with the non-mortal level before it in allLevels order.
        for (String level : CultivationLevels.allLevels()) {
            int stage = CultivationLevels.getStageIndex(level);
            double radius = Weiya.radius(level);
            // Stage-0 levels return before previous is updated, so they never set the baseline.
            if (stage == 0) {
                helper.assertTrue(radius == 0.0, "Mortals have no pressure range");
                continue;
            }
            helper.assertTrue(radius > previous && radius <= 64.0,
                    "Every stage increases a bounded pressure range");
            previous = radius;

            ModAttachments.CultivationData data = ModAttachments.CultivationData.createDefault()
                    .withCultivationLevel(level);
            int maxQi = CultivationLevels.getLevelDef(level).maxQi();
            // Example: maxQi 1000 expects ceil(20) = 20; maxQi 30 gives 0.6, which rounds up to 1;
            // maxQi 0 gives 0, which Math.max lifts to 1.
            helper.assertTrue(Weiya.qiCostPerSecond(data) == Math.max(1, (int) Math.ceil(maxQi * 0.02)),
                    "Pressure costs two percent of maximum Qi per second");
        }
        // After the loop, previous holds the radius of the last non-mortal level, so that level
        // must sit exactly on the 64 cap. Integer.MAX_VALUE probes a stage far beyond any listed
        // level.
        helper.assertTrue(previous == 64.0
                        && Weiya.radiusForStage(Integer.MAX_VALUE) == 64.0,
                "Highest realm and invalid oversized stages cannot create unbounded fields");
        helper.succeed();
    }

    /**
     * Targets just inside and just outside the exact radius, plus a corner
     * point inside the bounding box but outside the sphere; a higher realm is
     * not suppressed by lower-realm pressure.
     */
    @GameTest(template = "npc_combat_arena")
    public static void pressureUsesExactRadiusAndRespectsHigherRealms(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos origin = helper.absolutePos(new BlockPos(16, 4, 16));
        // The bottom centre of the origin block, at x+0.5 and z+0.5, is the point all mob offsets
        // are measured from.
        Vec3 center = Vec3.atBottomCenterOf(origin);
        Zombie inside = EntityType.ZOMBIE.create(level);
        Zombie outside = EntityType.ZOMBIE.create(level);
        Zombie corner = EntityType.ZOMBIE.create(level);
        ZhujiCultivatorEntity stronger = ModEntities.ZHUJI_CULTIVATOR.get().create(level);
        // 11.99 and 12.01 straddle 12, so these assertions expect an exact 12-block radius for the
        // realm used below.
        inside.setPos(center.add(11.99, 0.0, 0.0));
        outside.setPos(center.add(12.01, 0.0, 0.0));
        // The horizontal distance is sqrt(81 + 81), about 12.73. That lies outside a 12-block
        // sphere but inside a box reaching 12 along each axis.
        corner.setPos(center.add(9.0, 0.0, 9.0));
        // One block away puts it well inside the range, so only its realm can keep it unaffected.
        stronger.setPos(center.add(1.0, 0.0, 0.0));
        for (PathfinderMob mob : List.of(inside, outside, corner, stronger)) {
            // With AI off, the mobs stay exactly where they were placed until the check.
            mob.setNoAi(true);
            level.addFreshEntity(mob);
        }
        try {
            // Pressure is applied once, and the assertions run straight after it without waiting a
            // tick.
            Weiya.applyAmbientPressure(level, origin, "练气前期");
            helper.assertTrue(inside.hasEffect(ModEffects.WEIYA_SUPPRESSED),
                    "Weak creature inside range is visibly suppressed");
            helper.assertTrue(!outside.hasEffect(ModEffects.WEIYA_SUPPRESSED)
                            && !corner.hasEffect(ModEffects.WEIYA_SUPPRESSED),
                    "Exact radius excludes points outside the sphere, including old AABB corners");
            helper.assertTrue(!stronger.hasEffect(ModEffects.WEIYA_SUPPRESSED),
                    "Higher realm resists lower pressure");
        } finally {
            inside.discard();
            outside.discard();
            corner.discard();
            stronger.discard();
        }
        helper.succeed();
    }

    /**
     * Activation pays one cost, toggling off removes the effect at once, and
     * expired timed pressure stops without spending again.
     */
    @GameTest(template = "fate_test")
    public static void pressureTogglePaysOnceAndTimedPressureExpires(GameTestHelper helper) {
        // A random UUID keeps this player from sharing identity with any other run.
        FakePlayer player = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "PressureTest"));
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(helper.absoluteVec(new Vec3(2.0, 3.0, 2.0)));
        String realm = "金丹前期";
        ModAttachments.CultivationData data = ModAttachments.getData(player)
                .withCultivationLevel(realm)
                .withQi(1_000_000);
        ModAttachments.setData(player, data);
        // The cost is read from the same data before toggling, so the next check can expect
        // exactly one deduction.
        int cost = Weiya.qiCostPerSecond(data);
        Weiya.toggle(player);
        // The effect's amplifier must equal the stage index of the realm.
        helper.assertTrue(player.hasEffect(ModEffects.WEIYA)
                        && player.getEffect(ModEffects.WEIYA).getAmplifier()
                        == CultivationLevels.getStageIndex(realm),
                "Synced pressure effect includes stage for matching client radius");
        helper.assertTrue(ModAttachments.getData(player).qi() == 1_000_000 - cost,
                "Activating pressure pays one new lower cost");
        Weiya.toggle(player);
        helper.assertTrue(!player.hasEffect(ModEffects.WEIYA),
                "Toggling off removes pressure immediately");

        // Timed for one tick. The delayed callback runs two ticks later, after that expiry has
        // passed.
        Weiya.activateTimed(player, 1);
        helper.runAfterDelay(2, () -> {
            Weiya.tick(player);
            helper.assertTrue(!player.hasEffect(ModEffects.WEIYA),
                    "Expired timed pressure clears its effect and client field");
            int qi = ModAttachments.getData(player).qi();
            // 20 is a whole-second boundary, so any once-per-second charge keyed to tickCount
            // would fall due on this tick.
            player.tickCount = 20;
            Weiya.tick(player);
            helper.assertTrue(ModAttachments.getData(player).qi() == qi,
                    "Stopped pressure cannot spend again");
            // Clearing and discarding leaves no pressure state or player behind for later tests.
            Weiya.clear(player);
            player.discard();
            helper.succeed();
        });
    }

    /**
     * The rain ceiling follows the spherical pressure dome; columns beyond the
     * field edge and fields with no radius leave rain unchanged.
     */
    @GameTest(template = "fate_test")
    public static void rainCeilingKeepsWeatherOutsideThePressureDome(GameTestHelper helper) {
        Vec3 center = new Vec3(10.0, 70.0, -4.0);
        // The expected values below only hold if the stage-1 radius is 12.
        double radius = Weiya.radiusForStage(1);
        // Directly above the centre, the ceiling is 70 + 12 = 82.
        helper.assertTrue(Weiya.rainCeiling(center, radius, 10.0, -4.0) == 82.0,
                "Rain stops at the dome above its caster");
        // At x = 22 the column is exactly 12 blocks out horizontally, so the dome has no height
        // left and the ceiling equals the centre's y of 70.
        helper.assertTrue(Weiya.rainCeiling(center, radius, 22.0, -4.0) == 70.0,
                "Rain dome meets the exact horizontal field edge");
        // NEGATIVE_INFINITY is the expected value for a column the dome does not cover.
        helper.assertTrue(Weiya.rainCeiling(center, radius, 22.01, -4.0)
                        == Double.NEGATIVE_INFINITY,
                "Rain beyond pressure radius is not changed");
        // At x = 16, 6 blocks out, the ceiling should be 70 + sqrt(144 - 36), about 80.39. The
        // check confirms the point lies on the sphere rather than hard-coding that number.
        double top = Weiya.rainCeiling(center, radius, 16.0, -4.0);
        helper.assertTrue(top > 70.0 && top < 82.0
                        && Math.abs(center.distanceToSqr(new Vec3(16.0, top, -4.0))
                        - radius * radius) < 1.0e-7,
                "Intermediate rain columns follow the spherical dome");
        helper.assertTrue(Weiya.rainCeiling(center, 0.0, 10.0, -4.0)
                        == Double.NEGATIVE_INFINITY,
                "Inactive or mortal fields do not suppress rain");
        helper.succeed();
    }

    /**
     * Active pressure holds a drop in place with no velocity; once released it
     * falls under gravity, and reactivation catches it again.
     */
    @GameTest(template = "fate_test")
    public static void rainIsHeldThenFallsWhenPressureReleases(GameTestHelper helper) {
        Vec3 origin = new Vec3(3.0, 80.0, 7.0);
        // Starts with a downward velocity of -0.5, as if the drop were already falling.
        PressureRainMotion.Step step = new PressureRainMotion.Step(origin, -0.5D);
        for (int i = 0; i < 100; i++) {
            // A hundred held steps must leave the position exactly unchanged and the velocity at
            // zero.
            step = PressureRainMotion.advance(step.position(), step.velocity(), true);
        }
        helper.assertTrue(step.position().equals(origin) && step.velocity() == 0.0D,
                "Active pressure keeps rain visible at its exact world position, without downward drift");

        for (int i = 0; i < 10; i++) {
            // Ten released steps must drop the drop more than one block and leave it still moving
            // down.
            step = PressureRainMotion.advance(step.position(), step.velocity(), false);
        }
        helper.assertTrue(step.position().y < origin.y - 1.0D && step.velocity() < 0.0D,
                "Released rain resumes falling under gravity");

        Vec3 released = step.position();
        // A single held step must be enough to stop a moving drop where it is.
        step = PressureRainMotion.advance(released, step.velocity(), true);
        helper.assertTrue(step.position().equals(released) && step.velocity() == 0.0D,
                "A moving or reactivated field catches an already falling drop");
        helper.succeed();
    }
}
