/*
 * Drives serverbound payloads the way a client would: a fake player is placed on a fresh server,
 * set as the current sender, and each payload goes through PacketDistributor.sendToServer. The
 * assertions directly after each send expect the payload to have been handled by the time that
 * call returns. The tests cover switching cultivation methods, the operator-only stat adjustment,
 * enlightenment limited to the roots the pill rolled, restarting a spell lesson after an early
 * close, and paying a quest reward once when the inventory is nearly full.
 */
package com.example.immortal_cultivation_mod.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.screen.LingqiTrajectoryScreen;
import com.example.immortal_cultivation_mod.screen.SpiritRootSelectionScreen;
import com.example.immortal_cultivation_mod.system.OuterSystemData;
import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Serverbound payloads sent as the client sends them, handled on the server against the sender's record. */
class ModPayloadsTest {
    @BeforeAll
    static void start() throws Exception {
        ModTestSupport.start();
    }

    @AfterEach
    void clearSender() {
        // Clears the sender so a later test cannot send as a player left over from an earlier
        // test's server.
        PacketDistributor.setCurrentServerPlayer(null);
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        // A random UUID keeps two players on the same server distinct, even though both are built
        // the same way.
        ServerPlayer player = new FakePlayer(server.overworld(), new GameProfile(UUID.randomUUID(), name));
        // Registers the player with this server's player list; each test does this before it sends
        // as that player or names them as a target.
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    @Test
    void activateMethodPayloadSwitchesToALearnedMethodAndRefusesAnUnlearnedOne() {
        ServerPlayer player = player(new MinecraftServer(), "cultivator");
        // Both methods are learned, at proficiencies 10 and 3, with the first one active, so the
        // switch below goes to a method the player already knows.
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("练气前期")
                .withMethodProficiencies(Map.of("basic_breathing", 10, "clear_heart", 3))
                .withActiveCultivationMethod("basic_breathing"));
        PacketDistributor.setCurrentServerPlayer(player);

        PacketDistributor.sendToServer(new ModPayloads.ServerboundActivateMethodPayload("clear_heart"));
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        assertEquals("clear_heart", data.activeCultivationMethod());
        // Switching to a learned method must not reset its stored proficiency.
        assertEquals(3, data.methodProficiency("clear_heart"), "switching keeps the learned proficiency");

        // Not learned, no manual carried, not creative: nothing changes.
        PacketDistributor.sendToServer(new ModPayloads.ServerboundActivateMethodPayload("hanti_bingqin"));
        data = ModAttachments.getData(player);
        assertEquals("clear_heart", data.activeCultivationMethod());
        // The refusal leaves no trace: the unlearned method is not even added with a zero
        // proficiency.
        assertFalse(data.methodProficiencies().containsKey("hanti_bingqin"));
    }

    @Test
    void debugAdjustStatPayloadIsHonouredForOperatorsOnly() {
        // The default server's permissions are enough for the adjustment to apply, while the
        // override below gives the sender permission level 0.
        MinecraftServer opServer = new MinecraftServer();
        ServerPlayer operator = player(opServer, "op");
        ServerPlayer target = player(opServer, "target");
        PacketDistributor.setCurrentServerPlayer(operator);
        PacketDistributor.sendToServer(new ModPayloads.ServerboundDebugAdjustStatPayload(target.getUUID(), "physical", 5));
        // The target's physical attack goes from 0 to exactly the requested 5.
        assertEquals(5, ModAttachments.getData(target).physicalAttack());

        MinecraftServer plainServer = new MinecraftServer() {
            @Override
            public int getProfilePermissions(GameProfile profile) {
                return 0;
            }
        };
        ServerPlayer plain = player(plainServer, "plain");
        ServerPlayer victim = player(plainServer, "victim");
        PacketDistributor.setCurrentServerPlayer(plain);
        PacketDistributor.sendToServer(new ModPayloads.ServerboundDebugAdjustStatPayload(victim.getUUID(), "physical", 5));
        // Sent by a player with no permissions, the same request leaves the victim's attack at its
        // starting value.
        assertEquals(0, ModAttachments.getData(victim).physicalAttack());
    }

    @Test
    void enlightenmentGivesOnlyTheRootsThePillRolled() {
        ServerPlayer player = player(new MinecraftServer(), "mortal");
        PacketDistributor.setCurrentServerPlayer(player);
        // The payload claims every element in SpiritRoots.ALL_ELEMENTS, so any cap on the result
        // must come from the server and not from the request.
        ModPayloads.ServerboundCompleteEnlightenmentPayload claim =
                new ModPayloads.ServerboundCompleteEnlightenmentPayload(SpiritRoots.ALL_ELEMENTS, "天", "天外之魔", "female");

        PacketDistributor.sendToServer(claim);
        // Without a pill there are no rolled roots, so the claim grants nothing.
        assertTrue(ModAttachments.getData(player).spiritRoots().isEmpty(), "no pill eaten, nothing rolled");

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ENLIGHTENMENT_PILL.get()));
        // Using the pill rolls the roots and opens the selection screen, after which the same
        // claim is sent again.
        player.getMainHandItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertInstanceOf(SpiritRootSelectionScreen.class, Minecraft.getInstance().screen);
        PacketDistributor.sendToServer(claim);
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Three or fewer roots shows the server kept its own roll rather than the claimed set.
        assertTrue(data.spiritRoots().size() <= 3, "the pill rolls one to three roots, not the ten claimed");
        assertEquals("练气前期", data.cultivationLevel());
    }

    @Test
    void aLessonClosedUnfinishedLetsTheNextLessonStartAtOnce() {
        ServerPlayer player = player(new MinecraftServer(), "pupil");
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("练气前期"));
        // The scroll in the inventory lets the learn request open a lesson.
        player.getInventory().add(new ItemStack(ModItems.FIREBALL_SCROLL.get()));
        PacketDistributor.setCurrentServerPlayer(player);

        PacketDistributor.sendToServer(new ModPayloads.ServerboundLearnSpellPayload("fireball"));
        Screen lesson = Minecraft.getInstance().screen;
        assertInstanceOf(LingqiTrajectoryScreen.class, lesson);
        // Closes the lesson before it is finished.
        lesson.onClose();
        PacketDistributor.sendToServer(new ModPayloads.ServerboundLearnSpellPayload("fireball"));
        assertInstanceOf(LingqiTrajectoryScreen.class, Minecraft.getInstance().screen);
        // A new lesson screen opens right away instead of the closed one being reused or the
        // request being refused.
        assertNotSame(lesson, Minecraft.getInstance().screen);
    }

    @Test
    void aClaimedQuestRewardThatOnlyPartlyFitsIsHandedOutOnce() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer roomy = player(server, "roomy");
        ServerPlayer packed = player(server, "packed");
        // All 36 main slots are filled with full dirt stacks, and slot 0 is then replaced by 60
        // coins, so only slot 0 has any room for more coins.
        for (int slot = 0; slot < 36; slot++) packed.getInventory().setItem(slot, new ItemStack(Items.DIRT, 64));
        packed.getInventory().setItem(0, new ItemStack(ModItems.COPPER_COIN.get(), 60));
        // Both players get the same completed tier-1 quest and claim it, so the roomy player's
        // coin count measures the full reward.
        for (ServerPlayer claimant : new ServerPlayer[]{roomy, packed}) {
            CompoundTag quest = new CompoundTag();
            quest.putBoolean("Active", true);
            quest.putBoolean("Completed", true);
            quest.putInt("Tier", 1);
            CompoundTag state = new CompoundTag();
            state.putString(OuterSystemData.TYPE, "daily_sign_in");
            state.put(OuterSystemData.QUEST, quest);
            // The quest state is saved before the claim is sent, so the claim handler reads a
            // completed quest.
            OuterSystemData.save(claimant, state);
            PacketDistributor.setCurrentServerPlayer(claimant);
            PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundClaimQuest());
        }

        int reward = roomy.getInventory().countItem(ModItems.COPPER_COIN.get());
        // Adds up the coins in item entities within 3 blocks of the packed player, which is where
        // any overflow that did not fit should be.
        int dropped = server.overworld().getEntitiesOfClass(ItemEntity.class, packed.getBoundingBox().inflate(3)).stream()
                .filter(item -> item.getItem().is(ModItems.COPPER_COIN.get())).mapToInt(item -> item.getItem().getCount()).sum();
        // Coins held plus coins dropped must equal the starting 60 plus one reward; for a reward
        // of 10 that is 70, so a reward paid twice or partly lost fails the check.
        assertEquals(60 + reward, packed.getInventory().countItem(ModItems.COPPER_COIN.get()) + dropped);
    }
}
