/*
 * Carries spiritual sense state between client and server in both directions. The client sends
 * whether the sense is active and focused, and the server handler applies that through
 * SpiritualSenseSystem.setActive on the server thread. The server sends a state snapshot back:
 * radius, focus, detection power, ambient qi and up to MAX_SIGNATURES detected signatures, which
 * the client handler passes to SpiritualSenseClient.accept. Strings and counts are clipped when
 * the records are built, so they always fit the limits that writeState and readState use. Those
 * two methods must keep their field order in step.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.SpiritualSenseClient;
import com.example.immortal_cultivation_mod.spiritual.SpiritualSenseSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class SpiritualSensePayloads {
    /**
     * The cap on signatures per snapshot. It is enforced when the payload is built and again when
     * the count is read from the buffer.
     */
    public static final int MAX_SIGNATURES = 160;

    private SpiritualSensePayloads() {
    }

    public record ServerboundSetSpiritualSensePayload(boolean active, boolean focused)
            implements CustomPacketPayload {
        public static final Type<ServerboundSetSpiritualSensePayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "set_spiritual_sense"));
        /**
         * Encodes active and then focused, one boolean byte each.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSetSpiritualSensePayload>
                STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ServerboundSetSpiritualSensePayload::active,
                ByteBufCodecs.BOOL, ServerboundSetSpiritualSensePayload::focused,
                ServerboundSetSpiritualSensePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Not a payload on its own. Entries are encoded only inside ClientboundSpiritualSensePayload,
     * by writeState and readState.
     */
    public record Signature(
            int id,
            int groupId,
            int kind,
            int tier,
            double x,
            double y,
            double z,
            float distance,
            float intensity,
            int flags,
            String name,
            String realm,
            int qiPercent,
            int healthPercent,
            String element,
            String method,
            String artifact
    ) {
        /**
         * Null or blank text becomes an empty string. Longer text is cut to the same character
         * limit that writeState passes to writeUtf, so encoding never rejects it: a 120-character
         * method keeps its first 96 characters.
         */
        public Signature {
            name = safe(name, 96);
            realm = safe(realm, 48);
            element = safe(element, 48);
            method = safe(method, 96);
            artifact = safe(artifact, 96);
        }
    }

    public record ClientboundSpiritualSensePayload(
            boolean active,
            boolean unavailable,
            float radius,
            float maxRadius,
            float focus,
            boolean directionalFocus,
            float detectionPower,
            int ambientQi,
            boolean selfUsingQi,
            List<Signature> signatures
    ) implements CustomPacketPayload {
        public static final Type<ClientboundSpiritualSensePayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "spiritual_sense_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSpiritualSensePayload>
                STREAM_CODEC = StreamCodec.of(
                SpiritualSensePayloads::writeState,
                SpiritualSensePayloads::readState);

        /**
         * A null list becomes empty. Otherwise the first 160 entries are copied into an immutable
         * list, so 200 detected signatures arrive as 160. List.copyOf rejects null entries, so the
         * list passed in must not contain null.
         */
        public ClientboundSpiritualSensePayload {
            signatures = signatures == null
                    ? List.of()
                    : List.copyOf(signatures.subList(0, Math.min(MAX_SIGNATURES, signatures.size())));
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static void writeState(
            RegistryFriendlyByteBuf buffer,
            ClientboundSpiritualSensePayload payload) {
        buffer.writeBoolean(payload.active());
        buffer.writeBoolean(payload.unavailable());
        buffer.writeFloat(payload.radius());
        buffer.writeFloat(payload.maxRadius());
        buffer.writeFloat(payload.focus());
        buffer.writeBoolean(payload.directionalFocus());
        buffer.writeFloat(payload.detectionPower());
        // Negative ambient qi is sent as zero, and readState applies the same clamp.
        buffer.writeVarInt(Math.max(0, payload.ambientQi()));
        buffer.writeBoolean(payload.selfUsingQi());
        // The count is at most 160, because the constructor has already trimmed the list.
        buffer.writeVarInt(payload.signatures().size());
        for (Signature signature : payload.signatures()) {
            buffer.writeVarInt(signature.id());
            // The group id is a fixed four-byte int read back with readInt, unlike the var int id
            // above.
            buffer.writeInt(signature.groupId());
            // Only the low eight bits are written, and readState reads them as unsigned, so kind
            // and tier must lie between 0 and 255. For example, 300 comes back as 44 and -1 as
            // 255.
            buffer.writeByte(signature.kind());
            buffer.writeByte(signature.tier());
            // Positions are sent as full doubles, so the client gets the exact coordinates.
            buffer.writeDouble(signature.x());
            buffer.writeDouble(signature.y());
            buffer.writeDouble(signature.z());
            buffer.writeFloat(signature.distance());
            buffer.writeFloat(signature.intensity());
            buffer.writeVarInt(signature.flags());
            buffer.writeUtf(signature.name(), 96);
            buffer.writeUtf(signature.realm(), 48);
            // percentages are offset by one so that -1 is sent as a non-negative var int
            buffer.writeVarInt(signature.qiPercent() + 1);
            buffer.writeVarInt(signature.healthPercent() + 1);
            // These string limits match those in Signature's constructor and in readState.
            // Changing one without the others breaks encoding or decoding.
            buffer.writeUtf(signature.element(), 48);
            buffer.writeUtf(signature.method(), 96);
            buffer.writeUtf(signature.artifact(), 96);
        }
    }

    /**
     * Reads fields in the exact order writeState wrote them and rebuilds the payload through its
     * constructor.
     */
    private static ClientboundSpiritualSensePayload readState(RegistryFriendlyByteBuf buffer) {
        boolean active = buffer.readBoolean();
        boolean unavailable = buffer.readBoolean();
        float radius = buffer.readFloat();
        float maxRadius = buffer.readFloat();
        float focus = buffer.readFloat();
        boolean directionalFocus = buffer.readBoolean();
        float detectionPower = buffer.readFloat();
        int ambientQi = Math.max(0, buffer.readVarInt());
        boolean selfUsingQi = buffer.readBoolean();
        // A negative or oversized count from the buffer is clamped to the range 0 to 160 before
        // the list is allocated and entries are read.
        int count = Math.min(MAX_SIGNATURES, Math.max(0, buffer.readVarInt()));
        List<Signature> signatures = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            signatures.add(new Signature(
                    buffer.readVarInt(),
                    buffer.readInt(),
                    buffer.readUnsignedByte(),
                    buffer.readUnsignedByte(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readVarInt(),
                    buffer.readUtf(96),
                    buffer.readUtf(48),
                    buffer.readVarInt() - 1,
                    buffer.readVarInt() - 1,
                    buffer.readUtf(48),
                    buffer.readUtf(96),
                    buffer.readUtf(96)));
        }
        // Going through the constructor stores the list as an immutable copy.
        return new ClientboundSpiritualSensePayload(active, unavailable, radius, maxRadius,
                focus, directionalFocus, detectionPower, ambientQi, selfUsingQi, signatures);
    }

    /**
     * Returns "" for null or whitespace-only input, and otherwise at most maxLength characters:
     * safe("abcdef", 4) gives "abcd".
     */
    private static String safe(String value, int maxLength) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * The outer class has no subscriber annotation. This nested class is the one on the mod bus,
     * and it registers both directions under protocol version "1".
     */
    @EventBusSubscriber(modid = "immortal_cultivation_mod",
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Handler {
        private Handler() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            PayloadRegistrar registrar = event.registrar("1");
            registrar.playToServer(ServerboundSetSpiritualSensePayload.TYPE,
                    ServerboundSetSpiritualSensePayload.STREAM_CODEC, Handler::handleSetActive);
            registrar.playToClient(ClientboundSpiritualSensePayload.TYPE,
                    ClientboundSpiritualSensePayload.STREAM_CODEC, Handler::handleState);
        }

        private static void handleSetActive(
                ServerboundSetSpiritualSensePayload payload,
                IPayloadContext context) {
            // The setActive call is queued onto the server main thread. The instanceof check skips
            // it when the context player is not a ServerPlayer.
            context.enqueueWork(() -> {
                Player player = context.player();
                if (player instanceof ServerPlayer serverPlayer) {
                    SpiritualSenseSystem.setActive(serverPlayer, payload.active(), payload.focused());
                }
            });
        }

        private static void handleState(
                ClientboundSpiritualSensePayload payload,
                IPayloadContext context) {
            // Only on the client distribution is the snapshot queued for SpiritualSenseClient on
            // the main thread.
            if (FMLEnvironment.dist.isClient()) {
                context.enqueueWork(() -> SpiritualSenseClient.accept(payload));
            }
        }
    }
}
