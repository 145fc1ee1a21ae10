// Stand-in for NeoForge's PacketDistributor: hands each payload straight to the other side's handler, in the same process.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    // The player that serverbound payloads come from, and the player of the client that clientbound ones reach; set by the loader or a test.
    private static ServerPlayer currentServerPlayer;
    private static Player currentClientPlayer;

    private PacketDistributor() {}

    public static void setCurrentServerPlayer(ServerPlayer player) { currentServerPlayer = player; }
    public static ServerPlayer getCurrentServerPlayer() { return currentServerPlayer; }
    public static void setCurrentClientPlayer(Player player) { currentClientPlayer = player; }
    public static Player getCurrentClientPlayer() { return currentClientPlayer; }

    public static void sendToServer(CustomPacketPayload payload) { deliver(payload, false, currentServerPlayer); }
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) { toConnection(player, payload); deliver(payload, true, currentClientPlayer); }
    public static void sendToAllPlayers(CustomPacketPayload payload) { deliver(payload, true, currentClientPlayer); }
    /**
     * The entity is ignored and the current client's handler runs; NeoForge sends only to players
     * tracking the entity.
     */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) { deliver(payload, true, currentClientPlayer); }
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload) { deliver(payload, true, currentClientPlayer); }
    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload) { level.players().forEach(p -> toConnection(p, payload)); deliver(payload, true, currentClientPlayer); }
    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius, CustomPacketPayload payload) { level.players().stream().filter(p -> p != excluded && p.distanceToSqr(x, y, z) < radius * radius).forEach(p -> toConnection(p, payload)); deliver(payload, true, currentClientPlayer); }

    // Also hands the payload, as a clientbound packet, to the connection of each addressed player that has one.
    private static void toConnection(ServerPlayer player, CustomPacketPayload payload) { if (player != null && player.connection != null) player.connection.send(new net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket(payload)); }

    // Runs the handler registered for the receiving side, with a context giving that side's player; unregistered payloads are dropped.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(CustomPacketPayload payload, boolean toClient, Player receiver) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.get(payload.type());
        if (registration == null) return;
        IPayloadHandler handler = toClient ? registration.clientHandler() : registration.serverHandler();
        if (handler != null) handler.handle(payload, new Context(receiver));
    }

    private record Context(Player player) implements IPayloadContext {
        /**
         * The task runs at once on the calling thread; NeoForge queues it for the main thread.
         */
        @Override public CompletableFuture<Void> enqueueWork(Runnable task) { task.run(); return CompletableFuture.completedFuture(null); }
    }
}
