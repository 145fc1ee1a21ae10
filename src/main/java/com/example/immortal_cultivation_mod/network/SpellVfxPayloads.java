/*
 * Registers two clientbound payloads that drive spell visual effects, under protocol version "1"
 * on the mod event bus. Visual describes one effect of a given Kind at an entity or position, with
 * a strength and a duration. BeamMarkers lists entity ids that share one duration. Both handlers
 * pass the decoded payload to NativeSpellVfx.accept through enqueueWork, so the effect code runs
 * on the client main thread and not on the network thread, and only on the client distribution.
 * Each codec reads fields back in exactly the order it writes them.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.NativeSpellVfx;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
public final class SpellVfxPayloads {
    /**
     * Holds only static members and is never instantiated.
     */
    private SpellVfxPayloads() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(Visual.TYPE, Visual.CODEC,
                (payload, context) -> {
                    if (FMLEnvironment.dist == Dist.CLIENT) {
                        context.enqueueWork(() -> NativeSpellVfx.accept(payload));
                    }
                });
        registrar.playToClient(BeamMarkers.TYPE, BeamMarkers.CODEC,
                (payload, context) -> {
                    if (FMLEnvironment.dist == Dist.CLIENT) {
                        context.enqueueWork(() -> NativeSpellVfx.accept(payload));
                    }
                });
    }

    /**
     * Sent by ordinal through writeEnum, so reordering or inserting constants changes what
     * existing values mean, and client and server must share the same list.
     */
    public enum Kind {
        WATER_SHIELD,
        PUDDLE,
        PRESSURE,
        LINGBENG
    }

    public record Visual(
            ResourceLocation dimension,
            Kind kind,
            int entityId,
            Vec3 position,
            int strength,
            int duration
    ) implements CustomPacketPayload {
        public static final Type<Visual> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "spell_visual"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Visual> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeResourceLocation(value.dimension);
                    buffer.writeEnum(value.kind);
                    // Entity id, strength and duration are sent as var ints, which take the fewest
                    // bytes for small non-negative values.
                    buffer.writeVarInt(value.entityId);
                    buffer.writeVec3(value.position);
                    buffer.writeVarInt(value.strength);
                    buffer.writeVarInt(value.duration);
                },
                buffer -> new Visual(buffer.readResourceLocation(), buffer.readEnum(Kind.class),
                        buffer.readVarInt(), buffer.readVec3(), buffer.readVarInt(), buffer.readVarInt()));

        @Override
        public Type<Visual> type() {
            return TYPE;
        }
    }

    public record BeamMarkers(
            ResourceLocation dimension,
            int[] entityIds,
            int duration
    ) implements CustomPacketPayload {
        /**
         * The largest array length accepted when decoding. The writer does not check it, so
         * senders must keep entityIds at or below 4096 entries, or readVarIntArray rejects the
         * packet on the client.
         */
        public static final int MAX_TARGETS = 4096;
        public static final Type<BeamMarkers> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "beam_markers"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BeamMarkers> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeResourceLocation(value.dimension);
                    // The length prefix written here is the value readVarIntArray compares against
                    // MAX_TARGETS.
                    buffer.writeVarIntArray(value.entityIds);
                    buffer.writeVarInt(value.duration);
                },
                buffer -> new BeamMarkers(buffer.readResourceLocation(),
                        buffer.readVarIntArray(MAX_TARGETS), buffer.readVarInt()));

        @Override
        public Type<BeamMarkers> type() {
            return TYPE;
        }
    }
}
