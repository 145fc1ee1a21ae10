/*
 * Carries a single client-to-server request to use a scaled ding at an anchor block, together with
 * the exact point that was hit. The nested Handler registers this payload under version "1" on the
 * mod event bus. On receipt it queues work onto the main thread, rebuilds the hit point as a Vec3
 * and passes the player, the anchor and the point to ScaledDingInteractionSupport.interact. The
 * record's codec writes the block position and then three doubles, and reads them back in the same
 * order.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.block.ScaledDingInteractionSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ScaledDingInteractionPayloads {
    private ScaledDingInteractionPayloads() {
    }

    @EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
    public static final class Handler {
        private Handler() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // This payload is registered under version string "1" through its own registrar call,
            // separately from the restriction payloads.
            PayloadRegistrar registrar = event.registrar("1");
            registrar.playToServer(ServerboundUseScaledDingPayload.TYPE, ServerboundUseScaledDingPayload.STREAM_CODEC, Handler::handleUse);
        }

        /**
         * The interaction runs on the main game thread and only for a server player. The three
         * coordinates are joined back into one Vec3 for the support call.
         */
        private static void handleUse(ServerboundUseScaledDingPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    ScaledDingInteractionSupport.interact(
                            player,
                            payload.anchor(),
                            new Vec3(payload.hitX(), payload.hitY(), payload.hitZ())
                    );
                }
            });
        }
    }

    /**
     * The anchor is a block position, and the hit point is sent as three full-precision doubles of
     * 8 bytes each, so no precision is lost in transit.
     */
    public record ServerboundUseScaledDingPayload(BlockPos anchor, double hitX, double hitY, double hitZ)
            implements CustomPacketPayload {
        public static final Type<ServerboundUseScaledDingPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "use_scaled_ding"));
        /**
         * The writer and reader must keep the same field order: the anchor first, then x, y and z.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundUseScaledDingPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.writeBlockPos(payload.anchor());
                    buffer.writeDouble(payload.hitX());
                    buffer.writeDouble(payload.hitY());
                    buffer.writeDouble(payload.hitZ());
                },
                buffer -> new ServerboundUseScaledDingPayload(
                        buffer.readBlockPos(),
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readDouble()
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
