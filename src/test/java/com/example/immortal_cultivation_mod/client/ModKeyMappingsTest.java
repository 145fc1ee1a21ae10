/*
 * Drives the mod's client input in one process. A client with a local player and a server
 * FakePlayer sharing one profile is built once. Key presses are queued with click() and handled by
 * a client tick. Results are checked on the server player's attachment data, its abilities, nearby
 * entities or the open client screen. PacketDistributor routes packets between the two players.
 * All tests share the static server player and the Minecraft instance, so screens and data one
 * test leaves behind are seen by the next unless that test clears them.
 */
package com.example.immortal_cultivation_mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CosmicVoidPortalEntity;
import com.example.immortal_cultivation_mod.screen.DaoGuidanceScreen;
import com.example.immortal_cultivation_mod.screen.JindanBreakthroughScreen;
import com.example.immortal_cultivation_mod.screen.SystemScreen;
import com.example.immortal_cultivation_mod.spiritual.SpiritualSenseSystem;
import com.example.immortal_cultivation_mod.system.OuterSystemManager;
import com.example.immortal_cultivation_mod.system.OuterSystemType;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client's keys, mouse wheel and inventory tab, used in game: each does its work on the next client tick, turn or click. */
class ModKeyMappingsTest {
    /**
     * Static, so every test acts on this one server player; its attachment data and abilities
     * carry from test to test, and only the portal test puts back what it changed.
     */
    private static ServerPlayer serverPlayer;

    @BeforeAll
    static void joinAPlayer() throws Exception {
        ModTestSupport.start();
        // The dist must be CLIENT before the client setup runs below; leaveTheClient sets it back
        // to DEDICATED_SERVER because the field is static and outlives this class.
        FMLEnvironment.dist = Dist.CLIENT;
        ModClientModBusEvents.onClientSetup(new FMLClientSetupEvent());
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = new ClientPacketListener(new Connection(PacketFlow.CLIENTBOUND));
        // One profile serves the local player and the FakePlayer, so the client and server players
        // share a UUID.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "keys");
        minecraft.setConnection(connection);
        minecraft.level = new ClientLevel(Level.OVERWORLD);
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, connection, profile);
        serverPlayer = new FakePlayer(new MinecraftServer().overworld(), profile);
        ModAttachments.setData(serverPlayer, ModAttachments.getData(serverPlayer).withCultivationLevel("练气前期"));
        // Routes client packets to serverPlayer and server packets to the local player, so a key
        // handled on the client changes server state inside the same call.
        PacketDistributor.setCurrentServerPlayer(serverPlayer);
        PacketDistributor.setCurrentClientPlayer(minecraft.player);
    }

    @AfterAll
    static void leaveTheClient() {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
    }

    @Test
    void meditateKeyTogglesMeditationOnTheServer() {
        assertFalse(ModAttachments.getData(serverPlayer).isMeditating());
        ModKeyMappings.MEDITATE.get().click();
        // click() only queues a press; this Post tick consumes it and sends the request, so the
        // assertion after it sees the result.
        ModKeyMappings.onClientTick(new ClientTickEvent.Post());
        assertTrue(ModAttachments.getData(serverPlayer).isMeditating());
    }

    @Test
    void mouseWheelInGoldenCoreFlightRaisesTheFlightSpeedOnTheServer() {
        Minecraft minecraft = Minecraft.getInstance();
        // Closes any screen an earlier test left open, so the scroll below is taken as in-game
        // input and not by a screen.
        minecraft.setScreen(null);
        ModAttachments.setData(serverPlayer, ModAttachments.getData(serverPlayer).withCultivationLevel("金丹前期").withQi(10000));
        ClientData.setJindanCreativeFlight(true);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(serverPlayer));
        serverPlayer.getAbilities().flying = minecraft.player.getAbilities().flying = true;
        float speed = serverPlayer.getAbilities().getFlyingSpeed();
        // One notch up on the vertical axis (window handle 0, horizontal 0, vertical 1); the speed
        // read before it is the baseline it must beat.
        minecraft.mouseHandler.onScroll(0L, 0.0D, 1.0D);
        assertTrue(serverPlayer.getAbilities().getFlyingSpeed() > speed);
    }

    @Test
    void cosmicVoidPortalKeyOpensAPortalAtHuashenAndIsRefusedAtYuanying() {
        ModAttachments.CultivationData before = ModAttachments.getData(serverPlayer);
        // 元婴 is refused and no portal opens; 化神 opens one.
        int opened = 0;
        for (String stage : new String[] {"元婴后期", "化神前期"}) {
            ModAttachments.setData(serverPlayer, before.withCultivationLevel(stage));
            ModKeyMappings.OPEN_COSMIC_VOID_PORTAL.get().click();
            ModKeyMappings.onClientTick(new ClientTickEvent.Post());
            // opened++ compares first and then counts: after 元婴后期 it expects 0 portals within 8
            // blocks, and after 化神前期 it expects 1.
            assertEquals(opened++, serverPlayer.serverLevel().getEntitiesOfClass(CosmicVoidPortalEntity.class,
                    serverPlayer.getBoundingBox().inflate(8)).size());
        }
        ModAttachments.setData(serverPlayer, before);
    }

    @Test
    void daoGuidanceKeyOpensItsScreen() {
        ModKeyMappings.OPEN_DAO_GUIDANCE.get().click();
        ModKeyMappings.onClientTick(new ClientTickEvent.Post());
        assertInstanceOf(DaoGuidanceScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void spiritualSenseKeyTurnsTheSenseOnOnTheServer() {
        Minecraft.getInstance().setScreen(null);
        ModKeyMappings.SPIRITUAL_SENSE.get().click();
        // Posted on the game event bus instead of calling onClientTick directly, so this also
        // shows the tick handler is reached through the bus.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertTrue(SpiritualSenseSystem.isActive(serverPlayer));
    }

    @Test
    void inventorySystemTabOpensTheSystemScreenThroughTheServer() {
        Minecraft minecraft = Minecraft.getInstance();
        InventoryScreen inventory = openInventoryWithTheSystemEquipped(minecraft);
        // The system tab is taken as the inventory's last child widget; the click lands one pixel
        // inside its corner with button 0, the left button.
        AbstractWidget tab = (AbstractWidget) inventory.children().getLast();
        inventory.mouseClicked(tab.getX() + 1, tab.getY() + 1, 0);
        assertInstanceOf(SystemScreen.class, minecraft.screen);
    }

    /**
     * Sets the 天外之魔 body type and the SYSTEM_SHOP debug system on the server player before the
     * inventory opens, then opens it through setScreen so its widgets are built, the tab among
     * them.
     */
    private static InventoryScreen openInventoryWithTheSystemEquipped(Minecraft minecraft) {
        ModAttachments.setData(serverPlayer, ModAttachments.getData(serverPlayer).withBodyType("天外之魔"));
        OuterSystemManager.setDebugSystem(serverPlayer, OuterSystemType.SYSTEM_SHOP);
        InventoryScreen inventory = new InventoryScreen(minecraft.player.inventoryMenu, minecraft.player.getInventory());
        minecraft.setScreen(inventory);
        return inventory;
    }

    @Test
    void inventorySystemTabFollowsThePanelWhenTheRecipeBookMovesIt() {
        Minecraft minecraft = Minecraft.getInstance();
        InventoryScreen inventory = openInventoryWithTheSystemEquipped(minecraft);
        int left = inventory.getGuiLeft();
        // The recipe book button sits 104 pixels into the panel, 22 above the screen's middle.
        inventory.mouseClicked(left + 110, inventory.height / 2 - 16, 0);
        assertTrue(inventory.getGuiLeft() > left);
        // A render pass runs between the panel's move and the click, so the tab is clicked where
        // it sits after the panel moved.
        inventory.render(new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource()), 0, 0, 0.0F);
        // The tab sits just off the panel's left edge, where the panel now is.
        inventory.mouseClicked(inventory.getGuiLeft() - 8, inventory.getGuiTop() + 16, 0);
        assertInstanceOf(SystemScreen.class, minecraft.screen);
    }

    @Test
    void jindanPuzzleKeepsItsFailureThroughAWindowResize() {
        Minecraft minecraft = Minecraft.getInstance();
        JindanBreakthroughScreen screen = new JindanBreakthroughScreen(false);
        minecraft.setScreen(screen);
        // Left alone, the leaks' pressure fails the formation, which turns the reset button off.
        AbstractWidget reset = (AbstractWidget) screen.children().getFirst();
        // The million-tick cap ends the loop if the formation never fails, so the assertion fails
        // instead of the test hanging.
        for (int tick = 0; tick < 1_000_000 && reset.active; tick++) screen.tick();
        assertFalse(reset.active);
        // Resizing rebuilds the screen at 640 by 360, and the effect of that rebuild on the failed
        // state is what is tested here.
        screen.resize(minecraft, 640, 360);
        // The failure is still shown for 80 ticks, then sent, and the screen closes.
        for (int tick = 0; tick < 80; tick++) screen.tick();
        assertNull(minecraft.screen);
    }
}
