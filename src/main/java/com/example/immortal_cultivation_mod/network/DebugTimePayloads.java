/*
 * Three messages drive a debug time control. The server tells the client to open the time screen
 * with the current day time, the client asks the server to fast-forward to a time of day at a
 * given speed, and the server reports fast-forward state back. Each record's codec writes its
 * fields in declaration order and reads them back in the same order, and the shared type helper
 * places every id in the mod's namespace. Handler registers all three under version "1" and runs
 * each as main-thread work; the two client-bound ones run only on a client distribution.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.TimeFastForwardClientState;
import com.example.immortal_cultivation_mod.screen.DebugTimeScreen;
import com.example.immortal_cultivation_mod.world.DebugTimeController;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class DebugTimePayloads {
    private DebugTimePayloads() {}

    /**
     * Builds a payload type whose id is the given path in the mod namespace, for example
     * "open_debug_time_screen" under "immortal_cultivation_mod". The type parameter lets each
     * record's TYPE field get its own generic type without a cast.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path));
    }

    public record ClientboundOpenTimeScreen(long dayTime) implements CustomPacketPayload {
        public static final Type<ClientboundOpenTimeScreen> TYPE =
                DebugTimePayloads.type("open_debug_time_screen");
        /**
         * The day time is sent as a full 8-byte long, so any value the server holds reaches the
         * screen unchanged.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundOpenTimeScreen> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> buffer.writeLong(payload.dayTime),
                        buffer -> new ClientboundOpenTimeScreen(buffer.readLong()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundStartFastForward(int targetTimeOfDay, int speedMultiplier)
            implements CustomPacketPayload {
        public static final Type<ServerboundStartFastForward> TYPE =
                DebugTimePayloads.type("start_debug_time_fast_forward");
        /**
         * Both ints are varints, which stay short for small non-negative values; a negative value
         * takes five bytes. The record does not clamp them, and they reach
         * DebugTimeController.start as decoded.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundStartFastForward> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeVarInt(payload.targetTimeOfDay);
                    buffer.writeVarInt(payload.speedMultiplier);
                }, buffer -> new ServerboundStartFastForward(buffer.readVarInt(), buffer.readVarInt()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ClientboundFastForwardState(long dayTime, int stepTicks, boolean active)
            implements CustomPacketPayload {
        public static final Type<ClientboundFastForwardState> TYPE =
                DebugTimePayloads.type("debug_time_fast_forward_state");
        /**
         * Layout is long day time, varint step ticks, then the active flag; the reader's arguments
         * are evaluated left to right in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundFastForwardState> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeLong(payload.dayTime);
                    buffer.writeVarInt(payload.stepTicks);
                    buffer.writeBoolean(payload.active);
                }, buffer -> new ClientboundFastForwardState(
                        buffer.readLong(), buffer.readVarInt(), buffer.readBoolean()));
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
    public static final class Handler {
        private Handler() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            PayloadRegistrar registrar = event.registrar("1");
            registrar.playToClient(ClientboundOpenTimeScreen.TYPE,
                    ClientboundOpenTimeScreen.STREAM_CODEC, Handler::handleOpenScreen);
            registrar.playToServer(ServerboundStartFastForward.TYPE,
                    ServerboundStartFastForward.STREAM_CODEC, Handler::handleStart);
            registrar.playToClient(ClientboundFastForwardState.TYPE,
                    ClientboundFastForwardState.STREAM_CODEC, Handler::handleState);
        }

        private static void handleOpenScreen(ClientboundOpenTimeScreen payload, IPayloadContext context) {
            // On a non-client distribution the message is dropped, so DebugTimeScreen is only
            // opened where a screen can exist.
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            context.enqueueWork(() -> DebugTimeScreen.open(payload.dayTime));
        }

        private static void handleStart(ServerboundStartFastForward payload, IPayloadContext context) {
            // The sender is looked up inside the queued work, and fast-forward starts only when
            // that sender is a ServerPlayer; otherwise the request is ignored.
            context.enqueueWork(() -> {
                Player entity = context.player();
                if (entity instanceof ServerPlayer player) {
                    DebugTimeController.start(player, payload.targetTimeOfDay, payload.speedMultiplier);
                }
            });
        }

        private static void handleState(ClientboundFastForwardState payload, IPayloadContext context) {
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            // Passes the three state fields on as separate values rather than the payload object,
            // after the same client-only check as the screen handler.
            context.enqueueWork(() -> TimeFastForwardClientState.accept(
                    payload.dayTime, payload.stepTicks, payload.active));
        }
    }
}
