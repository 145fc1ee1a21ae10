// Stand-in for NeoForge's PayloadRegistrar: records each payload type with its codec and handlers, for in-process delivery.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    // One registered payload type: its codec, and the handler run on the client and on the server (null when none).
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, String version, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> clientHandler, IPayloadHandler<T> serverHandler) {
        public String direction() { return clientHandler != null && serverHandler != null ? "bidirectional" : clientHandler != null ? "toClient" : "toServer"; }
    }

    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> REGISTERED = Collections.synchronizedMap(new LinkedHashMap<>());

    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, version, codec, handler, null));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, version, codec, null, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, version, codec, handler, handler));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        // Registering the same type again replaces the earlier registration here; NeoForge throws
        // instead.
        REGISTERED.put(registration.type(), registration);
        return this;
    }

    // Every payload type registered so far, in registration order.
    public static Map<CustomPacketPayload.Type<?>, Registration<?>> registered() { return Collections.unmodifiableMap(REGISTERED); }

    // The registration of a payload type, or null.
    public static Registration<?> get(CustomPacketPayload.Type<?> type) { return REGISTERED.get(type); }
}
