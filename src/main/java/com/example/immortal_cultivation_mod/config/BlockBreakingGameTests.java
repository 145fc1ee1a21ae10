/*
 * Runs game tests that check per-player terrain-effect settings against real blocks in the
 * npc_combat_arena template. Each test makes one or more fake survival players through User and
 * places stone with stone(). It then stores a disabled-category bitmask with
 * BlockBreakingSettings.setDisabledMask and calls SpellDestruction inside a withSource or
 * runWithSource scope, asserting both the returned flag and the resulting block state. Tests of
 * queued work defer mutation with exhaustedBudget or area, change the mask, and check the outcome
 * in runAfterDelay callbacks, so their player must stay alive until the last callback closes it.
 */
package com.example.immortal_cultivation_mod.config;

import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Exercises actual blocks and the real player data lifecycle, not merely query
 * helpers over a detached compound.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class BlockBreakingGameTests {
    /**
     * Tests read and overwrite this persistent-data key directly, so their assertions hold only
     * while it names the entry where BlockBreakingSettings stores the mask; in the invalid-bits
     * test, getInt on it must equal the sanitized mask.
     */
    private static final String SETTINGS_TAG = "ImmortalCultivationBlockBreakingDisabled";

    /**
     * Wraps one FakePlayer so try-with-resources discards it even when an assertion throws. Each
     * instance gets a random UUID, so the five players in the save/load test are distinct entities
     * with separate persistent data.
     */
    private static final class User implements AutoCloseable {
        final FakePlayer player;

        User(GameTestHelper h) {
            player = new FakePlayer(h.getLevel(), new GameProfile(
                    UUID.randomUUID(), "block-setting-test"));
            // Survival mode matters for the manual-mining test, which calls gameMode.destroyBlock
            // and expects the block to become air.
            player.setGameMode(GameType.SURVIVAL);
            // Places the player at relative height 6, the same layer where stone() puts its
            // blocks, so projectiles and area origins built from this position sit beside the
            // targets.
            player.setPos(h.absoluteVec(new Vec3(2, 6, 2)));
        }

        @Override public void close() {
            // Removes the entity from the level. Deferred tests must not reach this before their
            // delayed checks run, because those checks still resolve the player's settings.
            player.discard();
        }
    }

    /**
     * Converts structure-relative (x, 6, z) to an absolute position and returns it. Later
     * getBlockState and SpellDestruction calls therefore use absolute coordinates without
     * converting again.
     */
    private static BlockPos stone(GameTestHelper h, int x, int z) {
        BlockPos pos = h.absolutePos(new BlockPos(x, 6, z));
        // Flag 2 sends the change to clients without neighbour updates. Callers such as the
        // bedrock and chest setup overwrite this stone at the same position.
        h.getLevel().setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
        return pos;
    }

    /**
     * Runs an immediate single-block erase under the given source category and player. It returns
     * SpellDestruction's flag, which the tests pair with an air or stone check to confirm the
     * block really changed or stayed.
     */
    private static boolean impact(GameTestHelper h, ServerPlayer player, BlockPos pos,
            BlockBreakingSettings.Category category) {
        return BlockBreakingSettings.withSource(category, player,
                () -> SpellDestruction.eraseImpactBlockNow(h.getLevel(), pos, player));
    }

    /**
     * Forces SpellDestruction's private static probes counter to 65536 while action runs, then
     * restores the earlier value in finally even if action throws. In the queued-points test,
     * breakBlock under this setting returns true yet leaves stone in place until later ticks. It
     * declares Exception because the reflective field lookup and access can fail.
     */
    private static <T> T exhaustedBudget(GameTestHelper h, Supplier<T> action) throws Exception {
        // hasBudget runs once before the field is read, so the value saved and restored is
        // whatever that call leaves behind.
        SpellDestruction.hasBudget(h.getLevel());
        Field probes = SpellDestruction.class.getDeclaredField("probes");
        probes.setAccessible(true);
        int previous = probes.getInt(null);
        try {
            probes.setInt(null, 65536);
            return action.get();
        } finally {
            probes.setInt(null, previous);
        }
    }

    /**
     * For every category except ALL, the mask is replaced, not accumulated, with that category's
     * bit alone. The category must then fail on fresh stone, and another category must succeed on
     * the same block. For example, with SPELLS disabled the check uses WEAPONS; with any other
     * category disabled it uses SPELLS.
     */
    @GameTest(template = "npc_combat_arena")
    public static void categoriesIndependentlyGateActualTerrainRemoval(GameTestHelper h) {
        try (User user = new User(h)) {
            int x = 3;
            for (BlockBreakingSettings.Category category : BlockBreakingSettings.Category.values()) {
                if (category == BlockBreakingSettings.Category.ALL) continue;
                BlockBreakingSettings.setDisabledMask(user.player, category.bit());
                // x++ gives each category its own stone at relative x 3, 4, 5 and onward, because
                // the second impact in each pass turns the previous block to air.
                BlockPos pos = stone(h, x++, 8);
                h.assertTrue(!impact(h, user.player, pos, category)
                                && h.getLevel().getBlockState(pos).is(Blocks.STONE),
                        "Disabled " + category.id() + " cannot remove actual terrain");
                // Every category has an enforcement path; spells/weapons prove independence.
                BlockBreakingSettings.Category other =
                        category == BlockBreakingSettings.Category.SPELLS
                                ? BlockBreakingSettings.Category.WEAPONS
                                : BlockBreakingSettings.Category.SPELLS;
                // Runs on the same pos, so success both returns true and clears the stone the
                // disabled category had to leave intact.
                h.assertTrue(impact(h, user.player, pos, other)
                                && h.getLevel().getBlockState(pos).isAir(),
                        "Disabling " + category.id() + " leaves " + other.id() + " terrain effects available");
            }
        }
        h.succeed();
    }

    /**
     * Stores ALL together with WEAPONS, so clearing only the ALL bit later can show whether the
     * separate weapon choice was kept.
     */
    @GameTest(template = "npc_combat_arena")
    public static void masterDisableBlocksEveryCategoryWithoutErasingChoices(GameTestHelper h) {
        try (User user = new User(h)) {
            BlockBreakingSettings.setDisabledMask(user.player,
                    BlockBreakingSettings.Category.ALL.bit()
                            | BlockBreakingSettings.Category.WEAPONS.bit());
            BlockPos pos = stone(h, 4, 8);
            // The loop includes ALL itself, so every category value, the master included, must be
            // refused while the master bit is set.
            for (BlockBreakingSettings.Category category : BlockBreakingSettings.Category.values()) {
                h.assertTrue(!impact(h, user.player, pos, category),
                        "Master disable blocks " + category.id());
            }
            h.assertTrue(h.getLevel().getBlockState(pos).is(Blocks.STONE),
                    "Master disable preserves terrain");

            // Read-modify-write: the stored mask AND the complement of ALL's bit clears only the
            // master bit. With mask ALL|WEAPONS this leaves WEAPONS, so the weapon impact still
            // fails and the spell impact succeeds.
            BlockBreakingSettings.setDisabledMask(user.player,
                    BlockBreakingSettings.disabledMask(user.player)
                            & ~BlockBreakingSettings.Category.ALL.bit());
            h.assertTrue(!impact(h, user.player, pos, BlockBreakingSettings.Category.WEAPONS),
                    "Turning master back on retains the independently disabled weapon choice");
            h.assertTrue(impact(h, user.player, pos, BlockBreakingSettings.Category.SPELLS),
                    "Turning master back on restores categories that were not individually disabled");
        }
        h.succeed();
    }

    /**
     * Disables only SPELLS, then checks that an unscoped call is treated as a spell while an
     * explicit SPECIAL_ITEMS scope still works. An enabled category must still be refused on
     * bedrock and on a chest.
     */
    @GameTest(template = "npc_combat_arena")
    public static void defaultSpellsAndExplicitSourcesKeepExistingBlockProtections(
            GameTestHelper h) {
        try (User user = new User(h)) {
            BlockBreakingSettings.setDisabledMask(user.player,
                    BlockBreakingSettings.Category.SPELLS.bit());
            BlockPos pos = stone(h, 4, 8);

            // breakNow runs without any withSource scope, so its false result shows that
            // unattributed destruction counts against the spell choice.
            h.assertTrue(!SpellDestruction.breakNow(
                            h.getLevel(), pos, false, user.player),
                    "An unscoped shared destruction call defaults to spells");
            // Same pos as the rejected unscoped call; this SPECIAL_ITEMS impact succeeds and
            // clears it.
            h.assertTrue(impact(h, user.player, pos, BlockBreakingSettings.Category.SPECIAL_ITEMS),
                    "Explicit item attribution is not incorrectly treated as a disabled spell");

            // stone() only supplies the absolute positions here; the next two setBlock calls
            // replace the stone with bedrock and a chest.
            BlockPos bedrock = stone(h, 5, 8);
            BlockPos chest = stone(h, 6, 8);
            h.getLevel().setBlock(bedrock, Blocks.BEDROCK.defaultBlockState(), 2);
            h.getLevel().setBlock(chest, Blocks.CHEST.defaultBlockState(), 2);
            h.assertTrue(!impact(h, user.player, bedrock, BlockBreakingSettings.Category.SPECIAL_ITEMS)
                            && !impact(h, user.player, chest, BlockBreakingSettings.Category.SPECIAL_ITEMS),
                    "Enabling an effect cannot bypass unbreakable blocks or inventory-block protection");
            h.assertTrue(h.getLevel().getBlockState(bedrock).is(Blocks.BEDROCK)
                            && h.getLevel().getBlockState(chest).is(Blocks.CHEST),
                    "Protected blocks remain intact");
        }
        h.succeed();
    }

    @GameTest(template = "npc_combat_arena", timeoutTicks = 80)
    public static void queuedPointsRecheckCategoryAndRetainScopedActor(
            GameTestHelper h) throws Exception {
        // The user stays alive until the delayed check has run.
        User user = new User(h);
        try {
            BlockPos blocked = stone(h, 4, 8);
            BlockPos allowed = stone(h, 5, 8);
            // With the budget forced high, both breakBlock calls are expected to return true yet
            // leave stone until later ticks. The actor argument is null, so each point can only
            // keep its player from the enclosing withSource scope.
            exhaustedBudget(h, () -> {
                h.assertTrue(BlockBreakingSettings.withSource(
                                BlockBreakingSettings.Category.WEAPONS, user.player,
                                () -> SpellDestruction.breakBlock(
                                        h.getLevel(), blocked, false, null)),
                        "Scoped weapon point is accepted while its original category is enabled");
                h.assertTrue(BlockBreakingSettings.withSource(
                                BlockBreakingSettings.Category.SPELLS, user.player,
                                () -> SpellDestruction.breakBlock(
                                        h.getLevel(), allowed, false, null)),
                        "A separate spell point is accepted");
                return null;
            });
            h.assertTrue(h.getLevel().getBlockState(blocked).is(Blocks.STONE)
                            && h.getLevel().getBlockState(allowed).is(Blocks.STONE),
                    "Accepted deferred points have not mutated terrain yet");

            // Weapons are disabled after both points were accepted, so the delayed assertions show
            // each queued point rechecks its own category and its scoped player's current mask.
            BlockBreakingSettings.setDisabledMask(user.player,
                    BlockBreakingSettings.Category.WEAPONS.bit());
            // Three ticks is the wait the test allows for deferred points to run.
            // try-with-resources discards the player after the checks and before succeed.
            h.runAfterDelay(3L, () -> {
                try (User ignored = user) {
                    h.assertTrue(h.getLevel().getBlockState(blocked).is(Blocks.STONE),
                            "Deferred point rechecks the original scoped player's current weapon choice");
                    h.assertTrue(h.getLevel().getBlockState(allowed).isAir(),
                            "Disabling weapons does not cancel an independently attributed spell point");
                }
                h.succeed();
            });
        } catch (Throwable failure) {
            user.close();
            throw failure;
        }
    }

    /**
     * Queues a two-block area under COMBAT_IMPACTS, then sets the master bit before it runs. The
     * queued work must finish with a single zero-removal completion and must not come back when
     * settings are re-enabled.
     */
    @GameTest(template = "npc_combat_arena", timeoutTicks = 80)
    public static void queuedAreasRecheckMasterAndDiscardCanceledWork(GameTestHelper h) {
        User user = new User(h);
        try {
            BlockPos first = stone(h, 4, 8);
            BlockPos second = stone(h, 5, 8);
            // Single-element arrays let the completion lambda update counts that the delayed
            // checks read. removed starts at -1 so that a reported 0 is distinguishable from no
            // report.
            int[] completed = {0};
            int[] removed = {-1};
            // The AABB runs from first's lower corner to one block past second on every axis,
            // covering relative x 4 and 5 at one y and z. The test expects area to return 2, the
            // number of stones it accepted.
            int accepted = BlockBreakingSettings.withSource(
                    BlockBreakingSettings.Category.COMBAT_IMPACTS, user.player,
                    () -> SpellDestruction.area(h.getLevel(), null,
                            new AABB(Vec3.atLowerCornerOf(first),
                                    Vec3.atLowerCornerOf(second.offset(1, 1, 1))),
                            user.player.position(), 2, Float.MAX_VALUE,
                            pos -> true, null, count -> {
                                completed[0]++;
                                removed[0] = count;
                            }));
            h.assertTrue(accepted == 2,
                    "Enabled combat impact queues its actual terrain footprint");

            BlockBreakingSettings.setDisabledMask(user.player,
                    BlockBreakingSettings.Category.ALL.bit());
            h.runAfterDelay(3L, () -> {
                try {
                    // completed == 1 and removed == 0 mean the queued impact ran its completion
                    // once, after removing no blocks.
                    h.assertTrue(completed[0] == 1 && removed[0] == 0,
                            "Master disable cancels queued impact with a zero-removal completion");
                    h.assertTrue(h.getLevel().getBlockState(first).is(Blocks.STONE)
                                    && h.getLevel().getBlockState(second).is(Blocks.STONE),
                            "Master choice is checked before the queued impact mutates blocks");
                    // Clears every bit and waits two more ticks. Stones still intact and completed
                    // still 1 show the canceled work was dropped, not held until settings allowed
                    // it.
                    BlockBreakingSettings.setDisabledMask(user.player, 0);
                    h.runAfterDelay(2L, () -> {
                        try (User inner = user) {
                            h.assertTrue(completed[0] == 1
                                            && h.getLevel().getBlockState(first).is(Blocks.STONE)
                                            && h.getLevel().getBlockState(second).is(Blocks.STONE),
                                    "Reenabling terrain effects cannot resurrect previously canceled work");
                        }
                        h.succeed();
                    });
                } catch (Throwable delayedFailure) {
                    user.close();
                    throw delayedFailure;
                }
            });
        } catch (Throwable failure) {
            user.close();
            throw failure;
        }
    }

    /**
     * Four stones sit at relative x 4 to 7. A per-block callback disables TECHNIQUES the first
     * time it runs, so only the block mutated before that change may disappear.
     */
    @GameTest(template = "npc_combat_arena", timeoutTicks = 80)
    public static void queuedImpactRechecksSettingsBeforeEachMutation(GameTestHelper h) {
        User user = new User(h);
        try {
            BlockPos first = stone(h, 4, 8);
            for (int i = 1; i < 4; i++) stone(h, 4 + i, 8);
            int[] completed = {0};
            int[] removed = {-1};
            int[] callbacks = {0};
            // The AABB from first to first.offset(4, 1, 1) spans four blocks along x, and area is
            // expected to accept all four.
            int accepted = BlockBreakingSettings.withSource(
                    BlockBreakingSettings.Category.TECHNIQUES, user.player,
                    () -> SpellDestruction.area(h.getLevel(), null,
                            new AABB(Vec3.atLowerCornerOf(first),
                                    Vec3.atLowerCornerOf(first.offset(4, 1, 1))),
                            user.player.position(), 4, Float.MAX_VALUE,
                            pos -> true, pos -> {
                                callbacks[0]++;
                                BlockBreakingSettings.setDisabledMask(user.player,
                                        BlockBreakingSettings.Category.TECHNIQUES.bit());
                            }, count -> {
                                completed[0]++;
                                removed[0] = count;
                            }));
            h.assertTrue(accepted == 4, "Technique impact queues four stone blocks");

            h.runAfterDelay(3L, () -> {
                try (User ignored = user) {
                    int intact = 0;
                    // Counts stones left across the four positions; exactly three must remain.
                    for (int i = 0; i < 4; i++) {
                        if (h.getLevel().getBlockState(first.offset(i, 0, 0)).is(Blocks.STONE)) intact++;
                    }
                    h.assertTrue(completed[0] == 1 && removed[0] == 1
                                    && callbacks[0] == 1 && intact == 3,
                            "A settings change during an impact stops every later block mutation");
                }
                h.succeed();
            });
        } catch (Throwable failure) {
            user.close();
            throw failure;
        }
    }

    /**
     * Sets only the legacy outward-Qi flag to false, then checks how that maps onto the category
     * mask and how clearing the mask flips the flag back.
     */
    @GameTest(template = "npc_combat_arena", timeoutTicks = 80)
    public static void legacyExternalQiChoiceStillBlocksTerrainUntilExplicitlyEnabled(
            GameTestHelper h) {
        User user = new User(h);
        try {
            QiInfusedWeapon.setOutwardQiBlockBreaking(user.player, false);
            // The legacy false must translate to a mask holding just the EXTERNAL_QI bit, so no
            // other category is disabled.
            h.assertTrue(BlockBreakingSettings.disabledMask(user.player)
                            == BlockBreakingSettings.Category.EXTERNAL_QI.bit(),
                    "An existing legacy outward-Qi=false choice migrates without disabling unrelated effects");
            BlockPos qiBlock = stone(h, 4, 8);
            BlockPos spellBlock = stone(h, 5, 8);
            h.assertTrue(!SpellDestruction.breakExternalQiBlock(
                            h.getLevel(), qiBlock, false, user.player)
                            && h.getLevel().getBlockState(qiBlock).is(Blocks.STONE),
                    "Legacy false still protects actual blocks from external Qi");
            h.assertTrue(impact(h, user.player, spellBlock, BlockBreakingSettings.Category.SPELLS),
                    "Legacy external-Qi choice does not suppress ordinary spells");

            // Clearing the mask must also make outwardQiBlockBreakingEnabled report true. The true
            // result from breakExternalQiBlock only shows the work was accepted; the block is
            // checked as air three ticks later.
            BlockBreakingSettings.setDisabledMask(user.player, 0);
            h.assertTrue(QiInfusedWeapon.outwardQiBlockBreakingEnabled(user.player)
                            && SpellDestruction.breakExternalQiBlock(
                            h.getLevel(), qiBlock, false, user.player),
                    "Explicitly enabling the new choice updates the legacy gate and accepts terrain work");
            h.runAfterDelay(3L, () -> {
                try (User ignored = user) {
                    h.assertTrue(h.getLevel().getBlockState(qiBlock).isAir(),
                            "Reenabled external Qi removes the actual previously protected block");
                }
                h.succeed();
            });
        } catch (Throwable failure) {
            user.close();
            throw failure;
        }
    }

    /**
     * A snowball owned by the player is judged by that player's mask, while the COMPANIONS bit
     * does not apply to a projectile whose owner is the player.
     */
    @GameTest(template = "npc_combat_arena")
    public static void projectileAttributionUsesOwnerChoicesWithoutCompanionMisclassification(
            GameTestHelper h) {
        try (User user = new User(h)) {
            Snowball projectile = new Snowball(h.getLevel(), user.player);
            try {
                BlockBreakingSettings.setDisabledMask(user.player,
                        BlockBreakingSettings.Category.WEAPONS.bit());
                // enabled is asked about the projectile, not the player, so the owner lookup must
                // give WEAPONS off and SPELLS on.
                h.assertTrue(!BlockBreakingSettings.enabled(
                                projectile, BlockBreakingSettings.Category.WEAPONS)
                                && BlockBreakingSettings.enabled(
                                projectile, BlockBreakingSettings.Category.SPELLS),
                        "Player projectile uses the owner's independent source-category choices");

                BlockBreakingSettings.setDisabledMask(user.player,
                        BlockBreakingSettings.Category.COMPANIONS.bit());
                BlockPos pos = stone(h, 4, 8);
                h.assertTrue(BlockBreakingSettings.withSource(
                                BlockBreakingSettings.Category.WEAPONS, projectile,
                                () -> SpellDestruction.eraseImpactBlockNow(
                                        h.getLevel(), pos, user.player)),
                        "Disabling companions does not suppress an owned weapon projectile");
            } finally {
                // Discards the projectile whether or not an assertion threw, before the player
                // itself is closed.
                projectile.discard();
            }
        }
        h.succeed();
    }

    @GameTest(template = "npc_combat_arena")
    public static void ownedCompanionProjectilesUseBothCompanionAndAttackChoices(
            GameTestHelper h) {
        try (User user = new User(h)) {
            // FakePlayer is a dummy instance, not a live dimension player. Put it
            // in the level index so the production UUID->player resolver can ask
            // it for its preference map.
            h.getLevel().addNewPlayer(user.player);
            // h.spawn takes structure-relative coordinates; AI and gravity are turned off so the
            // zombie stays where it was placed during the checks.
            Zombie companion = h.spawn(EntityType.ZOMBIE, new BlockPos(3, 6, 2));
            companion.setNoAi(true);
            companion.setNoGravity(true);
            // Records the player's UUID under the owner key on the zombie, making the player the
            // owner reached through this companion.
            companion.getPersistentData().putUUID(
                    "icmUndeadOwner", user.player.getUUID());
            Snowball projectile = new Snowball(h.getLevel(), companion);
            try {
                // Compared by reference, so the resolver must return the very FakePlayer added to
                // the level above.
                h.assertTrue(BlockBreakingSettings.playerOwner(projectile)
                                == user.player,
                        "Projectile attribution resolves a real controlled creature's player UUID through the world");
                BlockPos pos = stone(h, 4, 8);
                // With an owned companion's projectile, turning off either COMPANIONS or WEAPONS
                // must refuse the weapon-scoped erase. Only a cleared mask lets it through.
                BlockBreakingSettings.setDisabledMask(user.player,
                        BlockBreakingSettings.Category.COMPANIONS.bit());
                h.assertTrue(!BlockBreakingSettings.withSource(
                                BlockBreakingSettings.Category.WEAPONS, projectile,
                                () -> SpellDestruction.eraseImpactBlockNow(
                                        h.getLevel(), pos, user.player)),
                        "Companion-off blocks the companion's projectile even when weapons remain enabled");

                BlockBreakingSettings.setDisabledMask(user.player,
                        BlockBreakingSettings.Category.WEAPONS.bit());
                h.assertTrue(!BlockBreakingSettings.withSource(
                                BlockBreakingSettings.Category.WEAPONS, projectile,
                                () -> SpellDestruction.eraseImpactBlockNow(
                                        h.getLevel(), pos, user.player)),
                        "Weapon-off blocks the companion's weapon projectile even when companions remain enabled");
                // Both refusals targeted the same pos, which must still be stone before the
                // cleared mask is tried.
                h.assertTrue(h.getLevel().getBlockState(pos).is(Blocks.STONE),
                        "Both independent choices preserve real terrain");

                BlockBreakingSettings.setDisabledMask(user.player, 0);
                h.assertTrue(BlockBreakingSettings.withSource(
                                BlockBreakingSettings.Category.WEAPONS, projectile,
                                () -> SpellDestruction.eraseImpactBlockNow(
                                        h.getLevel(), pos, user.player))
                                && h.getLevel().getBlockState(pos).isAir(),
                        "Enabling both choices restores actual companion projectile terrain effects");
            } finally {
                projectile.discard();
                companion.discard();
            }
        }
        h.succeed();
    }

    /**
     * Sets the master bit, which blocks every mod category, and then mines dirt through the
     * player's own game-mode handler, which must still succeed.
     */
    @GameTest(template = "npc_combat_arena")
    public static void masterTerrainEffectDisableDoesNotBlockOrdinaryManualMining(GameTestHelper h) {
        try (User user = new User(h)) {
            BlockBreakingSettings.setDisabledMask(user.player,
                    BlockBreakingSettings.Category.ALL.bit());
            BlockPos pos = stone(h, 4, 8);
            // The stone is swapped for dirt before mining.
            h.getLevel().setBlock(pos, Blocks.DIRT.defaultBlockState(), 2);
            h.assertTrue(user.player.gameMode.destroyBlock(pos)
                            && h.getLevel().getBlockState(pos).isAir(),
                    "Disabling mod terrain effects leaves ordinary survival manual mining available");
        }
        h.succeed();
    }

    /**
     * Five separate players: a source, an NBT-load target, a clone target, a legacy-only source
     * and that source's clone.
     */
    @GameTest(template = "npc_combat_arena")
    public static void saveLoadAndClonePreserveIndependentAndLegacyChoices(GameTestHelper h) {
        try (User original = new User(h);
             User restored = new User(h);
             User clone = new User(h);
             User legacy = new User(h);
             User legacyClone = new User(h)) {
            // Three disabled bits, including EXTERNAL_QI, so that the clone also shows the legacy
            // outward-Qi flag reading as disabled.
            int mask = BlockBreakingSettings.Category.WEAPONS.bit()
                    | BlockBreakingSettings.Category.FLAME_VESSELS.bit()
                    | BlockBreakingSettings.Category.EXTERNAL_QI.bit();
            BlockBreakingSettings.setDisabledMask(original.player, mask);

            CompoundTag saved = new CompoundTag();
            // Round-trips the whole player through saveWithoutId and load, not just the
            // persistent-data compound.
            original.player.saveWithoutId(saved);
            restored.player.load(saved);
            h.assertTrue(BlockBreakingSettings.disabledMask(restored.player) == mask
                            && !BlockBreakingSettings.enabled(restored.player,
                            BlockBreakingSettings.Category.WEAPONS)
                            && BlockBreakingSettings.enabled(restored.player,
                            BlockBreakingSettings.Category.SPELLS),
                    "Real player NBT serialization preserves independent terrain choices");

            // Both copy hooks run, legacy data first and then the category settings, and the
            // assertion needs the clone to keep both the mask and the legacy flag.
            QiInfusedWeapon.copyPersistentData(original.player, clone.player);
            BlockBreakingSettings.copy(original.player, clone.player);
            h.assertTrue(BlockBreakingSettings.disabledMask(clone.player) == mask
                            && !QiInfusedWeapon.outwardQiBlockBreakingEnabled(clone.player),
                    "Respawn clone hooks retain new settings and the synchronized legacy gate");

            // This player's new settings were never edited. Only the legacy flag is set, so the
            // clone must derive a mask holding just EXTERNAL_QI.
            QiInfusedWeapon.setOutwardQiBlockBreaking(legacy.player, false);
            QiInfusedWeapon.copyPersistentData(legacy.player, legacyClone.player);
            BlockBreakingSettings.copy(legacy.player, legacyClone.player);
            h.assertTrue(BlockBreakingSettings.disabledMask(legacyClone.player)
                            == BlockBreakingSettings.Category.EXTERNAL_QI.bit(),
                    "A legacy-only choice survives cloning before the new settings have ever been edited");
        }
        h.succeed();
    }

    @GameTest(template = "npc_combat_arena")
    public static void invalidMaskBitsCannotDisableUnrelatedChoicesOrSurviveCloning(
            GameTestHelper h) {
        try (User user = new User(h);
             User clone = new User(h)) {
            // The test expects every bit of this value to fall outside validMask, so storing it
            // with WEAPONS must leave only WEAPONS.
            int unexpected = 0x82000200;
            BlockBreakingSettings.setDisabledMask(user.player,
                    unexpected | BlockBreakingSettings.Category.WEAPONS.bit());
            // Checks both the getter and the raw stored int, so sanitizing must happen before the
            // value is written.
            h.assertTrue(BlockBreakingSettings.disabledMask(user.player)
                            == BlockBreakingSettings.Category.WEAPONS.bit()
                            && user.player.getPersistentData().getInt(SETTINGS_TAG)
                            == BlockBreakingSettings.Category.WEAPONS.bit(),
                    "Untrusted high mask bits are removed before persistent storage");
            h.assertTrue(BlockBreakingSettings.enabled(
                            user.player, BlockBreakingSettings.Category.SPELLS)
                            && BlockBreakingSettings.enabled(
                            user.player, BlockBreakingSettings.Category.EXTERNAL_QI),
                    "Unknown bits cannot suppress independent spell or Qi choices");

            // Writes straight to persistent data, skipping setDisabledMask, so copy alone must
            // strip the unknown bits and leave only FLAME_VESSELS on the clone.
            user.player.getPersistentData().putInt(SETTINGS_TAG,
                    unexpected | BlockBreakingSettings.Category.FLAME_VESSELS.bit());
            BlockBreakingSettings.copy(user.player, clone.player);
            h.assertTrue(clone.player.getPersistentData().getInt(SETTINGS_TAG)
                            == BlockBreakingSettings.Category.FLAME_VESSELS.bit(),
                    "Cloning sanitizes settings from malformed saved NBT too");

            // -1 sets every bit; the stored mask must come back equal to validMask.
            BlockBreakingSettings.setDisabledMask(user.player, -1);
            h.assertTrue(BlockBreakingSettings.disabledMask(user.player)
                            == BlockBreakingSettings.validMask(),
                    "An all-bits payload retains only registered settings");
        }
        h.succeed();
    }

    /**
     * With SPELLS disabled, an inner SPELLS scope inside an outer WEAPONS scope throws. After the
     * catch, the outer scope must again attribute work to WEAPONS, and after the outer scope ends
     * unscoped work must count as spells.
     */
    @GameTest(template = "npc_combat_arena")
    public static void nestedAndThrowingSourceScopesCannotLeakTerrainAttribution(
            GameTestHelper h) {
        try (User user = new User(h)) {
            BlockBreakingSettings.setDisabledMask(user.player,
                    BlockBreakingSettings.Category.SPELLS.bit());
            BlockPos first = stone(h, 4, 8);
            BlockPos second = stone(h, 5, 8);
            BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.WEAPONS,
                    user.player, () -> {
                        try {
                            BlockBreakingSettings.runWithSource(
                                    BlockBreakingSettings.Category.SPELLS, user.player,
                                    () -> {
                                        // Inside the nested spell scope the erase on first is
                                        // refused and the block stays.
                                        h.assertTrue(!SpellDestruction.eraseImpactBlockNow(
                                                        h.getLevel(), first, user.player),
                                                "Nested spell scope uses its own disabled choice");
                                        // Leaving the inner scope by an exception checks that the
                                        // scope restores the outer category on abrupt exit as well
                                        // as on normal return.
                                        throw new IllegalStateException("test source scope");
                                    });
                        } catch (IllegalStateException expected) {
                            // Only this message is expected here; any other IllegalStateException
                            // fails this assertion.
                            h.assertTrue("test source scope".equals(expected.getMessage()),
                                    "Only the test exception is expected");
                        }
                        // Back in the outer WEAPONS scope, the same first block can now be erased.
                        h.assertTrue(SpellDestruction.eraseImpactBlockNow(
                                        h.getLevel(), first, user.player),
                                "A throwing nested source restores the enclosing weapon category");
                    });
            // Uses a second fresh stone because first is already air. A refused erase here shows
            // no weapon attribution survived the outer scope.
            h.assertTrue(!SpellDestruction.eraseImpactBlockNow(h.getLevel(), second, user.player)
                            && h.getLevel().getBlockState(second).is(Blocks.STONE),
                    "After the outer scope ends, unscoped work again honors disabled spells");
        }
        h.succeed();
    }

}
