// Stand-in for Minecraft's ServerGamePacketListenerImpl: attaches itself to its player and hands packets to its connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    protected final MinecraftServer server;
    protected final Connection connection;
    public ServerPlayer player;
    private double firstGoodX, firstGoodY, firstGoodZ, lastGoodX, lastGoodY, lastGoodZ;
    private Vec3 awaitingPositionFromClient;
    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server; this.connection = connection; this.player = player; player.connection = this; connection.setListener(this);
    }
    public Connection getConnection() { return connection; }
    public void send(Packet<?> packet) { connection.send(packet); }
    public void disconnect(net.minecraft.network.chat.Component reason) { connection.disconnect(reason); }
    public void resetPosition() { firstGoodX = lastGoodX = player.getX(); firstGoodY = lastGoodY = player.getY(); firstGoodZ = lastGoodZ = player.getZ(); }
    /**
     * The client gets no position packet here, unlike the game.
     */
    public void teleport(double x, double y, double z, float yRot, float xRot) { player.moveTo(x, y, z, yRot, xRot); awaitingPositionFromClient = new Vec3(x, y, z); resetPosition(); }
    /**
     * Client coordinates are applied as sent, with none of the game's movement checks or wait for
     * teleport confirmation.
     */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) { player.moveTo(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()), packet.getYRot(player.getYRot()), packet.getXRot(player.getXRot())); }
}
