/*
 * GameTests for terrain destruction: each test builds blocks in the level, then calls
 * SpellDestruction, BeastMoveBlockBreaker or SpellFractureTraversal and asserts on the blocks or
 * numbers that come back. Several results only appear on later ticks, so checks run in
 * runAfterDelay, succeedWhen or onEachTick callbacks, or in the completion callback given to
 * SpellDestruction.area. Some tests change shared state: the static probes counter through
 * reflection, or the mob-griefing game rule. Each one restores it in a finally block, so other
 * tests running in the same level still see normal values.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.BeastMoveBlockBreaker;
import com.example.immortal_cultivation_mod.entity.BloodApeDemonGeneralEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.FrostspineCaveBearEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxEntity;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Verifies the queued impact projection, beast reach, and protected-block rules. */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class SpellDestructionGameTests {

    /** Checks that external Qi has its own block policy and keeps it when its work is deferred. */
    @GameTest(template = "npc_combat_arena")
    public static void externalQiQueueKeepsItsBlockPolicy(final GameTestHelper h) throws Exception {
        final ServerLevel level = h.getLevel();
        // A fake player gives the break checks a player argument without needing a client
        // connection; it is discarded once the deferred check has run.
        final FakePlayer player = FakePlayerFactory.get(
            level, new GameProfile(UUID.randomUUID(), "QiBlockTest"));
        player.setPos(h.absoluteVec(new Vec3(8.0, 6.0, 8.0)));
        // Four test blocks sit in a row along +x, one block apart, so each policy case has its own
        // position.
        final BlockPos obsidian = h.absolutePos(new BlockPos(12, 6, 12));
        final BlockPos ding = obsidian.offset(1, 0, 0);
        final BlockPos bedrock = obsidian.offset(2, 0, 0);
        final BlockPos barrier = obsidian.offset(3, 0, 0);
        // UPDATE_CLIENTS sends the change to clients without neighbour updates, so the placed
        // blocks do not react to each other before the checks.
        level.setBlock(obsidian, Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(ding, ModBlocks.CU_TIE_XIAODING.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(bedrock, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(barrier, ModBlocks.SUOKONG_BARRIER.get().defaultBlockState(),
            Block.UPDATE_CLIENTS);
        // The same obsidian and ding positions are rejected by the general rule but accepted by
        // the external-Qi rule, so one position pair separates the two policies.
        h.assertTrue(!SpellDestruction.canBreakBlock(level, obsidian, player)
                && !SpellDestruction.canBreakBlock(level, ding, player),
            "Other spells retain their original block restrictions");
        h.assertTrue(SpellDestruction.canExternalQiBreakBlock(level, obsidian, player)
                && SpellDestruction.canExternalQiBreakBlock(level, ding, player),
            "External Qi accepts obsidian and destroyable mod block entities");
        h.assertTrue(!SpellDestruction.canExternalQiBreakBlock(level, bedrock, player)
                && !SpellDestruction.canExternalQiBreakBlock(level, barrier, player),
            "Bedrock and unbreakable mod barriers remain protected");
        SpellDestruction.hasBudget(level);
        // probes is a private static int, so getInt and setInt take null as the instance.
        final Field probes = SpellDestruction.class.getDeclaredField("probes");
        probes.setAccessible(true);
        final int previous = probes.getInt(null);
        try {
            // Setting probes to 65,536 makes the tick budget look spent, which pushes the
            // following breaks onto the queue instead of running them now.
            probes.setInt(null, 65_536);
            // True here means the break was accepted and queued; the next assertion confirms that
            // no block changed yet.
            h.assertTrue(SpellDestruction.breakExternalQiBlock(level, obsidian, false, player)
                    && SpellDestruction.breakExternalQiBlock(level, ding, false, player),
                "Qi block work is queued when the tick budget is spent");
            h.assertTrue(!level.getBlockState(obsidian).isAir()
                    && !level.getBlockState(ding).isAir(),
                "Queued blocks stay intact until work is processed");
        } finally {
            // The old count is restored even if an assertion throws, so later ticks and other
            // tests get their budget back.
            probes.setInt(null, previous);
        }
        // Three ticks give the queue time to run; bedrock was never queued, and this check proves
        // the deferred cuts did not widen the policy.
        h.runAfterDelay(3L, () -> {
            h.assertTrue(level.getBlockState(obsidian).isAir()
                    && level.getBlockState(ding).isAir(),
                "Deferred cuts retain the external-Qi policy");
            h.assertTrue(level.getBlockState(bedrock).is(Blocks.BEDROCK), "Bedrock survives");
            player.discard();
            h.succeed();
        });
    }

    /** Checks realm-based block limits and that mob griefing still disables beast terrain damage. */
    @GameTest(template = "fate_test")
    public static void beastDestructionAmplifiesOnlyGoldenCoreAndHigher(final GameTestHelper h) {
        final ServerLevel level = h.getLevel();
        // create builds the entities without adding them to the level; blockLimit and breakSphere
        // only need their type and realm.
        final CrimsonScaleFlameLizardEntity lizard = ModEntities.CRIMSON_SCALE_FLAME_LIZARD
            .get().create(level);
        final BloodApeDemonGeneralEntity ape = ModEntities.BLOOD_APE_DEMON_GENERAL
            .get().create(level);
        final FrostspineCaveBearEntity bear = ModEntities.FROSTSPINE_CAVE_BEAR
            .get().create(level);
        final PhantomVeilFoxEntity lowFox = ModEntities.ZHUJI_PHANTOM_VEIL_FOX
            .get().create(level);
        final PhantomVeilFoxEntity highFox = ModEntities.PHANTOM_VEIL_FOX
            .get().create(level);
        // The expected limits are the base of 24 multiplied by the realm factor: 24 × 64 = 1,536
        // for Golden Core and 24 × 96 = 2,304 for Nascent Soul.
        h.assertTrue(BeastMoveBlockBreaker.blockLimit(lizard, 24) == 1_536,
            "Golden Core attacks get sixty-four times the old solid-block budget");
        h.assertTrue(BeastMoveBlockBreaker.blockLimit(ape, 24) == 2_304
                && BeastMoveBlockBreaker.blockLimit(highFox, 24) == 2_304,
            "Nascent Soul beasts get ninety-six times the old budget");
        h.assertTrue(BeastMoveBlockBreaker.blockLimit(bear, 24) == 24
                && BeastMoveBlockBreaker.blockLimit(lowFox, 24) == 24,
            "Foundation beasts retain their existing destruction limits");
        // With Integer.MAX_VALUE as the base, multiplying by 96 would overflow an int, so the
        // assertion requires the fixed ceiling of 16,384 instead.
        h.assertTrue(BeastMoveBlockBreaker.blockLimit(ape, Integer.MAX_VALUE) == 16_384,
            "Large move budgets are capped without integer overflow");

        final GameRules.BooleanValue rule = level.getGameRules()
            .getRule(GameRules.RULE_MOBGRIEFING);
        final boolean previous = rule.get();
        // The rule is switched through the server so the change applies to the level, and the
        // finally block puts back the earlier value.
        rule.set(false, level.getServer());
        try {
            // A return value of 0 means breakSphere broke nothing, even though the lizard's realm
            // would otherwise allow 1,536 blocks.
            h.assertTrue(BeastMoveBlockBreaker.breakSphere(
                    level, lizard, h.absoluteVec(new Vec3(2.0, 2.0, 2.0)),
                    2.0, 2.0, 24, 8.0f) == 0,
                "Mob griefing still disables enhanced terrain damage");
        } finally {
            rule.set(previous, level.getServer());
        }
        h.succeed();
    }

    /** Checks that high-realm beast impacts dig large craters while protected blocks survive. */
    @GameTest(template = "npc_combat_arena", timeoutTicks = 160)
    public static void highRealmBeastImpactsExcavateLargeVolumesAndKeepProtectedBlocks(
        final GameTestHelper h
    ) {
        final ServerLevel level = h.getLevel();
        final Mob[] beasts = new Mob[] {
            ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get().create(level),
            ModEntities.BLOOD_APE_DEMON_GENERAL.get().create(level)
        };
        // The two impact centres are 30 blocks apart vertically and each stone cube is 13 blocks
        // tall, so the two craters cannot overlap.
        final BlockPos[] centers = new BlockPos[] {
            h.absolutePos(new BlockPos(14, 70, 14)),
            h.absolutePos(new BlockPos(14, 100, 14))
        };
        for (int i = 0; i < 2; i++) {
            final BlockPos center = centers[i];
            // Each cube is 17 × 13 × 17 = 3,757 stone blocks, enough to hold a crater much larger
            // than the base of 24.
            for (BlockPos pos : BlockPos.betweenClosed(
                    center.offset(-8, -6, -8), center.offset(8, 6, 8))) {
                level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            // Bedrock at the centre, a chest on +x and water on −x test the protected and fluid
            // cases at the point of impact.
            level.setBlock(center, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(center.offset(1, 0, 0), Blocks.CHEST.defaultBlockState(),
                Block.UPDATE_CLIENTS);
            level.setBlock(center.offset(-1, 0, 0), Blocks.WATER.defaultBlockState(),
                Block.UPDATE_CLIENTS);
            // The beast is placed 15 blocks above the impact point; the impact centre itself is
            // passed separately to breakSphere.
            beasts[i].setPos(Vec3.atCenterOf(center).add(0.0, 15.0, 0.0));
            BeastMoveBlockBreaker.breakSphere(level, beasts[i], Vec3.atCenterOf(center),
                2.4, 1.8, 24, 6.0f);
        }

        // succeedWhen retries this block every tick until every assertion passes or the 160-tick
        // timeout ends, so queued breaking has time to finish.
        h.succeedWhen(() -> {
            final int[] removed = new int[2];
            for (int i = 0; i < 2; i++) {
                final BlockPos center = centers[i];
                for (BlockPos pos : BlockPos.betweenClosed(
                        center.offset(-8, -6, -8), center.offset(8, 6, 8))) {
                    // Only air counts as removed; the cube was solid stone except for the three
                    // special blocks.
                    if (level.getBlockState(pos).isAir()) {
                        removed[i]++;
                    }
                }
                h.assertTrue(level.getBlockState(center).is(Blocks.BEDROCK), "Bedrock survives beast impacts");
                h.assertTrue(level.getBlockState(center.offset(1, 0, 0))
                        .is(Blocks.CHEST), "Inventory blocks survive beast impacts");
                h.assertTrue(level.getBlockState(center.offset(-1, 0, 0))
                        .isAir(), "Water clears inside the enlarged impact");
            }
            h.assertTrue(removed[0] > 200,
                "Golden Core impact removes hundreds of blocks instead of twenty-four: "
                    + removed[0]);
            // The Nascent Soul crater must be more than 1.5 times the Golden Core one, for example
            // more than 300 blocks if the first removed 200.
            h.assertTrue(removed[1] > removed[0] * 1.5,
                "Nascent Soul impact leaves a substantially larger crater: " + removed[1]);
        });
    }

    /** Checks that the traversal visits every block once, in a repeatable seed-dependent order. */
    @GameTest(template = "fate_test")
    public static void impactCoversFootprintWithoutSkippingOrRepeatingBlocks(
        final GameTestHelper h
    ) {
        // The bounds hold 32 × 24 × 32 blocks: 1,024 columns of 24 blocks each, which gives the
        // 24,576 checked below.
        final AABB bounds = new AABB(-16.0, -12.0, -16.0, 16.0, 12.0, 16.0);
        final SpellFractureTraversal first = new SpellFractureTraversal(bounds, 1_234L);
        final SpellFractureTraversal repeat = new SpellFractureTraversal(bounds, 1_234L);
        // Only the starting column depends on the seed: 1,234 mod 1,024 gives column 210, and
        // 48,763 mod 1,024 gives column 635.
        final SpellFractureTraversal different = new SpellFractureTraversal(bounds, 48_763L);
        final HashSet<Long> seen = new HashSet<>();

        int differentOrder = 0;
        int deepReturns = 0;
        double furthest = 0.0;
        while (first.hasNext()) {
            // next returns one shared mutable position, so it is copied before being stored or
            // compared with the other traversals.
            final BlockPos pos = first.next().immutable();
            h.assertTrue(bounds.contains(Vec3.atCenterOf(pos)),
                "Traversal stays inside spell bounds");
            h.assertTrue(seen.add(pos.asLong()), "Each block visited exactly once");
            // All three traversals advance once per loop and have the same size, so repeat and
            // different never run out before first.
            h.assertTrue(pos.equals(repeat.next()), "Seed produces repeatable impact order");
            if (!pos.equals(different.next())) {
                differentOrder++;
            }
            // Distance is measured from the world origin, which is the centre of these bounds.
            final double distance = Vec3.atCenterOf(pos).length();
            // Within the first 6,000 blocks, a block more than 5 blocks closer than the farthest
            // one seen so far shows that the order jumps back inward, not outward in rings.
            if (seen.size() < 6_000 && distance + 5.0 < furthest) {
                deepReturns++;
            }
            furthest = Math.max(furthest, distance);
        }

        h.assertTrue(seen.size() == 24_576, "Every block remains reachable in the impact");
        h.assertTrue(differentOrder > 1_000,
            "Separate impacts have different growth patterns");
        h.assertTrue(deepReturns > 100,
            "Impact visits the entire footprint without an outward sweep");
        h.succeed();
    }

    /** Confirms the impact shape is seamless and stable while still breaking unevenly. */
    @GameTest(template = "fate_test")
    public static void fracturedCraterHasSolidCoreAndUnevenEdges(
        final GameTestHelper h
    ) {
        // The centre is the middle of block (0, 0, 0), so the mirrored position (−x, −z) is the
        // point reflected through that block's centre.
        final Vec3 center = new Vec3(0.5, 0.5, 0.5);
        int differences = 0;
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                final BlockPos pos = new BlockPos(x, 0, z);
                final boolean inside = SpellDestruction.fractured(
                    pos, center, 12.0, 12.0, 5_678L);
                // Every block with x² + z² < 36, that is within radius 6 of the centre, must be
                // inside the crater.
                h.assertTrue(x * x + z * z >= 36 || inside,
                    "Dense center must not turn into scattered holes");
                // A perfectly symmetric shape would give equal results for each point and its
                // mirror; the test requires more than 10 pairs to differ.
                if (inside != SpellDestruction.fractured(
                        new BlockPos(-x, 0, -z), center, 12.0, 12.0, 5_678L)) {
                    differences++;
                }
                // Calling fractured again with the same arguments must give the same answer, so
                // the shape cannot depend on hidden per-call randomness.
                h.assertTrue(inside == SpellDestruction.fractured(
                        pos, center, 12.0, 12.0, 5_678L), "Stable shape across ticks");
            }
        }
        h.assertTrue(differences > 10, "Crater rim is asymmetric, not a perfect circle");

        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                boolean entered = false;
                boolean left = false;
                for (int y = -12; y <= 12; y++) {
                    final boolean inside = SpellDestruction.fractured(
                        new BlockPos(x, y, z), center, 12.0, 12.0, 5_678L);
                    // Scanning upward, a column may enter the crater and leave it only once; being
                    // inside again after leaving means a ledge or a pocket.
                    h.assertTrue(!inside || !left,
                        "Crater columns have no internal ledges or floating pockets");
                    if (inside) {
                        entered = true;
                    } else if (entered) {
                        left = true;
                    }
                    // No block below y = −8 may be inside, even though the vertical radius is 12.
                    h.assertTrue(!inside || y >= -8, "Impact forms a shallow bowl rather than a deep sphere");
                }
            }
        }
        h.succeed();
    }

    /** Runs two overlapping impacts and checks that the queue stays bounded and protected blocks survive. */
    @GameTest(template = "fate_test", timeoutTicks = 240)
    public static void denseOverlappingAttacksAreBoundedAndPreserveProtectedBlocks(
        final GameTestHelper h
    ) {
        final ServerLevel level = h.getLevel();
        final BlockPos min = h.absolutePos(new BlockPos(2, 30, 2));
        // The cube spans offsets 0 to 11 on each axis: 12³ = 1,728 stone blocks.
        final BlockPos max = min.offset(11, 11, 11);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        final BlockPos bedrock = min.offset(6, 6, 6);
        final BlockPos chest = min.offset(7, 6, 6);
        level.setBlock(bedrock, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_CLIENTS);
        // The centre is the lower corner of min plus 6 on each axis, a block corner in the middle
        // of the cube, not a block centre.
        final Vec3 center = Vec3.atLowerCornerOf(min).add(6.0, 6.0, 6.0);
        final AABB bounds = new AABB(
            Vec3.atLowerCornerOf(min), Vec3.atLowerCornerOf(max.offset(1, 1, 1)));

        final int[] completed = {0};
        final int[] broken = {0};
        final long started = level.getGameTime();
        for (int i = 0; i < 2; i++) {
            // Both casts use the same bounds, centre and seeded shape, so the second one covers
            // blocks the first already removed.
            SpellDestruction.area(
                level, null, bounds, center, 10_000, 10.0f,
                pos -> SpellDestruction.fractured(pos, center, 8.0, 8.0, 98_765L),
                null, count -> {
                completed[0]++;
                broken[0] += count;
                });
        }
        // Right after both casts, a block inside the crater is still stone, which proves area only
        // queues the work.
        h.assertTrue(level.getBlockState(min.offset(5, 5, 5)).is(Blocks.STONE),
            "Cast only queues terrain work");
        // The bounds on stats and queue size are checked every tick, while work is running as well
        // as once both impacts have finished.
        h.onEachTick(() -> {
            final SpellDestruction.Stats stats = SpellDestruction.stats(level);
            h.assertTrue(stats.broken() <= 147_456,
                "Only one complete impact can overrun the scheduling budget");
            h.assertTrue(stats.queuedJobs() <= 128,
                "Impact queue remains bounded");
            if (completed[0] < 2) {
                return;
            }
            // Because the two impacts overlap on one cube, their combined count must stay below
            // the 1,728 blocks in the cube; reaching that would mean some block was counted twice.
            h.assertTrue(broken[0] > 700 && broken[0] < 1_728,
                "Large solid volume clears without duplicate rewards");
            h.assertTrue(level.getBlockState(bedrock).is(Blocks.BEDROCK),
                "Unbreakable blocks survive");
            h.assertTrue(level.getBlockState(chest).is(Blocks.CHEST),
                "Inventory blocks survive");
            System.out.println("Spell destruction dense-volume check: "
                + broken[0] + " blocks in " + (level.getGameTime() - started)
                + " ticks");
            h.succeed();
        });
    }

    /** Clears a dense large-volume impact in one tick without skipping blocks. */
    @GameTest(template = "fate_test", timeoutTicks = 240)
    public static void largeVolumeAndDeferredSupportUpdates(final GameTestHelper h) {
        final ServerLevel level = h.getLevel();
        final BlockPos min = h.absolutePos(new BlockPos(0, 100, 0));
        // The cube spans offsets 0 to 23: 24³ = 13,824 stone blocks, the exact count required
        // below.
        final BlockPos max = min.offset(23, 23, 23);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        // The support block sits one above the cube's top layer and holds a torch; breakNow
        // removes the support directly, outside the area call.
        final BlockPos support = min.offset(0, 24, 0);
        final BlockPos torch = support.above();
        level.setBlock(support, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(torch, Blocks.TORCH.defaultBlockState(), Block.UPDATE_CLIENTS);
        SpellDestruction.breakNow(level, support, false, null);
        final long started = level.getGameTime();
        final int[] broken = {-1};
        final long[] firstRemoval = {-1L};

        // A limit of 20,000 is above 13,824 and the predicate accepts every position, so every
        // block in the cube is eligible.
        SpellDestruction.area(
            level, null,
            new AABB(Vec3.atLowerCornerOf(min), Vec3.atLowerCornerOf(max.offset(1, 1, 1))),
            Vec3.atCenterOf(min), 20_000, 10.0f, pos -> true,
            pos -> {
                // The first callback records its tick; each later callback must report the same
                // tick, or the assertion fails.
                if (firstRemoval[0] < 0L) {
                    firstRemoval[0] = level.getGameTime();
                }
                h.assertTrue(firstRemoval[0] == level.getGameTime(),
                    "Entire large impact completes in one server tick");
            },
            count -> broken[0] = count);
        h.onEachTick(() -> {
            // The check waits for both the completion count and the torch to be gone, so the
            // support update left by breakNow is covered too.
            if (broken[0] < 0 || !level.getBlockState(torch).isAir()) {
                return;
            }
            h.assertTrue(broken[0] == 13_824,
                "Whole dense volume clears without skipped blocks");
            System.out.println("Spell destruction large-volume check: "
                + broken[0] + " blocks in "
                + (level.getGameTime() - started) + " ticks");
            h.succeed();
        });
    }

    /** Checks that all water in the impact clears without using the solid-block budget. */
    @GameTest(template = "fate_test", timeoutTicks = 100)
    public static void impactClearsAllWaterBeyondSolidLimit(final GameTestHelper h) {
        final ServerLevel level = h.getLevel();
        final BlockPos min = h.absolutePos(new BlockPos(0, 70, 0));
        final BlockPos max = min.offset(7, 3, 7);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            // Even x columns are source water, odd x columns are flowing water at level 4, giving
            // 8 × 4 × 8 = 256 water blocks of both kinds.
            final BlockState state = (pos.getX() & 1) == 0
                ? Blocks.WATER.defaultBlockState()
                : Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 4);
            // UPDATE_KNOWN_SHAPE stops neighbour shape updates, so the water pattern stays as
            // placed until the impact runs.
            level.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS);
        }
        final BlockPos slab = min.offset(3, 1, 3);
        final BlockPos stone = min.offset(2, 1, 2);
        // The outside water block sits just past the +x edge of the bounds and must be left alone.
        final BlockPos outside = max.east();
        level.setBlock(slab, Blocks.OAK_SLAB.defaultBlockState()
            .setValue(BlockStateProperties.WATERLOGGED, true), Block.UPDATE_CLIENTS);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(outside, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);

        SpellDestruction.area(
            level, null,
            new AABB(Vec3.atLowerCornerOf(min), Vec3.atLowerCornerOf(max.offset(1, 1, 1))),
            Vec3.atCenterOf(min), 1, 10.0f, pos -> true, null, count -> {
            h.assertTrue(count == 1, "Water must not consume the solid-block budget");
            // Every position is checked, including the waterlogged slab, so that fluid must be
            // cleared as well as the water blocks.
            for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
                h.assertTrue(!level.getFluidState(pos).is(FluidTags.WATER),
                    "Source, flowing, and waterlogged water all clear in the same impact");
            }
            h.assertTrue(level.getFluidState(outside).is(FluidTags.WATER),
                "Water outside impact stays intact");
            h.succeed();
        });
    }
}
