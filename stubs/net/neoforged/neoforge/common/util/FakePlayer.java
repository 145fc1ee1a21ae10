// Stand-in for NeoForge's FakePlayer: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Only the network handler is replaced; NeoForge's FakePlayer also ignores damage and skips
 * ticking.
 */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) { super(level.getServer(), level, name, ClientInformation.createDefault()); new FakePlayerNetHandler(this); }
    private static class FakePlayerNetHandler extends net.minecraft.server.network.ServerGamePacketListenerImpl {
        FakePlayerNetHandler(FakePlayer player) { super(player.server, new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND), player, net.minecraft.server.network.CommonListenerCookie.createInitial(player.getGameProfile(), false)); }
        @Override public void send(net.minecraft.network.protocol.Packet<?> packet) {}
    }
}
