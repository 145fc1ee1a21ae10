/*
 * Runs a magic center's client screen and its server side in one process, with a client
 * LocalPlayer and a server FakePlayer that share one profile. Setup switches the environment to
 * the client, registers the menu screens and points PacketDistributor at both players, so a
 * right-click opens the center's menu on the server and the screen appears in Minecraft's current
 * screen. Each test places its own center at a different position in the shared overworld, opens
 * it through open, and drives the screen only by clicking buttons found by translation key.
 * Effects are then checked on the block entity, on the synced menu or on the last message the fake
 * player received.
 */
package com.example.immortal_cultivation_mod.magicritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.client.ModClientModBusEvents;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.ui.CenterFuelScreen;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A center right-clicked opens its screen on the client, and a setting changed there reaches the center. */
class CenterFuelScreenTest {
    /**
     * Shared by every test; the centers sit 40 blocks apart along z (0, 40, 80, 120, 160) so one
     * test's formation never lies beside another's.
     */
    private static ServerLevel level;
    private static ServerPlayer serverPlayer;
    /**
     * Holds only the most recent system message, since each new one overwrites it, so a test must
     * read it right after the action that sends it.
     */
    private static Component lastMessage;

    @BeforeAll
    static void joinAPlayer() throws Exception {
        ModTestSupport.start();
        // Must be set before the screens are registered and the client objects built;
        // leaveTheClient puts it back to the dedicated server afterwards.
        FMLEnvironment.dist = Dist.CLIENT;
        // Binds the menu types to their screens, which is why open can expect a CenterFuelScreen
        // to be the client's current screen after a right-click.
        ModClientModBusEvents.registerMenuScreens(new RegisterMenuScreensEvent());
        Minecraft minecraft = Minecraft.getInstance();
        // The client connection, the LocalPlayer and the FakePlayer below all use this one
        // profile, so both sides stand for the same player.
        ClientPacketListener connection = new ClientPacketListener(new Connection(PacketFlow.CLIENTBOUND));
        GameProfile profile = new GameProfile(UUID.randomUUID(), "formation-master");
        minecraft.setConnection(connection);
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD), connection, profile);
        level = new MinecraftServer().overworld();
        // Overriding sendSystemMessage records messages instead of sending them, which lets
        // anUnknownTeleportCodeIsAnswered read the reply.
        serverPlayer = new FakePlayer(level, profile) {
            @Override
            public void sendSystemMessage(Component message) {
                lastMessage = message;
            }
        };
        // The server player is the sender of packets from the client, and the client player
        // receives packets from the server; without these the screen's clicks and the menu's
        // updates have no one to go to.
        PacketDistributor.setCurrentServerPlayer(serverPlayer);
        PacketDistributor.setCurrentClientPlayer(minecraft.player);
    }

    @AfterAll
    static void leaveTheClient() {
        // Restores the server side for whatever runs after this class.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
    }

    @Test
    void theCenterScreenTurnsTheCenterOff() {
        // A freshly placed center starts enabled, and one press of the enabled toggle switches it
        // off.
        MagicCenterBlockEntity center = place(new BlockPos(0, 64, 0));
        CenterFuelScreen screen = open(center);
        assertTrue(center.isEnabled());
        press(screen, "enabled");
        assertFalse(center.isEnabled());
    }

    @Test
    void theCodeReadOnOneTeleportCenterLinksAnotherThatChannelsToIt() {
        // Both centers are made teleport centers first, since the code, destination and channel
        // controls act on that type.
        MagicCenterBlockEntity a = place(new BlockPos(0, 64, 40)), b = place(new BlockPos(0, 64, 80));
        a.completeTransformation(MagicCenterTypeRegistry.TELEPORT);
        b.completeTransformation(MagicCenterTypeRegistry.TELEPORT);
        // The code is read from the menu as the client received it, not from the block entity, so
        // it also tests the menu sync.
        String code = open(a).getMenu().getTeleportCode();

        CenterFuelScreen screen = open(b);
        // Order follows the screen: the code is added on b, picked as destination, and then the
        // channel is opened; a press on an inactive button does nothing, so a skipped step leaves
        // hasTeleportChannel false.
        addCode(screen, code);
        press(screen, "teleport_destination");
        press(screen, "teleport_channel");
        assertTrue(b.hasTeleportChannel());
    }

    @Test
    void anUnknownTeleportCodeIsAnswered() {
        MagicCenterBlockEntity center = place(new BlockPos(0, 64, 120));
        center.completeTransformation(MagicCenterTypeRegistry.TELEPORT);
        // A freshly generated UUID string is not expected to match any center's code, so adding it
        // must be answered with a message.
        addCode(open(center), UUID.randomUUID().toString());
        // Compared as the raw translation key returned by getString.
        assertEquals("message.immortal_cultivation_mod.teleport.link_not_found", lastMessage.getString());
    }

    @Test
    void theOpenScreenShowsTheEnergyOfBurnedFuel() {
        MagicCenterBlockEntity center = place(new BlockPos(0, 64, 160));
        CenterFuelScreen screen = open(center);
        // The stone goes into slot 0 of the fuel slot; false means the insert is real, not
        // simulated.
        center.getFuelSlot().insertItem(0, new ItemStack(ModItems.HIGH_SPIRIT_STONE.get()), false);
        // A radius 3 center's first energy falls due within 150 ticks and burns the stone; a store may pass 16 bits.
        for (int tick = 0; tick < 150; tick++) {
            MagicCenterBlockEntity.tick(level, center.getBlockPos(), center.getBlockState(), center);
        }
        // 70,000 is above 65,535, the largest unsigned 16-bit value, so the assert checks that the
        // menu carries the full stored energy.
        center.addEnergy(70_000L);
        // Ticking the server player lets its open menu send changed values to the client before
        // the menu is read.
        serverPlayer.tick();
        assertEquals(center.getEnergy(), screen.getMenu().getEnergy());
    }

    private static MagicCenterBlockEntity place(BlockPos pos) {
        // Flag 3 updates neighbours and sends the change to clients; the block entity is created
        // by the block and cast here.
        level.setBlock(pos, ModBlocks.MAGIC_CENTER_BLOCK.get().defaultBlockState(), 3);
        return (MagicCenterBlockEntity) level.getBlockEntity(pos);
    }

    /** The player steps beside the center and right-clicks it. */
    private static CenterFuelScreen open(MagicCenterBlockEntity center) {
        BlockPos pos = center.getBlockPos();
        // Stands the player centred in x and two blocks south of the center's middle, within reach
        // of it.
        serverPlayer.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 2.5D);
        // A main-hand use on the top face at the block's centre, the same path as a player's
        // right-click.
        serverPlayer.gameMode.useItemOn(serverPlayer, level, serverPlayer.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // Fails if no screen opened or it is another kind; otherwise returns the screen already
        // cast.
        return assertInstanceOf(CenterFuelScreen.class, Minecraft.getInstance().screen);
    }

    private static void addCode(CenterFuelScreen screen, String code) {
        AbstractButton add = button(screen, "teleport_add");
        // The code box is the EditBox on the same row as the add button, matched by equal y;
        // orElseThrow fails the test if the layout has none there.
        screen.children().stream().filter(widget -> widget instanceof EditBox box && box.getY() == add.getY())
                .map(EditBox.class::cast).findFirst().orElseThrow().setValue(code);
        press(screen, "teleport_add");
    }

    private static AbstractButton button(CenterFuelScreen screen, String key) {
        // Matched by prefix so a label with more text after the key still counts; the first match
        // wins, so keys must not be prefixes of one another.
        return screen.children().stream().filter(widget -> widget instanceof AbstractButton button
                        && button.getMessage().getString().startsWith("gui.immortal_cultivation_mod.center." + key))
                .map(AbstractButton.class::cast).findFirst().orElseThrow();
    }

    /** A click on the button, which an inactive button ignores. */
    private static void press(CenterFuelScreen screen, String key) {
        AbstractButton button = button(screen, key);
        // Clicks one pixel inside the button's top-left corner with button 0, the left mouse
        // button.
        screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
    }
}
