/*
 * Runs a request-and-reply exchange for player input attempts. The client sends an Attempt
 * carrying a sequence number. On the main thread, the server charges one unit through
 * ThoughtControlGuard.resist, but only when the player is alive, not spectating and has no menu
 * open besides their own inventory. It then replies with a Balance holding the same sequence and
 * the player's current thoughts. The client hands that Balance to ThoughtInputGuard.accept.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ThoughtInputGuard;
import com.example.immortal_cultivation_mod.combat.ThoughtControlGuard;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Input attempts sent to the server, answered with the player's current thought balance. */
@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
public final class ThoughtControlPayloads {
    /**
     * The sequence is sent as a varint. Negative values are ignored on the server.
     */
    public record Attempt(int sequence) implements CustomPacketPayload {
        public static final Type<Attempt> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod", "input_control_attempt"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Attempt> CODEC = StreamCodec.of(
                (buffer, value) -> buffer.writeVarInt(value.sequence),
                buffer -> new Attempt(buffer.readVarInt()));
        @Override public Type<Attempt> type() { return TYPE; }
    }

    /**
     * Echoes the attempt's sequence, so each reply carries the number of the attempt it answers.
     */
    public record Balance(int sequence, int thoughts) implements CustomPacketPayload {
        public static final Type<Balance> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod", "input_control_balance"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Balance> CODEC = StreamCodec.of(
                (buffer, value) -> { buffer.writeVarInt(value.sequence); buffer.writeVarInt(value.thoughts); },
                buffer -> new Balance(buffer.readVarInt(), buffer.readVarInt()));
        @Override public Type<Balance> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(Attempt.TYPE, Attempt.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    // A non-server player or a negative sequence ends handling with no reply at
                    // all.
                    if (!(context.player() instanceof ServerPlayer player)
                            || payload.sequence < 0) return;
                    // Dead players, spectators and players with another container open are not
                    // charged, but they still receive a Balance reply.
                    if (player.isAlive() && !player.isSpectator()
                            && player.containerMenu == player.inventoryMenu) {
                        ThoughtControlGuard.resist(player, "generic_input", null, 1);
                    }
                    // thoughts() is read after resist, so the reply reflects any change that call
                    // made.
                    PacketDistributor.sendToPlayer(player, new Balance(payload.sequence,
                            ModAttachments.getData(player).thoughts()));
                }));
        registrar.playToClient(Balance.TYPE, Balance.CODEC, (payload, context) -> {
            // The dist check keeps the client-only ThoughtInputGuard from being touched on a
            // dedicated server.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                context.enqueueWork(() -> ThoughtInputGuard.accept(payload));
            }
        });
    }
}
