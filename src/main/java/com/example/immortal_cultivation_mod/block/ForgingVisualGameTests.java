/*
 * Drives a real Ding forge block entity through direct server ticks and checks which forging pose
 * packets reach a test player. Each test builds a stone, campfire and forge stack with `forge`,
 * registers one or more packet-recording players with `Forger`, opens genuine server menus with
 * `open`, advances the forge with `tick` and checks the newest recorded packet with
 * `assertLastVisual`. The scenarios cover starting a batch, closing or switching menus, another
 * viewer closing, completion, fire removal and reopening. Each `Forger` lives in a
 * try-with-resources block, so the player is unregistered from the server even when an assertion
 * fails.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.ForgingVisualPayload;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ForgingVisualGameTests {
    /**
     * Both positions are relative to the test structure and sit three blocks apart on x, so each
     * forge has its own campfire and stone underneath; `Forger` places every player at
     * `FORGE_POS`.
     */
    private static final BlockPos FORGE_POS = new BlockPos(3, 2, 3);
    private static final BlockPos OTHER_FORGE_POS = new BlockPos(6, 2, 3);

    @GameTest(template = "fate_test")
    public static void closingStopsPoseImmediatelyWhileBatchContinuesAndReopeningResumes(GameTestHelper helper) {
        DingBlockEntity forge = forge(helper, FORGE_POS, 95);
        try (Forger forger = new Forger(helper)) {
            DingMenu menu = open(helper, forger, forge);
            menu.startForging(forger.player);
            // Progress index 2 reads zero right after starting, so the tick count below can be
            // compared exactly.
            helper.assertTrue(menu.forging() && forge.data(2) == 0,
                    "A real paid batch starts with its owner's forge menu open");
            assertLastVisual(helper, forger, forge, true, "Starting the open forge sends an active pose");

            int progressBeforeClose = forge.data(2);
            // The recorded packets are cleared before each step, so `assertLastVisual` can only
            // see packets caused by that step.
            forger.visuals.clear();
            forger.player.closeContainer();
            assertLastVisual(helper, forger, forge, false, "Closing the menu immediately sends the pose stop packet");
            helper.assertTrue(forger.player.containerMenu == forger.player.inventoryMenu
                            && forge.data(4) == 1
                            && forge.data(2) == progressBeforeClose,
                    "Native menu close keeps the existing batch and its progress");

            forger.visuals.clear();
            // Each `serverTick` call advances progress by exactly one, so 30 calls must give
            // `progressBeforeClose + 30`; an empty slot 31 shows that no result has been produced
            // yet.
            tick(helper, forge, 30);
            helper.assertTrue(forge.data(4) == 1
                            && forge.data(2) == progressBeforeClose + 30
                            && forge.getItem(31).isEmpty(),
                    "Closed-menu forging continues melting the same batch");
            helper.assertTrue(forger.visuals.stream().noneMatch(ForgingVisualPayload::active),
                    "Further forge ticks cannot restart the closed menu's pose");
            helper.assertTrue(!ModAttachments.getData(forger.player).isMeditating(),
                    "Forge animation does not enable actual cultivation meditation");

            DingMenu reopened = open(helper, forger, forge);
            helper.assertTrue(reopened.forging() && reopened.progress() == progressBeforeClose + 30,
                    "Reopening exposes the original running batch rather than starting a replacement");
            // The test ticks once before checking, so the resumed active pose is observed after a
            // forge tick rather than on the open call alone.
            tick(helper, forge, 1);
            assertLastVisual(helper, forger, forge, true, "Reopening the same running forge resumes its pose");
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void onlyOwnersExactForgeMenuActivatesOrClearsItsPose(GameTestHelper helper) {
        DingBlockEntity forge = forge(helper, FORGE_POS, 95);
        DingBlockEntity otherForge = forge(helper, OTHER_FORGE_POS, 95);
        try (Forger forger = new Forger(helper); Forger spectator = new Forger(helper)) {
            // The owner's menu points at the other forge while the batch is started directly on
            // the first forge, so the owner has no matching menu open yet.
            DingMenu otherMenu = open(helper, forger, otherForge);
            helper.assertTrue(otherMenu.usesForge(otherForge) && !otherMenu.usesForge(forge),
                    "An actual forge menu identifies its exact block entity");
            forge.startForging(forger.player);
            tick(helper, forge, 1);
            helper.assertTrue(forge.data(4) == 1 && forger.visuals.isEmpty(),
                    "Opening another nearby forge cannot animate the running batch's owner");

            open(helper, forger, forge);
            tick(helper, forge, 1);
            assertLastVisual(helper, forger, forge, true, "The matching owner menu enables its running batch pose");

            forger.visuals.clear();
            // Each recorder keeps only packets carrying its own player's UUID, so an empty owner
            // list shows that the spectator's close produced nothing for the owner.
            open(helper, spectator, forge);
            spectator.player.closeContainer();
            helper.assertTrue(forger.visuals.isEmpty(),
                    "Another viewer closing the same forge cannot clear the owner's pose");

            // Opening another menu first closes the owner's current forge menu, and that close is
            // what must produce the stop packet.
            open(helper, forger, otherForge);
            assertLastVisual(helper, forger, forge, false, "Switching menus closes and clears the original forge pose");
            forger.visuals.clear();
            // Index 4 stays at one across these ticks, so the batch is still running while the
            // owner's other menu is open.
            tick(helper, forge, 12);
            helper.assertTrue(forge.data(4) == 1
                            && forger.visuals.stream().noneMatch(ForgingVisualPayload::active),
                    "The other forge's open menu cannot restart the original batch pose");
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void realCompletionAndFireInterruptionStopPoseBeforeFurtherTicks(GameTestHelper helper) {
        try (Forger forger = new Forger(helper)) {
            // This forge uses purity 100, which the assertion below treats as guaranteed to
            // finish; the second forge uses 95 and is interrupted instead.
            DingBlockEntity completedForge = forge(helper, FORGE_POS, 100);
            DingMenu completedMenu = open(helper, forger, completedForge);
            completedMenu.startForging(forger.player);
            assertLastVisual(helper, forger, completedForge, true, "Successful batch begins with its forge pose");

            forger.visuals.clear();
            // Ticking exactly `maxProgress()` times runs the batch to its end, after which slot 31
            // must hold the crafted seed.
            tick(helper, completedForge, completedMenu.maxProgress());
            helper.assertTrue(!completedMenu.forging()
                            && completedForge.getItem(31).is(ModItems.CRIMSON_FLAME_SEED.get()),
                    "Guaranteed-purity ingredients complete through real forge ticks");
            assertLastVisual(helper, forger, completedForge, false, "Completing the batch stops the forge pose");
            forger.visuals.clear();
            // Twelve extra ticks check that a finished forge sends no further pose packets of
            // either kind.
            tick(helper, completedForge, 12);
            helper.assertTrue(forger.visuals.isEmpty(), "Completed forging cannot refresh its old pose");

            DingBlockEntity interruptedForge = forge(helper, OTHER_FORGE_POS, 95);
            DingMenu interruptedMenu = open(helper, forger, interruptedForge);
            interruptedMenu.startForging(forger.player);
            assertLastVisual(helper, forger, interruptedForge, true, "Second actual batch begins with its own pose");

            forger.visuals.clear();
            // Replacing the campfire under the forge with air removes its fire; one tick is enough
            // to take the interruption path, which leaves ashes in slot 31.
            helper.setBlock(OTHER_FORGE_POS.below(), Blocks.AIR);
            tick(helper, interruptedForge, 1);
            helper.assertTrue(interruptedForge.data(4) == 0
                            && interruptedForge.getItem(31).is(ModItems.ASHES.get()),
                    "Removing the real fire ends the batch through the interruption path");
            assertLastVisual(helper, forger, interruptedForge, false, "Fire interruption immediately stops its pose");
            forger.visuals.clear();
            tick(helper, interruptedForge, 12);
            helper.assertTrue(forger.visuals.isEmpty(), "Failed forging cannot refresh its old pose");
        }
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void forgeCloseAndInterruptionPreserveExplicitCultivationMeditation(GameTestHelper helper) {
        DingBlockEntity forge = forge(helper, FORGE_POS, 95);
        try (Forger forger = new Forger(helper)) {
            // Meditation and a distinct progress value are set before forging, so the final
            // comparison detects any reset by closing or interruption.
            ModAttachments.setData(forger.player, ModAttachments.getData(forger.player)
                    .withMeditating(true)
                    .withCultivationProgress(12345L));
            ModAttachments.CultivationData before = ModAttachments.getData(forger.player);
            DingMenu menu = open(helper, forger, forge);
            menu.startForging(forger.player);
            assertLastVisual(helper, forger, forge, true, "Forge pose also works for an explicitly meditating player");

            forger.visuals.clear();
            forger.player.closeContainer();
            assertLastVisual(helper, forger, forge, false, "Forge menu close still stops only its own visual");
            forger.visuals.clear();
            tick(helper, forge, 12);
            helper.assertTrue(forger.visuals.stream().noneMatch(ForgingVisualPayload::active),
                    "Actual meditation does not keep the closed forge's pose packet active");

            // The interruption happens after the menu is already closed, so both paths run on the
            // same batch.
            helper.setBlock(FORGE_POS.below(), Blocks.AIR);
            tick(helper, forge, 1);
            ModAttachments.CultivationData after = ModAttachments.getData(forger.player);
            helper.assertTrue(forge.data(4) == 0
                            && after.isMeditating()
                            && after.cultivationProgress() == before.cultivationProgress()
                            && after.activeCultivationMethod().equals(before.activeCultivationMethod()),
                    "Closing and interrupting the forge preserve the player's explicit meditation and cultivation state");
        }
        helper.succeed();
    }

    private static DingMenu open(GameTestHelper helper, Forger forger, DingBlockEntity forge) {
        // `openMenu` returns an empty Optional when no menu was opened, so this assertion fails
        // before the cast below.
        helper.assertTrue(forger.player.openMenu(forge).isPresent(), "Open the genuine server-side Ding menu");
        helper.assertTrue(forger.player.containerMenu instanceof DingMenu, "The player owns a real Ding menu");
        return (DingMenu) forger.player.containerMenu;
    }

    private static void tick(GameTestHelper helper, DingBlockEntity forge, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // `serverTick` is called directly instead of waiting for game ticks, so tick counts
            // are exact and do not depend on the test scheduler.
            DingBlockEntity.serverTick(helper.getLevel(), forge.getBlockPos(), forge.getBlockState(), forge);
        }
    }

    /**
     * Only the newest packet is checked, so earlier packets in the list do not matter; both
     * dimension fields must equal the test level's dimension.
     */
    private static void assertLastVisual(GameTestHelper helper, Forger forger, DingBlockEntity forge,
            boolean active, String message) {
        helper.assertTrue(!forger.visuals.isEmpty(), message + ": packet was delivered to the actual player");
        ForgingVisualPayload payload = forger.visuals.getLast();
        helper.assertTrue(payload.active() == active
                        && payload.player().equals(forger.player.getUUID())
                        && payload.dimension().equals(helper.getLevel().dimension().location())
                        && payload.forgeDimension().equals(helper.getLevel().dimension().location())
                        && payload.forge().equals(forge.getBlockPos()),
                message + ": packet identifies the correct player, world, and forge");
    }

    /**
     * `position` is relative to the structure: stone goes two blocks below, a campfire one below
     * and the forge on top, and `absolutePos` converts it to look up the block entity. Slot 0
     * holds the target item whose recipe decides the inputs; each required stack fills slots 1
     * upward in the map's iteration order and the high spirit stones come last. For example, a
     * recipe with two required items fills slots 1 and 2 and puts the stones in slot 3. Every
     * input carries the same purity tag.
     */
    private static DingBlockEntity forge(GameTestHelper helper, BlockPos position, int purity) {
        helper.setBlock(position.below().below(), Blocks.STONE);
        helper.setBlock(position.below(), Blocks.CAMPFIRE);
        helper.setBlock(position, ModBlocks.QINGTONG_YINHUO_DING.get());
        DingBlockEntity forge = (DingBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(position));
        forge.setItem(0, new ItemStack(ModItems.CRIMSON_FLAME_SEED_YUJIAN.get()));
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(forge.getItem(0));
        List<ItemStack> inputs = new ArrayList<>();
        recipe.required().forEach((item, count) -> inputs.add(new ItemStack(item, count)));
        inputs.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems
                .HIGH_SPIRIT_STONE.get(), recipe.spiritStoneCount()));
        for (int i = 0; i < inputs.size(); i++) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("immortal_cultivation_mod.purity", purity);
            inputs.get(i).set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            forge.setItem(1 + i, inputs.get(i));
        }
        return forge;
    }

    /**
     * Each instance owns one fake server player, registers it with the server and the level, and
     * records the forging visual packets addressed to that player.
     */
    private static final class Forger implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;
        final List<ForgingVisualPayload> visuals = new ArrayList<>();
        final List<ServerPlayer> onlinePlayers;
        final Map<UUID, ServerPlayer> playersByUuid;

        Forger(GameTestHelper helper) {
            player = new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(),
                    new GameProfile(UUID.randomUUID(), "forge-visual"), ClientInformation.createDefault());
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            // The embedded channel gives the connection a Netty channel without any real network
            // socket.
            channel = new EmbeddedChannel(connection);
            // Records forging visual packets addressed to this player instead of sending them
            new ServerGamePacketListenerImpl(player.server, connection, player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) {
                    // Every other packet is dropped, and visuals for other UUIDs are ignored, so
                    // two recorders in one test never see each other's packets.
                    if (packet instanceof ClientboundCustomPayloadPacket custom
                            && custom.payload() instanceof ForgingVisualPayload visual
                            && visual.player().equals(player.getUUID())) {
                        visuals.add(visual);
                    }
                }
            };
            BlockPos position = helper.absolutePos(FORGE_POS);
            // The player stands at the centre of the forge block in `FORGE_POS`.
            player.setPos(position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5);
            // The qi value is set once here, before any batch is started.
            ModAttachments.setData(player, ModAttachments.getData(player).withQi(20000));
            // These private `PlayerList` collections are filled by reflection so that server-wide
            // player lookups, by list or by UUID, find this player without a normal login.
            onlinePlayers = playerListField(player.server.getPlayerList(), "players");
            playersByUuid = playerListField(player.server.getPlayerList(), "playersByUUID");
            onlinePlayers.add(player);
            playersByUuid.put(player.getUUID(), player);
            helper.getLevel().addNewPlayer(player);
        }

        @SuppressWarnings("unchecked")
        private static <T> T playerListField(PlayerList list, String name) {
            try {
                Field field = PlayerList.class.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(list);
            } catch (ReflectiveOperationException exception) {
                throw new AssertionError("Cannot register the packet-recording GameTest player", exception);
            }
        }

        @Override
        public void close() {
            // Any open menu is closed first, while the player is still registered, so its close
            // handling runs as in the tests.
            if (player.containerMenu != player.inventoryMenu) {
                player.closeContainer();
            }
            onlinePlayers.remove(player);
            // The two-argument remove deletes the entry only if the UUID still maps to this exact
            // player.
            playersByUuid.remove(player.getUUID(), player);
            player.discard();
            channel.close();
        }
    }
}
