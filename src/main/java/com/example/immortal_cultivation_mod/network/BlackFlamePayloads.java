/*
 * Defines two server-to-client payloads for the black flame, block corrosion visuals and an entity
 * death start, each with a stream codec. Both are registered on the mod bus under protocol version
 * "1". On receipt, each handler returns unless this is the physical client; otherwise it queues
 * the matching BlackFlameClient call as main-thread work. The encoder and decoder of each codec
 * must read and write fields in the same order.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.BlackFlameClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class BlackFlamePayloads {
    /**
     * The writer truncates to this many block visuals and the reader rejects any larger count, so
     * both sides share one bound.
     */
    private static final int MAX_BLOCK_VISUALS = 64;

    private BlackFlamePayloads() {
    }

    /**
     * Builds a payload id in the mod's namespace. The generic T lets each record's TYPE field
     * carry its own payload type.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(
            String path) {
        return new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath(
                        "immortal_cultivation_mod", path));
    }

    /**
     * One block's visual: a position carried as a long and a progress value. Neither field is
     * range-checked on either side.
     */
    public record BlockVisual(long position, float progress) {
    }

    public record ClientboundBlockCorrosion(List<BlockVisual> visuals)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundBlockCorrosion> TYPE =
                BlackFlamePayloads.type("black_flame_block_corrosion");

        public static final StreamCodec<RegistryFriendlyByteBuf,
                ClientboundBlockCorrosion> STREAM_CODEC = StreamCodec.of((buf, value) -> {
            // Extra entries are dropped without error, e.g. 100 visuals encode a count of 64
            // followed by the first 64 entries only.
            int count = Math.min(MAX_BLOCK_VISUALS, value.visuals.size());
            buf.writeVarInt(count);
            for (int i = 0; i < count; i++) {
                BlockVisual visual = value.visuals.get(i);
                buf.writeLong(visual.position);
                buf.writeFloat(visual.progress);
            }
        }, buf -> {
            // A count outside 0..64 can only come from a malformed packet. Throwing here stops
            // decoding before a list of that size is allocated.
            int count = buf.readVarInt();
            if (count < 0 || count > MAX_BLOCK_VISUALS) {
                throw new IllegalArgumentException(
                        "Invalid black-flame block visual count: " + count);
            }
            List<BlockVisual> visuals = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                visuals.add(new BlockVisual(buf.readLong(), buf.readFloat()));
            }
            // List.copyOf hands the client an unmodifiable list.
            return new ClientboundBlockCorrosion(List.copyOf(visuals));
        });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ClientboundDeathStart(int entityId, int durationTicks)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundDeathStart> TYPE =
                BlackFlamePayloads.type("black_flame_death_start");

        public static final StreamCodec<RegistryFriendlyByteBuf,
                ClientboundDeathStart> STREAM_CODEC = StreamCodec.of((buf, value) -> {
            // Both fields are VarInts, and nothing here bounds durationTicks or checks that the
            // entity id exists.
            buf.writeVarInt(value.entityId);
            buf.writeVarInt(value.durationTicks);
        }, buf -> new ClientboundDeathStart(buf.readVarInt(), buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @EventBusSubscriber(
            modid = "immortal_cultivation_mod",
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Handler {
        private Handler() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Both payloads share this registrar, so both carry version "1".
            PayloadRegistrar registrar = event.registrar("1");
            registrar.playToClient(
                    ClientboundBlockCorrosion.TYPE,
                    ClientboundBlockCorrosion.STREAM_CODEC,
                    Handler::handleBlocks);
            registrar.playToClient(
                    ClientboundDeathStart.TYPE,
                    ClientboundDeathStart.STREAM_CODEC,
                    Handler::handleDeath);
        }

        private static void handleBlocks(
                ClientboundBlockCorrosion payload, IPayloadContext context) {
            // The dist check ensures the client package's BlackFlameClient is only reached on the
            // physical client.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            // enqueueWork moves the call off the network thread onto the main client thread, where
            // visual state is updated.
            context.enqueueWork(() ->
                    BlackFlameClient.acceptBlockVisuals(payload.visuals));
        }

        private static void handleDeath(
                ClientboundDeathStart payload, IPayloadContext context) {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            context.enqueueWork(() ->
                    BlackFlameClient.beginDeath(
                            payload.entityId, payload.durationTicks));
        }
    }
}
