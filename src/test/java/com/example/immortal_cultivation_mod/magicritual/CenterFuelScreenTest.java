package com.example.immortal_cultivation_mod.magicritual;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;
import com.example.immortal_cultivation_mod.client.ModClientModBusEvents;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.ui.CenterFuelScreen;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** A center right-clicked opens its screen on the client, and a setting changed there reaches the center. */
class CenterFuelScreenTest {
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);

    @Test
    void theCenterScreenTurnsTheCenterOff() throws Exception {
        ModTestSupport.start();
        ModClientModBusEvents.registerMenuScreens(new RegisterMenuScreensEvent());
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = new ClientPacketListener(new Connection(PacketFlow.CLIENTBOUND));
        GameProfile profile = new GameProfile(UUID.randomUUID(), "formation-master");
        minecraft.setConnection(connection);
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD), connection, profile);
        ServerLevel level = new MinecraftServer().overworld();
        ServerPlayer serverPlayer = new FakePlayer(level, profile);
        serverPlayer.setPos(0.5D, 64.0D, 2.5D);
        PacketDistributor.setCurrentServerPlayer(serverPlayer);
        PacketDistributor.setCurrentClientPlayer(minecraft.player);
        level.setBlock(CENTER, ModBlocks.MAGIC_CENTER_BLOCK.get().defaultBlockState(), 3);
        MagicCenterBlockEntity center = (MagicCenterBlockEntity) level.getBlockEntity(CENTER);

        serverPlayer.gameMode.useItemOn(serverPlayer, level, serverPlayer.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(CENTER), Direction.UP, CENTER, false));
        CenterFuelScreen screen = assertInstanceOf(CenterFuelScreen.class, minecraft.screen);
        assertTrue(center.isEnabled());
        screen.children().stream().filter(widget -> widget instanceof AbstractButton button
                        && button.getMessage().getString().startsWith("gui.immortal_cultivation_mod.center.enabled"))
                .map(AbstractButton.class::cast).findFirst().orElseThrow().onPress();
        assertFalse(center.isEnabled());
    }
}
