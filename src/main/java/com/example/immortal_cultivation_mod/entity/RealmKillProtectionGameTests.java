/*
 * Game tests for RealmKillProtection. The first test sets every cultivation level on a fake
 * player, checks that protection turns on exactly at realm index 5 and above, and then runs a real
 * self-targeted /kill at a Huashen level. The second test tags a Huashen-realm NPC and a pig and
 * checks that a selector kill removes only the pig. Each test discards its entities before
 * succeeding.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.RealmKillProtection;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the template prefix off, "fate_test" and "npc_combat_arena" are used as given rather than
 * being prefixed with the class name.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class RealmKillProtectionGameTests {
    /** Verifies the actual /kill self command and every cultivation threshold. */
    @GameTest(template = "fate_test")
    public static void huashenThresholdAndSelfKillCommand(GameTestHelper h) throws Exception {
        // A random profile id keeps this fake player from clashing with others on the same server.
        FakePlayer player = new FakePlayer(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "realm-kill-test"));
        for (String realm : CultivationLevels.allLevels()) {
            ModAttachments.setData(player, ModAttachments.CultivationData.createDefault()
                    .withCultivationLevel(realm));
            // The check compares booleans with ==, so levels below index 5 must not be protected,
            // just as levels at 5 or above must be.
            h.assertTrue(RealmKillProtection.protects(player)
                            == (CultivationLevels.getRealmIndex(realm) >= 5),
                    "Only Huashen and higher gain command immunity: " + realm);
        }
        ModAttachments.setData(player, ModAttachments.CultivationData.createDefault()
                .withCultivationLevel("化神前期"));
        // Health is captured before the command so the test can prove it did not change at all.
        float health = player.getHealth();
        // The source is bound to the player, so a bare "kill" targets the player itself, and
        // output is suppressed to keep the test log quiet.
        CommandSourceStack source = h.getLevel().getServer().createCommandSourceStack()
                .withLevel(h.getLevel()).withEntity(player).withSuppressedOutput();
        int result = h.getLevel().getServer().getCommands().getDispatcher()
                .execute("kill", source);
        // A result of 0 means the command counted no entity as killed.
        h.assertTrue(result == 0 && player.isAlive() && player.getHealth() == health,
                "Actual /kill self command leaves Huashen health and life intact");
        player.discard();
        h.succeed();
    }

    /** A mixed selector kills ordinary targets and skips the Huashen NPC. */
    @GameTest(template = "npc_combat_arena")
    public static void mixedKillSelectorSkipsHighRealmOnly(GameTestHelper h) throws Exception {
        JindanCultivatorEntity npc = (JindanCultivatorEntity) h.spawn(
                ModEntities.JINDAN_CULTIVATOR.get(), new BlockPos(4, 4, 4));
        // With AI off, both mobs stay where they were spawned until the command runs.
        npc.setNoAi(true);
        npc.npcRealm();
        NpcProfile.cultivationProfile(npc).putString("Realm", "化神前期");
        Pig pig = (Pig) h.spawn(EntityType.PIG, new BlockPos(6, 4, 4));
        pig.setNoAi(true);
        // A fresh random tag makes the selector match only these two entities.
        String tag = "realm_kill_" + UUID.randomUUID().toString().replace("-", "");
        npc.addTag(tag);
        pig.addTag(tag);
        CommandSourceStack source = h.getLevel().getServer().createCommandSourceStack()
                .withLevel(h.getLevel()).withSuppressedOutput();
        int result = h.getLevel().getServer().getCommands().getDispatcher()
                .execute("kill @e[tag=" + tag + "]", source);
        // A result of 1 means only the pig was counted, so the protected NPC must not add to the
        // count.
        h.assertTrue(result == 1 && npc.isAlive() && !pig.isAlive(),
                "Selector kills ordinary targets, skips Huashen NPC and counts only eligible targets");
        npc.discard();
        pig.discard();
        h.succeed();
    }
}
