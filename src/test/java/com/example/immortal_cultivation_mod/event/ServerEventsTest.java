/*
 * Calls ServerEvents.tryBreakthrough and ServerEvents.spendSpellQiOrBlood directly on a FakePlayer
 * whose cultivation record is set through ModAttachments, then reads the record back. A ready
 * record at early Qi Refining advances one stage and resets its progress. The same record with one
 * Qi short comes back unchanged. A fireball's Qi cost is taken once, then refused with Qi left as
 * it was when Qi is one below the cost.
 */
package com.example.immortal_cultivation_mod.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Breakthroughs and spell costs, the server's rules over the player's cultivation record. */
class ServerEventsTest {
    @BeforeAll
    static void start() throws Exception {
        ModTestSupport.start();
    }

    /**
     * Each test gets a new player with a random UUID, so records from other tests are not read.
     */
    private static ServerPlayer player() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new FakePlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "cultivator"));
        // The player joins the new server's player list before its record is set.
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Early Qi Refining, on a method that leads further, with luck 100 so the roll cannot fail. */
    private static ModAttachments.CultivationData readyAtQiRefiningEarly() {
        // Progress 5,000 and Qi 100 are the amounts the first test treats as enough; the second
        // test lowers only Qi, to 99.
        return ModAttachments.CultivationData.createDefault().withCultivationLevel("练气前期")
                .withMethodProficiencies(Map.of("basic_breathing", 0)).withActiveCultivationMethod("basic_breathing")
                .withLuck(100).withCultivationProgress(5_000L).withQi(100);
    }

    @Test
    void breakthroughWithFullProgressAndQiReachesTheNextStage() {
        ServerPlayer player = player();
        ModAttachments.setData(player, readyAtQiRefiningEarly());

        ServerEvents.tryBreakthrough(player);

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        assertEquals("练气中期", data.cultivationLevel());
        // After a breakthrough, progress starts again from 0 at the new stage.
        assertEquals(0L, data.cultivationProgress());
    }

    @Test
    void breakthroughWithoutAFullQiPoolIsRefusedAndCostsNothing() {
        ServerPlayer player = player();
        ModAttachments.CultivationData before = readyAtQiRefiningEarly().withQi(99);
        ModAttachments.setData(player, before);

        ServerEvents.tryBreakthrough(player);

        // Comparing the whole record shows nothing changed, whether stage, progress, Qi or luck.
        assertEquals(before, ModAttachments.getData(player));
    }

    @Test
    void spellCostIsTakenFromQiAndRefusedWhenShort() {
        ServerPlayer player = player();
        ModSpells.SpellDef fireball = ModSpells.get("fireball");
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("练气前期").withQi(100));

        // With 100 Qi the cost is paid, and exactly 100 minus the cost remains.
        assertTrue(ServerEvents.spendSpellQiOrBlood(player, ModAttachments.getData(player), fireball.qiCost()));
        assertEquals(100 - fireball.qiCost(), ModAttachments.getData(player).qi());

        // One Qi below the cost: the call must return false and leave Qi at that value.
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(fireball.qiCost() - 1));
        assertFalse(ServerEvents.spendSpellQiOrBlood(player, ModAttachments.getData(player), fireball.qiCost()));
        assertEquals(fireball.qiCost() - 1, ModAttachments.getData(player).qi());
    }
}
