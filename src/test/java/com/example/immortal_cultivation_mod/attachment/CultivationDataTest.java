/*
 * Tests the player's cultivation record on fake players in a server overworld. It covers the level
 * ladder and breakthrough odds, the bounds of Thoughts and the daze they bring, Qi-then-blood
 * spending, the with-methods, copying on death, and the end of the extreme-yang state. The mod is
 * started once before any test. Each test builds its own player with its own data. Tests that read
 * the clock set the shared level's game time first.
 */
package com.example.immortal_cultivation_mod.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.attachment.ModAttachments.CultivationData;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.spell.DariBatiJue;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The player's cultivation record: the ladder, Thoughts, Qi spending, copies and survival of death. */
class CultivationDataTest {
    /**
     * One level is shared by every test in the class. Game time set by one test stays set for the
     * tests that follow.
     */
    private static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        ModTestSupport.start();
        level = new MinecraftServer().overworld();
    }

    /**
     * Each call creates a new fake player with a random UUID and attaches the given data, so no
     * two tests share a record.
     */
    private static FakePlayer player(CultivationData data) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "tdata"));
        ModAttachments.setData(player, data);
        return player;
    }

    @Test
    void ladderRunsMortalThenNineRealmsOfThreeStagesWithGrowingProgress() {
        List<String> levels = CultivationLevels.allLevels();
        // 28 entries: the mortal level plus nine realms of three stages each.
        assertEquals(28, levels.size());
        assertEquals(List.of("凡人", "练气前期", "练气中期", "练气后期", "筑基前期"), levels.subList(0, 5));
        assertEquals("渡劫后期", levels.get(27));
        for (int i = 1; i < levels.size(); i++) {
            String level = levels.get(i);
            assertEquals(i, CultivationLevels.getStageIndex(level));
            // For example, i = 4 (筑基前期) gives (4 - 1) / 3 + 1 = 2, and i = 1 to 3 give realm 1.
            assertEquals((i - 1) / 3 + 1, CultivationLevels.getRealmIndex(level));
            // The top stage has no next stage, so null is expected there.
            assertEquals(i + 1 < levels.size() ? levels.get(i + 1) : null, CultivationLevels.getNextStage(level));
            assertEquals(CultivationLevels.getLevelDef(level).qiNeeded(), CultivationLevels.getTotalQiNeeded(level));
            assertTrue(CultivationLevels.getLevelDef(level).qiNeeded() > CultivationLevels.getLevelDef(levels.get(i - 1)).qiNeeded(),
                    level + " needs more progress than the stage below");
        }
        assertEquals(List.of("筑基", "中期"), List.of(CultivationLevels.getLevelDef("筑基中期").realm(),
                CultivationLevels.getLevelDef("筑基中期").stage()));
        // An unknown name falls back to the mortal definition instead of failing.
        assertEquals(CultivationLevels.getLevelDef("凡人"), CultivationLevels.getLevelDef("no such level"));
        // 半步金丹: late Foundation stats, twice the progress, and it leads on to 金丹前期.
        CultivationLevels.LevelDef late = CultivationLevels.getLevelDef("筑基后期");
        CultivationLevels.LevelDef halfStep = CultivationLevels.getLevelDef("半步金丹");
        // The half-step level must match late Foundation in every field except qiNeeded, which
        // doubles.
        assertEquals(new CultivationLevels.LevelDef(late.realm(), late.stage(), late.maxQi(), late.maxHp(), late.armor(),
                late.maxAge(), late.qiNeeded() * 2), halfStep);
        assertEquals("金丹前期", CultivationLevels.getNextStage("半步金丹"));
        assertTrue(CultivationLevels.needsBreakthroughPill("练气后期"));
        assertFalse(CultivationLevels.needsBreakthroughPill("练气前期"));
        assertFalse(CultivationLevels.needsBreakthroughPill("渡劫后期"));
        // With an input of 50 the fail chance is 0.2, with 100 it is 0, and with 0 it is 1.
        assertEquals(0.2F, CultivationLevels.getBreakthroughFailChance(50, "筑基前期"), 1e-6F);
        assertEquals(0.0F, CultivationLevels.getBreakthroughFailChance(100, "筑基前期"), 1e-6F);
        assertEquals(1.0F, CultivationLevels.getBreakthroughFailChance(0, "筑基前期"), 1e-6F);
    }

    @Test
    void thoughtsStayWithinBoundsExhaustAtZeroAndRecoveryLiftsTheDaze() {
        // The player starts with one Thought, so adjusting by -5 would go below zero. The check is
        // that the value stops at 0.
        FakePlayer player = player(CultivationData.createDefault().withThoughts(1));
        ServerEvents.adjustThoughts(player, -5);
        assertEquals(0, ModAttachments.getData(player).thoughts());
        assertTrue(player.hasEffect(ModEffects.DAZE), "emptied Thoughts bring exhaustion");
        // Adding 500 stops at the ceiling of 100.
        ServerEvents.adjustThoughts(player, 500);
        assertEquals(100, ModAttachments.getData(player).thoughts());
        assertFalse(player.hasEffect(ModEffects.DAZE), "a recovered Thought releases the daze");
    }

    @Test
    void spendingTakesQiFirstThenBloodAndRefusesWhatCannotBePaid() {
        // Fixes the shared clock before spending, because the spend marks the player as using Qi.
        level.setGameTime(1_000L);
        FakePlayer player = player(CultivationData.createDefault().withCultivationLevel("练气前期").withQi(30));
        // 30 Qi minus a cost of 20 leaves 10.
        assertTrue(ServerEvents.spendQiOrBlood(player, ModAttachments.getData(player), 20));
        assertEquals(10, ModAttachments.getData(player).qi());
        assertTrue(ServerEvents.isDrawingOrUsingQi(player), "a spend marks the player as using Qi");

        CultivationData shortOfQi = ModAttachments.getData(player);
        // With 10 Qi and no blood method, a cost of 11 cannot be paid. The refused spend must
        // leave the record unchanged.
        assertFalse(ServerEvents.canAffordQiOrBlood(shortOfQi, 11));
        assertFalse(ServerEvents.spendQiOrBlood(player, shortOfQi, 11));
        assertEquals(shortOfQi, ModAttachments.getData(player), "a refused spend changes nothing");

        // With the blood method, blood covers what Qi cannot. A cost of 30 takes all 10 Qi and
        // then 20 of the 50 blood, leaving 30 blood. A further cost of 31 is then more than the 30
        // that remain.
        FakePlayer demon = player(CultivationData.createDefault().withActiveCultivationMethod("blood_demon_jindan")
                .withQi(10).withBlood(50));
        assertTrue(ServerEvents.spendQiOrBlood(demon, ModAttachments.getData(demon), 30));
        assertEquals(0, ModAttachments.getData(demon).qi());
        assertEquals(30, ModAttachments.getData(demon).blood());
        assertFalse(ServerEvents.canAffordQiOrBlood(ModAttachments.getData(demon), 31));
    }

    @Test
    void withMethodsChangeOnlyTheirOwnFieldAndDebugAdjustsOneStat() {
        // Each field gets its own non-default value, so a with-method that changed some other
        // field would break the equality checks.
        CultivationData data = new CultivationData("筑基中期", 123L, 45, 6, 7, 80, 60, 40, 3, true, "clear_heart",
                List.of("fireball"), Map.of("clear_heart", 5), Map.of("fireball", 9), List.of("火"), "天灵根", "body",
                11, 12, 13, 14, 15, Map.of("solar_power", 1.5F));
        // Each operator sets one field to another value and then back. Equality with the original
        // record shows that no other field was touched.
        List<UnaryOperator<CultivationData>> roundTrips = List.of(
                d -> d.withCultivationLevel("练气前期").withCultivationLevel(data.cultivationLevel()),
                d -> d.withCultivationProgress(1L).withCultivationProgress(data.cultivationProgress()),
                d -> d.withQi(1).withQi(data.qi()),
                d -> d.withBlood(1).withBlood(data.blood()),
                d -> d.withThoughts(1).withThoughts(data.thoughts()),
                d -> d.withLuck(1).withLuck(data.luck()),
                d -> d.withMeditating(false).withMeditating(true),
                d -> d.withActiveCultivationMethod("x").withActiveCultivationMethod(data.activeCultivationMethod()),
                d -> d.withKnownSpells(List.of()).withKnownSpells(data.knownSpells()),
                d -> d.withSpiritRoots(List.of(), "").withSpiritRoots(data.spiritRoots(), data.spiritRootGrade()),
                d -> d.withAddedSkillPoints(4).withAddedSkillPoints(-4),
                d -> d.withMethodResource("solar_power", 0F).withMethodResource("solar_power", 1.5F));
        for (UnaryOperator<CultivationData> roundTrip : roundTrips) assertEquals(data, roundTrip.apply(data));
        // Luck is held within 0 to 100.
        assertEquals(100, data.withLuck(150).luck());
        assertEquals(0, data.withLuck(-5).luck());

        // Mental attack in this record starts at 13, so +10,000 gives 10,013. Applying the
        // opposite adjustment restores the record, and an unknown stat name leaves it equal.
        CultivationData mental = data.debugAdjustStat("mental", 10_000);
        assertEquals(10_013, mental.mentalAttack());
        assertEquals(data, mental.debugAdjustStat("mental", -10_000));
        assertEquals(data, data.debugAdjustStat("nonsense", 5));
    }

    @Test
    void cultivationSurvivesTheCloneOnDeath() {
        FakePlayer original = player(CultivationData.createDefault().withCultivationLevel("金丹前期").withQi(777)
                .withKnownSpells(List.of("fireball")));
        ServerEvents.setJindanQuality(original, "jipin");
        FakePlayer respawned = new FakePlayer(level, original.getGameProfile());
        // The third argument marks the clone as following a death. The mod's handlers must copy
        // both the record and the jindan quality to the new player.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, original, true));
        assertEquals(ModAttachments.getData(original), ModAttachments.getData(respawned));
        assertEquals("jipin", ServerEvents.getJindanQuality(respawned));
    }

    @Test
    void extremeYangRunningOutLeavesItsAftermath() {
        level.setGameTime(2_000L);
        // Starts with 100 solar power and 5,000 Qi, on the dari_bati_jue method at late Golden
        // Core.
        FakePlayer player = player(CultivationMethods.withSolarPower(CultivationData.createDefault()
                .withCultivationLevel("金丹后期").withQi(5_000).withActiveCultivationMethod("dari_bati_jue"), 100F));
        // Jiyang Yike, cast 200 ticks ago, ends now.
        player.getPersistentData().putLong("immortal_cultivation_mod:jiyang_until", 2_000L);
        player.tickCount = 1;
        DariBatiJue.tick(player);
        assertFalse(DariBatiJue.isExtreme(player));
        // When the state ends, solar power falls from 100 to 20, Qi halves from 5,000 to 2,500,
        // and the XUYANG effect is applied.
        assertEquals(20F, CultivationMethods.solarPower(ModAttachments.getData(player)));
        assertEquals(2_500, ModAttachments.getData(player).qi());
        assertTrue(player.hasEffect(ModEffects.XUYANG));
    }
}
