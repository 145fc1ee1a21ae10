package com.example.immortal_cultivation_mod.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.screen.DaoGuidanceScreen;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client's keys, pressed in game: each does its work on the next client tick. */
class ModKeyMappingsTest {
    private static ServerPlayer serverPlayer;

    @BeforeAll
    static void joinAPlayer() throws Exception {
        ModTestSupport.start();
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = new ClientPacketListener(new Connection(PacketFlow.CLIENTBOUND));
        GameProfile profile = new GameProfile(UUID.randomUUID(), "keys");
        minecraft.setConnection(connection);
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD), connection, profile);
        serverPlayer = new FakePlayer(new MinecraftServer().overworld(), profile);
        ModAttachments.setData(serverPlayer, ModAttachments.getData(serverPlayer).withCultivationLevel("练气前期"));
        PacketDistributor.setCurrentServerPlayer(serverPlayer);
        PacketDistributor.setCurrentClientPlayer(minecraft.player);
    }

    @Test
    void meditateKeyTogglesMeditationOnTheServer() {
        assertFalse(ModAttachments.getData(serverPlayer).isMeditating());
        ModKeyMappings.MEDITATE.get().click();
        ModKeyMappings.onClientTick(new ClientTickEvent.Post());
        assertTrue(ModAttachments.getData(serverPlayer).isMeditating());
    }

    @Test
    void daoGuidanceKeyOpensItsScreen() {
        ModKeyMappings.OPEN_DAO_GUIDANCE.get().click();
        ModKeyMappings.onClientTick(new ClientTickEvent.Post());
        assertInstanceOf(DaoGuidanceScreen.class, Minecraft.getInstance().screen);
    }
}
