/*
 * Game tests that run the guidance code against a new FakePlayer and then read the results back
 * from the player's persistent "ImmortalCultivationDaoGuidance" compound. Each test drives
 * DaoGuidanceSystem or DaoGuidanceObservations calls in a fixed order and checks discovery flags,
 * per-chapter objective indices and completion flags after each step. Because the checks read the
 * saved NBT and not any in-memory object, they also pin down the save layout that the guidance
 * state uses. Any failed assertTrue ends the test with its message; reaching succeed() passes it.
 */
package com.example.immortal_cultivation_mod.guidance;

import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_guidance")
@PrefixGameTestTemplate(false)
public final class DaoGuidanceGameTests {

    /**
     * Each call builds a separate player object with a random profile UUID, so no two tests share
     * guidance state.
     */
    private static FakePlayer player(GameTestHelper helper) {
        return new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "guidance-test"));
    }

    /**
     * CompoundTag.getCompound returns an empty compound when the key is absent, so before any
     * guidance call the flags read false and the indices read 0 instead of throwing.
     */
    private static CompoundTag state(FakePlayer player) {
        return player.getPersistentData().getCompound("ImmortalCultivationDaoGuidance");
    }

    /**
     * The index counts how far a chapter has advanced: after step_1 of a chapter is acknowledged,
     * the tests expect 1 here.
     */
    private static int index(FakePlayer player, String chapter) {
        return state(player).getCompound("ObjectiveIndex").getInt(chapter);
    }

    @GameTest(template = "fate_test", templateNamespace = "immortal_cultivation_guidance")
    public static void allBranchesRegisteredWithUniqueIds(GameTestHelper helper) {
        // The registry must hold 31 chapters, of which the expansion contributes 13 according to
        // the message.
        helper.assertTrue(DaoGuidanceContent.chapters().size() == 31,
                "All 13 side chapters join the existing 18 chapters");
        var ids = new HashSet<String>();
        for (var chapter : DaoGuidanceContent.chapters()) {
            // HashSet.add returns false on a repeated id, and the == check requires lookup by id
            // to return this exact instance, not an equal copy.
            helper.assertTrue(ids.add(chapter.id()) && DaoGuidanceContent.chapter(chapter.id()) == chapter,
                    "Unique chapters resolve through the shared content registry");
        }
        // Every expansion chapter must be flagged secret.
        helper.assertTrue(DaoGuidanceExpansion.chapters().stream().allMatch(DaoGuidanceContent.Chapter::secret),
                "Side chapters remain hidden until relevant gameplay");
        helper.succeed();
    }

    @GameTest(template = "fate_test", templateNamespace = "immortal_cultivation_guidance")
    public static void acknowledgementsCannotSkipGameplayOrLockedReadings(GameTestHelper helper) {
        var player = player(helper);
        // The acknowledgement comes before the chapter is discovered, so it must not set the
        // Discovered flag.
        DaoGuidanceSystem.acknowledge(player, "read:weapon_growth:step_1");
        helper.assertTrue(!state(player).getCompound("Discovered").getBoolean("weapon_growth"),
                "Forged reading does not discover a locked chapter");

        DaoGuidanceSystem.discover(player, "weapon_growth");
        DaoGuidanceSystem.acknowledge(player, "read:weapon_growth:step_1");
        // After discovery, the same read id moves the chapter from 0 to 1.
        helper.assertTrue(index(player, "weapon_growth") == 1, "Current reading can be acknowledged");
        // A "guide_" gameplay id is sent through acknowledge, followed by a repeat of the step
        // already read. Neither may move the index past 1.
        DaoGuidanceSystem.acknowledge(player, "guide_restriction_added");
        DaoGuidanceSystem.acknowledge(player, "read:weapon_growth:step_1");
        helper.assertTrue(index(player, "weapon_growth") == 1,
                "Gameplay and stale readings cannot be acknowledged");
        helper.succeed();
    }

    @GameTest(template = "fate_test", templateNamespace = "immortal_cultivation_guidance")
    public static void earlyCaptureSurvivesLaterReadingAndRepeatedObservation(GameTestHelper helper) {
        var player = player(helper);
        // The capture is recorded before the vessel. The expected index of 2 shows that both
        // objectives count, whatever order they happen in.
        DaoGuidanceObservations.record(player, "flame_captured");
        DaoGuidanceObservations.record(player, "vessel_obtained");
        helper.assertTrue(index(player, "flame_vessel") == 2,
                "Early real capture remains credited after obtaining the vessel");
        // Recording the capture again must leave the index at 2, because step 3 is a reading that
        // only acknowledge can clear.
        DaoGuidanceObservations.record(player, "flame_captured");
        helper.assertTrue(index(player, "flame_vessel") == 2,
                "Repeated observation cannot skip the tooltip reading");
        DaoGuidanceSystem.acknowledge(player, "read:flame_vessel:step_3");
        helper.assertTrue(index(player, "flame_vessel") == 3,
                "Only acknowledgement advances the reading");
        helper.succeed();
    }

    @GameTest(template = "fate_test", templateNamespace = "immortal_cultivation_guidance")
    public static void oldSaveIndicesMigrateOnceAndCompletedChaptersStayComplete(GameTestHelper helper) {
        var player = player(helper);
        // This builds an older save by hand: tracking is on, storage_equipment is at 2, forging is
        // at 4, and breakthrough is already completed.
        var old = new CompoundTag();
        old.putBoolean("Initialized", true);
        old.putBoolean("TrackingEnabled", true);
        var indices = new CompoundTag();
        indices.putInt("storage_equipment", 2);
        indices.putInt("forging", 4);
        old.put("ObjectiveIndex", indices);
        var complete = new CompoundTag();
        complete.putBoolean("breakthrough", true);
        old.put("Completed", complete);
        player.getPersistentData().put("ImmortalCultivationDaoGuidance", old);

        // Any discover call loads this state. The expected results are 2→3 and 4→6, which means
        // each stored index is shifted past the lessons inserted before it.
        DaoGuidanceSystem.discover(player, "hair_styling");
        helper.assertTrue(index(player, "storage_equipment") == 3 && index(player, "forging") == 6,
                "Old indices follow their original objectives after inserted lessons");
        // A second load must leave the shifted values unchanged, so the migration may only be
        // applied once per save.
        DaoGuidanceSystem.discover(player, "hair_styling");
        helper.assertTrue(index(player, "storage_equipment") == 3 && index(player, "forging") == 6,
                "Migration never runs twice");
        helper.assertTrue(state(player).getCompound("Completed").getBoolean("breakthrough"),
                "Completed main chapters remain complete");
        helper.succeed();
    }

    @GameTest(template = "fate_test", templateNamespace = "immortal_cultivation_guidance")
    public static void oneChargeDiscoversBothRelevantBranches(GameTestHelper helper) {
        var player = player(helper);
        // This one action must set the Discovered flag on two chapters and also count as the first
        // objective of giant_fireball.
        DaoGuidanceObservations.record(player, "flame_charged");
        helper.assertTrue(state(player).getCompound("Discovered").getBoolean("flame_vessel")
                && state(player).getCompound("Discovered").getBoolean("giant_fireball"),
                "A shared gameplay action discovers every relevant side chapter");
        helper.assertTrue(index(player, "giant_fireball") == 1, "Charging credits the genuine action");
        helper.succeed();
    }

    @GameTest(template = "fate_test", templateNamespace = "immortal_cultivation_guidance")
    public static void simulationNeedsMultipleEventsAndRewardClaim(GameTestHelper helper) {
        var player = player(helper);
        // Each life_event record adds to a counter, so the objective that needs three events stays
        // unmet after two.
        DaoGuidanceObservations.record(player, "life_started");
        DaoGuidanceObservations.record(player, "life_choice");
        DaoGuidanceObservations.record(player, "life_event");
        DaoGuidanceObservations.record(player, "life_event");
        helper.assertTrue(index(player, "life_simulation") == 2,
                "Two events cannot satisfy the three-event objective");
        // The third event reaches the target, and the index moves from 2 to 3.
        DaoGuidanceObservations.record(player, "life_event");
        helper.assertTrue(index(player, "life_simulation") == 3,
                "Three events unlock the reward explanation");
        DaoGuidanceSystem.acknowledge(player, "read:life_simulation:step_4");
        // Once step 4 is read, settling the life is not enough; only the life_finished record may
        // mark the chapter completed.
        DaoGuidanceObservations.record(player, "life_settled");
        helper.assertTrue(!state(player).getCompound("Completed").getBoolean("life_simulation"),
                "Settlement alone cannot claim rewards");
        DaoGuidanceObservations.record(player, "life_finished");
        helper.assertTrue(state(player).getCompound("Completed").getBoolean("life_simulation"),
                "Actual reward claim completes the lesson");
        helper.succeed();
    }
}
