/*
 * Runs game tests that drive NPC autonomous cultivation directly, without waiting for world ticks
 * in most cases. prepare writes a known profile onto a freshly created cultivator: realm,
 * progress, full Qi, one method, an empty autonomous-cultivation record and Luck 100. It also puts
 * the cultivator on the ground. train then advances tickCount and calls NpcCultivation.tick once
 * per loop, so each iteration stands for one game tick. The tests check combat targeting against
 * wild and bound beasts, fractional progress and blockers, the breakthrough channel, Luck-driven
 * failure, method limits and save/load round trips. Only idleAiBreaksThroughWithoutPlayerInput
 * adds the NPC to the level and relies on real entity ticks.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.fate.LuckSystem;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Authoritative lifecycle tests for NPC autonomous cultivation. */
@GameTestHolder("immortal_cultivation_mod") @PrefixGameTestTemplate(false)
public final class NpcCultivationGameTests {
    /**
     * Realm keys passed to CultivationLevels: EARLY is the stage promoted from in most tests, and
     * LATE is the stage whose next stage is a major realm.
     */
    private static final String EARLY = "练气前期", LATE = "练气后期";

    /**
     * For each of the three cultivator tiers, a beast 8 blocks away with AI disabled must be
     * targeted after one combat-brain tick. It must also count as a projectile enemy and take real
     * damage.
     */
    @GameTest(template = "fate_test")
    public static void cultivatorTiersAcquireAndDamageWildXuanjin(GameTestHelper h) {
        for (EntityType<?> type : List.of(ModEntities.LIANQI_CULTIVATOR.get(), ModEntities.ZHUJI_CULTIVATOR.get(),
                ModEntities.JINDAN_CULTIVATOR.get())) {
            var npc = (PathfinderMob) type.create(h.getLevel());
            prepare(h, npc, EARLY, 0L);
            // One cultivation tick before the beast appears puts the NPC into a cultivation state,
            // so the later state == 0 check shows the brain tick cleared it.
            train(npc, 1);
            var beast = (XuanjinZhengEntity) ModEntities.XUANJIN_ZHENG.get().create(h.getLevel());
            beast.setNoAi(true);
            // The beast is offset 8 blocks along x at the same height, so it is in plain view of
            // the NPC.
            beast.setPos(npc.getX() + 8D, npc.getY(), npc.getZ());
            h.getLevel().addFreshEntity(beast);
            new NpcCombatBrain(npc).tick();
            h.assertTrue(npc.getTarget() == beast,
                    "Every cultivator tier proactively targets a visible wild Xuanjin");
            h.assertTrue(((CultivationNpc) npc).npcCultivationState()
                    == 0, "Hostile beast interrupts meditation");
            h.assertTrue(NpcProfile.canNpcProjectileHit(npc, beast),
                    "NPC projectiles recognize the beast as a combat enemy");
            float before = beast.getHealth();
            // Both conditions are checked: hurt must report success and health must actually drop,
            // so damage from an NPC attacker is not filtered out.
            h.assertTrue(beast.hurt(npc.damageSources().mobAttack(npc), 100F)
                            && beast.getHealth() < before,
                    "Real NPC damage is not discarded by the non-combatant filter");
            // Discarding both before the next tier keeps a leftover beast from being picked as the
            // next NPC's target.
            beast.discard(); npc.discard();
        }
        h.succeed();
    }

    /**
     * A bound beast is first ignored, then targeted once it sets the NPC as its own target.
     */
    @GameTest(template = "fate_test")
    public static void peacefulBoundXuanjinIsNotHuntedButAggressionIsAnswered(
            GameTestHelper h) {
        var npc = lianqi(h, EARLY, 0L);
        var owner = new FakePlayer(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "lantern-owner"));
        var beast = (XuanjinZhengEntity) ModEntities.XUANJIN_ZHENG.get().create(h.getLevel());
        beast.bind(owner, 2); beast.setNoAi(true);
        beast.setPos(npc.getX() + 8D, npc.getY(), npc.getZ());
        h.getLevel().addFreshEntity(beast);
        new NpcCombatBrain(npc).tick();
        h.assertTrue(npc.getTarget() == null,
                "Peaceful bound companions are not treated as wild beasts");
        // Making the bound beast target the NPC is what turns it into an attacker for the second
        // brain tick.
        beast.setTarget(npc);
        new NpcCombatBrain(npc).tick();
        h.assertTrue(npc.getTarget() == beast,
                "Cultivators defend themselves against an attacking bound beast too");
        beast.discard(); npc.discard();
        h.succeed();
    }

    /**
     * Replaces the Methods list and sets Method to the first id. At least one id must be given, or
     * ids[0] throws.
     */
    private static void methods(CompoundTag data, String... ids) {
        ListTag list = new ListTag();
        for (String id : ids) list.add(StringTag.valueOf(id));
        data.put("Methods", list);
        data.putString("Method", ids[0]);
    }

    /**
     * Writes a known cultivation profile and places the NPC. ensure runs first so
     * cultivationProfile returns a profile to write into, and runs again after the overrides and
     * positioning.
     */
    private static void prepare(GameTestHelper h, PathfinderMob npc, String realm,
                                long progress) {
        var cultivation = (CultivationNpc) npc;
        NpcProfile.ensure(npc, cultivation.npcArchetype());
        CompoundTag data = NpcProfile.cultivationProfile(npc);
        data.putString("Realm", realm);
        data.putString("Personality", "gentle");
        data.putLong("CultivationProgress", progress);
        // Max Qi comes from the realm definition and current Qi is set to it, so a breakthrough
        // attempt has Qi to spend.
        int maxQi = CultivationLevels.getLevelDef(realm).maxQi();
        data.putInt("MaxQi", maxQi); data.putInt("Qi", maxQi);
        methods(data, "blood_demon_huashen");
        data.put("AutonomousCultivation", new CompoundTag());
        // Luck 100 is the favourable baseline; the failure test lowers it to 0 on its own NPC.
        LuckSystem.data(npc).putInt("Luck", 100);
        BlockPos pos = h.absolutePos(new BlockPos(3, 2, 3));
        // Adding 0.5 on x and z centres the NPC on the block above the test-relative (3,1,3),
        // where the idle test places stone.
        npc.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        // The ground flag is set by hand because most prepared NPCs never run physics. Without it,
        // blocker reports unsafe_ground, as the airborne check later shows.
        npc.setOnGround(true); NpcProfile.ensure(npc, cultivation.npcArchetype());
        npc.setHealth(npc.getMaxHealth());
    }

    private static LianqiCultivatorEntity lianqi(GameTestHelper h, String realm,
                                                 long progress) {
        var npc = (LianqiCultivatorEntity) ModEntities.LIANQI_CULTIVATOR.get().create(h.getLevel());
        prepare(h, npc, realm, progress); return npc;
    }

    /**
     * tickCount is advanced by hand because these NPCs are not ticked by the level, so cultivation
     * code reading tickCount sees time pass.
     */
    private static void train(PathfinderMob npc, int ticks) {
        for (int i = 0; i < ticks; i++) { npc.tickCount++;
            NpcCultivation.tick(npc); }
    }

    /**
     * The 300-tick timeout leaves room for the single check scheduled 230 ticks after the NPC is
     * added.
     */
    @GameTest(template = "fate_test", timeoutTicks = 300)
    public static void idleAiBreaksThroughWithoutPlayerInput(GameTestHelper h) {
        // Stone under the spawn point gives the world-ticked NPC real ground to meditate on.
        h.setBlock(new BlockPos(3, 1, 3), Blocks.STONE);
        // Progress starts exactly at the EARLY threshold, so the first autonomous ticks can open a
        // breakthrough channel without further training.
        LianqiCultivatorEntity npc = lianqi(h, EARLY,
                CultivationLevels.getTotalQiNeeded(EARLY));
        h.getLevel().addFreshEntity(npc);
        h.runAfterDelay(230L, () -> {
            h.assertTrue(CultivationLevels.getNextStage(EARLY).equals(npc.npcRealm()),
                    "Normal entity/AI ticks autonomously complete a breakthrough");
            h.assertTrue(npc.npcCultivationState() == 0, "NPC returns to normal activity after success");
            h.assertTrue(NpcProfile.cultivationProfile(npc).getCompound("AutonomousCultivation")
                            .getInt("Successes") == 1,
                    "One channel promotes exactly one stage");
            npc.discard(); h.succeed();
        });
    }

    @GameTest(template = "fate_test")
    public static void trainingAccumulatesFractionalProgressAndHonorsCommands(GameTestHelper h) {
        LianqiCultivatorEntity npc = lianqi(h, EARLY, 0L);
        CompoundTag data = NpcProfile.cultivationProfile(npc);
        // 200 ticks is 10 seconds. If each second's gain were rounded up to 1, progress would be
        // at least 10, so a value from 1 to 9 shows fractional gains are carried.
        train(npc, 200); long first = data.getLong("CultivationProgress");
        h.assertTrue(first > 0L && first < 10L,
                "Sub-unit gains accumulate without rounding every second up to one");
        h.assertTrue(npc.npcCultivationState() == 1, "Safe NPC visibly meditates");
        // A copy of the saved data and a seeded RNG are taken before debugLines. Afterwards the
        // data must be equal, and the next double must match a fresh generator with the same seed,
        // proving no random draw was made.
        CompoundTag before = npc.getPersistentData().copy();
        npc.getRandom().setSeed(1927L);
        RandomSource expected = RandomSource.create(1927L);
        NpcCultivation.debugLines(npc);
        h.assertTrue(before.equals(npc.getPersistentData()),
                "NPC diagnostics preserve saved state");
        h.assertTrue(npc.getRandom().nextDouble() == expected.nextDouble(),
                "NPC diagnostics do not consume RNG");

        // A FollowingPlayer entry is enough to make blocker report following and stop progress for
        // the next 100 ticks.
        data.putUUID("FollowingPlayer", UUID.randomUUID());
        train(npc, 100);
        h.assertTrue("following".equals(NpcCultivation.blocker(npc)) && npc.npcCultivationState() == 0,
                "Following overrides meditation");
        h.assertTrue(data.getLong("CultivationProgress") == first, "No cultivation progress while following");
        data.remove("FollowingPlayer");
        // With NoAI set, 300 ticks must leave progress exactly at the value measured before
        // following.
        npc.setNoAi(true); train(npc, 300);
        h.assertTrue(data.getLong("CultivationProgress") == first, "NoAI freezes training");
        npc.setNoAi(false); npc.setOnGround(false);
        h.assertTrue("unsafe_ground".equals(NpcCultivation.blocker(npc)), "Airborne NPC cannot meditate");

        // The mortal is created and given a profile but never prepared, so its starting progress
        // is whatever ensure assigns, and 100 ticks must not change it.
        FanrenNpcEntity mortal = (FanrenNpcEntity) ModEntities.FANREN_NPC.get().create(h.getLevel());
        NpcProfile.ensure(mortal, mortal.npcArchetype());
        long mortalProgress = mortal.npcCultivationProgress();
        train(mortal, 100);
        h.assertTrue(mortal.npcCultivationProgress() == mortalProgress,
                "Ordinary mortals do not gain a free cultivation path");
        npc.discard(); mortal.discard(); h.succeed();
    }

    /**
     * A LATE-stage NPC starts 50 past its threshold. After the channel completes it must be in the
     * next realm with that realm's stats, only the surplus 50 progress left, and its identity,
     * inventory and relationships unchanged.
     */
    @GameTest(template = "fate_test")
    public static void majorBreakthroughPreservesNpcAndUpgradesStats(GameTestHelper h) {
        long first = CultivationLevels.getTotalQiNeeded(LATE);
        LianqiCultivatorEntity npc = lianqi(h, LATE, first + 50L);
        CompoundTag data = NpcProfile.cultivationProfile(npc);
        // An identity is set and ensure is run again before the inventory snapshot, so the copied
        // Inventory is the one present when promotion happens.
        data.putString("Identity", "wandering_cultivator");
        NpcProfile.ensure(npc, npc.npcArchetype());
        CompoundTag inventory = new CompoundTag(); inventory.put("Inventory", data.get("Inventory").copy());
        data.getCompound("Relationships").putString("test-bond", "retained");
        String name = data.getString("Name"); int age = data.getInt("Age"); UUID uuid = npc.getUUID();

        // One tick at full progress opens the channel (state 2) and spends Qi; the next 200 ticks
        // finish it.
        train(npc, 1);
        h.assertTrue(npc.npcCultivationState() == 2, "Full progress begins the channel");
        h.assertTrue(data.getInt("Qi") < data.getInt("MaxQi"), "Attempt spends real Qi");
        train(npc, 200);
        String nextRealm = CultivationLevels.getNextStage(LATE);
        var next = CultivationLevels.getLevelDef(nextRealm);
        h.assertTrue(nextRealm.equals(npc.npcRealm()), "Qi Refining advances into Foundation Establishment");
        // Promotion subtracts only the LATE threshold, so starting at threshold + 50 leaves
        // exactly 50.
        h.assertTrue(data.getLong("CultivationProgress") == 50L, "Only the current threshold is consumed");
        h.assertTrue(npc.getMaxHealth() == next.maxHp() && npc.getHealth() == npc.getMaxHealth(),
                "New realm health applies immediately");
        h.assertTrue(data.getInt("MaxQi") == next.maxQi() && data.getInt("Qi") == next.maxQi(),
                "New realm Qi applies immediately");
        h.assertTrue(npc.getAttributeValue(Attributes.ARMOR) == next.armor(), "New realm armor applies immediately");
        h.assertTrue(npc.getAttributeValue(Attributes.ATTACK_DAMAGE) > 4D, "Melee strength grows");
        // Age grows by the difference between the two realms' maxAge values. For example, maxAge
        // 150 then 250 adds 100 to the stored Age.
        h.assertTrue(data.getInt("Age") == age + next.maxAge()
                        - CultivationLevels.getLevelDef(LATE).maxAge(),
                "Breakthrough extends remaining lifespan");
        h.assertTrue(uuid.equals(npc.getUUID()) && name.equals(data.getString("Name")), "NPC identity survives promotion");
        h.assertTrue(inventory.get("Inventory").equals(data.get("Inventory")), "Promotion preserves inventory");
        h.assertTrue("retained".equals(data.getCompound("Relationships").getString("test-bond")), "Promotion preserves relationships");
        npc.discard(); h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void damageInterruptsAndLuckControlsFailure(GameTestHelper h) {
        long first = CultivationLevels.getTotalQiNeeded(EARLY);
        LianqiCultivatorEntity npc = lianqi(h, EARLY, first);
        // Damage right after the channel opens must reset the synced pose to 0. The following 220
        // ticks must neither promote the NPC nor take progress from it.
        train(npc, 1); npc.hurt(npc.damageSources().generic(), 1F);
        h.assertTrue(npc.npcCultivationState() == 0, "Damage immediately interrupts the synced breakthrough pose");
        train(npc, 220);
        h.assertTrue(EARLY.equals(npc.npcRealm()), "Interrupted attempt cannot promote later");
        CompoundTag data = NpcProfile.cultivationProfile(npc);
        h.assertTrue(data.getLong("CultivationProgress") == first, "Interruption retains earned progress");

        LianqiCultivatorEntity doomed = lianqi(h, EARLY, first);
        // Luck 0 on a second NPC forces the breakthrough roll to fail within the 201 ticks.
        LuckSystem.data(doomed).putInt("Luck", 0);
        train(doomed, 201);
        CompoundTag failed = NpcProfile.cultivationProfile(doomed);
        h.assertTrue(EARLY.equals(doomed.npcRealm()), "Zero Luck fails the actual breakthrough roll");
        // Failure keeps nine tenths of the threshold using integer arithmetic. For example, a
        // threshold of 1000 leaves 900 and 1005 leaves 904.
        h.assertTrue(failed.getLong("CultivationProgress") == first * 9L / 10L, "Failure loses 10% of the threshold");
        h.assertTrue(failed.getCompound("AutonomousCultivation").getInt("RestTicks") == 2400, "Failed attempts wait before retrying");
        h.assertTrue(failed.getCompound("AutonomousCultivation").getInt("Attempts") == 1
                && "failed".equals(failed.getCompound("AutonomousCultivation").getString("LastOutcome")),
                "Diagnostics record the actual failed attempt");
        npc.discard(); doomed.discard(); h.succeed();
    }

    /**
     * The NPC starts at the limit realm of clear_heart with full progress, so only the method cap
     * can stop it. A second method, a save/load round trip and a Jindan NPC then exercise further
     * promotion.
     */
    @GameTest(template = "fate_test")
    public static void methodLimitsAndSavedChannelsAreRespected(GameTestHelper h) {
        String cap = CultivationMethods.get("clear_heart").limitLevel();
        LianqiCultivatorEntity npc = lianqi(h, cap,
                CultivationLevels.getTotalQiNeeded(cap));
        CompoundTag data = NpcProfile.cultivationProfile(npc);
        methods(data, "clear_heart"); train(npc, 220);
        h.assertTrue(cap.equals(npc.npcRealm()) && "method_limit".equals(NpcCultivation.blocker(npc)),
                "A capped method cannot bypass its realm limit");

        // clear_heart is listed first so Method starts as the capped method. The assertion expects
        // the profile tick below to switch Method to blood_demon_jindan.
        methods(data, "clear_heart", "blood_demon_jindan");
        npc.tickCount = 240; NpcProfile.tickCultivation(npc, npc.npcArchetype());
        h.assertTrue("blood_demon_jindan".equals(data.getString("Method")),
                "An available method that allows progress is preferred over a capped stronger method");
        train(npc, 51);
        // Ticks is read mid-channel as the value the saved copy must carry over unchanged.
        int ticks = data.getCompound("AutonomousCultivation").getInt("Ticks");
        h.assertTrue(npc.npcCultivationState() == 2 && ticks > 0, "New method unlocks an attempt");

        CompoundTag save = new CompoundTag(); NpcProfile.save(npc, save);
        LianqiCultivatorEntity loaded = (LianqiCultivatorEntity) ModEntities.LIANQI_CULTIVATOR.get().create(h.getLevel());
        NpcProfile.load(loaded, save); NpcProfile.ensure(loaded, loaded.npcArchetype());
        // The loaded copy gets the ground flag and Luck 100 set again, matching prepare, so its
        // resumed channel runs under the same conditions as the original.
        loaded.setOnGround(true); LuckSystem.data(loaded).putInt("Luck", 100);
        CompoundTag loadedPath = NpcProfile.cultivationProfile(loaded)
                .getCompound("AutonomousCultivation");
        h.assertTrue(loadedPath.getInt("Ticks") == ticks && cap.equals(loaded.npcRealm()),
                "Loading does not grant offline progress or finish a channel");
        // Training for exactly the saved Ticks count must be enough to finish the resumed channel
        // and reach the next stage after the cap.
        train(loaded, ticks);
        h.assertTrue(CultivationLevels.getNextStage(cap).equals(loaded.npcRealm()),
                "Saved channel completes only after its remaining loaded ticks");
        CompoundTag afterSave = new CompoundTag(); NpcProfile.save(loaded, afterSave);
        // The promoted copy's save is loaded back into the original NPC to show the new realm
        // survives serialization.
        NpcProfile.load(npc, afterSave);
        h.assertTrue(npc.npcRealm().equals(loaded.npcRealm()),
                "Completed realm promotion is persisted");

        // The same Jindan entity type, prepared at its late stage with full progress, must reach
        // the following realm in 201 ticks.
        JindanCultivatorEntity high = (JindanCultivatorEntity) ModEntities.JINDAN_CULTIVATOR.get().create(h.getLevel());
        String jindanLate = "金丹后期";
        prepare(h, high, jindanLate, CultivationLevels.getTotalQiNeeded(jindanLate));
        train(high, 201);
        h.assertTrue(CultivationLevels.getNextStage(jindanLate).equals(high.npcRealm()),
                "Jindan NPCs can reach Nascent Soul using the same entity");
        npc.discard(); loaded.discard(); high.discard(); h.succeed();
    }
}
