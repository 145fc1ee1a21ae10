/*
 * Registers two flight payloads on the mod event bus. Trail goes from server to client with a
 * dimension, entity id, UUID, colour and strength, and is handed to
 * CultivationFlightTrailRenderer. AdjustJindanFlightSpeed goes from client to server with a signed
 * step count forwarded to JindanCreativeFlight.adjustSpeed. Both handlers do their work through
 * enqueueWork: the trail handler only on a client distribution, and the speed handler only when
 * the sender is a ServerPlayer.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.CultivationFlightTrailRenderer;
import com.example.immortal_cultivation_mod.spell.JindanCreativeFlight;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
public final class CultivationFlightPayloads {
    private CultivationFlightPayloads() {
    }

    /**
     * The dimension id travels with each trail so the receiver knows which level the entity id and
     * UUID belong to.
     */
    public record Trail(
            ResourceLocation dimension,
            int entityId,
            UUID uuid,
            int color,
            float strength
    ) implements CustomPacketPayload {
        public static final Type<Trail> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "cultivation_flight_trail"));
        /**
         * Fields are written and read in declaration order; color is a fixed four-byte int, so
         * every 32-bit value, negative or not, costs the same, while entityId uses a VarInt.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Trail> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeResourceLocation(value.dimension);
                    buf.writeVarInt(value.entityId);
                    buf.writeUUID(value.uuid);
                    buf.writeInt(value.color);
                    buf.writeFloat(value.strength);
                },
                buf -> new Trail(buf.readResourceLocation(), buf.readVarInt(), buf.readUUID(), buf.readInt(), buf.readFloat())
        );

        @Override
        public Type<Trail> type() {
            return TYPE;
        }
    }

    /** Mouse wheel steps for the Golden Core flight speed, applied by JindanCreativeFlight.adjustSpeed. */
    public record AdjustJindanFlightSpeed(int steps) implements CustomPacketPayload {
        public static final Type<AdjustJindanFlightSpeed> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "adjust_jindan_flight_speed"));
        /**
         * The step count is written as a VarInt, keeping its sign, so both directions of wheel
         * movement survive the round trip.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AdjustJindanFlightSpeed> CODEC = StreamCodec.of(
                (buf, value) -> buf.writeVarInt(value.steps), buf -> new AdjustJindanFlightSpeed(buf.readVarInt()));

        @Override
        public Type<AdjustJindanFlightSpeed> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // These payloads use version "1", separate from the combat payloads' "2"; the registrar
        // calls are chained, so both types share that version.
        event.registrar("1")
                .playToClient(Trail.TYPE, Trail.CODEC, (Trail payload, IPayloadContext context) -> {
                    // Checking the distribution keeps a dedicated server from loading the client
                    // renderer class; the renderer call is queued so it runs on the client's main
                    // thread.
                    if (FMLEnvironment.dist == Dist.CLIENT) {
                        context.enqueueWork(() -> CultivationFlightTrailRenderer.accept(payload));
                    }
                })
                .playToServer(AdjustJindanFlightSpeed.TYPE, AdjustJindanFlightSpeed.CODEC, (payload, context) ->
                        context.enqueueWork(() -> {
                            // A sender that is not a ServerPlayer makes the queued task do
                            // nothing.
                            if (context.player() instanceof ServerPlayer player) {
                                JindanCreativeFlight.adjustSpeed(player, payload.steps());
                            }
                        }));
    }
}
