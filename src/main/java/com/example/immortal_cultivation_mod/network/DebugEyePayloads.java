/*
 * Carries one debug snapshot from server to client: a tick number plus six pages of text lines
 * (hud, luck, player, target, events, raw). The codec writes the tick, then each page as a count
 * followed by its components. The client handler passes the decoded snapshot to DebugEyeClient as
 * main-thread work.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.DebugEyeClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class DebugEyePayloads {
    public record Snapshot(long tick, List<Component> hud, List<Component> luck,
                           List<Component> player, List<Component> target,
                           List<Component> events, List<Component> raw)
            implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "debug_eye_snapshot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> STREAM_CODEC =
                StreamCodec.of((buf, data) -> {
                    buf.writeLong(data.tick);
                    // Pages carry no labels, so this order must match the six read(buf) calls in
                    // the decoder. List.of also throws if any page is null.
                    for (List<Component> page : List.of(data.hud, data.luck, data.player,
                            data.target, data.events, data.raw)) {
                        buf.writeVarInt(page.size());
                        for (Component line : page)
                            ComponentSerialization.STREAM_CODEC.encode(buf, line);
                    }
                }, buf -> new Snapshot(buf.readLong(), read(buf), read(buf), read(buf),
                        read(buf), read(buf), read(buf)));
        /**
         * Decodes one page. It rejects a count below 0 or above 256 before allocating anything,
         * decodes that many components, and returns an unmodifiable list.
         */
        private static List<Component> read(RegistryFriendlyByteBuf buf) {
            int size = buf.readVarInt();
            if (size < 0 || size > 256)
                throw new IllegalArgumentException("Debug page too large");
            List<Component> result = new ArrayList<>(size);
            for (int i = 0; i < size; i++)
                result.add(ComponentSerialization.STREAM_CODEC.decode(buf));
            return List.copyOf(result);
        }
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            event.registrar("1").playToClient(Snapshot.TYPE, Snapshot.STREAM_CODEC,
                    (Snapshot payload, IPayloadContext ctx) -> {
                        // The snapshot is forwarded only on a client distribution, so the client
                        // display code is never called from a dedicated server.
                        if (FMLEnvironment.dist == Dist.CLIENT) {
                            ctx.enqueueWork(() -> DebugEyeClient.accept(payload));
                        }
                    });
        }
    }
}
