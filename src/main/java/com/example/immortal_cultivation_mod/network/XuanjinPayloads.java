/*
 * Defines the four custom packets of the xuanjin feature and registers them on the mod event bus
 * under protocol version "1". View and Effect travel from server to client. View goes to
 * ClientPayloadHandlers and Effect to XuanjinEffects. Action and Cast travel from client to server
 * and reach XuanjinInterface on the main thread, but only when the sender is a ServerPlayer. In
 * every codec the encoder and decoder must handle the fields in the same order, or the stream is
 * read out of step.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.client.XuanjinEffects;
import com.example.immortal_cultivation_mod.companion.XuanjinInterface;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** 玄金界面、施法与特效的网络载荷。 */
@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
public final class XuanjinPayloads {
    private XuanjinPayloads() {
    }

    /**
     * Server-to-client snapshot of a session: the NBT state, a feedback text, and the open and
     * close flags.
     */
    public record View(UUID session, CompoundTag state, Component feedback, boolean open, boolean close)
            implements CustomPacketPayload {
        public static final Type<View> TYPE = XuanjinPayloads.type("xuanjin_view");
        /**
         * The fields are written as uuid, nbt, component, open, close. The decoder's constructor
         * arguments are evaluated left to right, so its inline reads follow the same order. A null
         * NBT read becomes an empty tag, so state is never null on the client.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of((b, p) -> {
            b.writeUUID(p.session);
            b.writeNbt(p.state);
            ComponentSerialization.STREAM_CODEC.encode(b, p.feedback);
            b.writeBoolean(p.open);
            b.writeBoolean(p.close);
        }, b -> new View(b.readUUID(), Objects.requireNonNullElseGet(b.readNbt(), CompoundTag::new),
                ComponentSerialization.STREAM_CODEC.decode(b), b.readBoolean(), b.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client request naming an action within a session. The 24-character limit applies both ways:
     * writeUtf refuses a longer string when encoding, and readUtf rejects one when decoding.
     */
    public record Action(UUID session, String action) implements CustomPacketPayload {
        public static final Type<Action> TYPE = XuanjinPayloads.type("xuanjin_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((b, p) -> {
            b.writeUUID(p.session);
            b.writeUtf(p.action, 24);
        }, b -> new Action(b.readUUID(), b.readUtf(24)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no data; its arrival alone asks the server to cast the selected entry.
     */
    public record Cast() implements CustomPacketPayload {
        public static final Type<Cast> TYPE = XuanjinPayloads.type("xuanjin_cast");
        /**
         * The unit codec writes no bytes and always decodes to this same instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Cast> CODEC = StreamCodec.unit(new Cast());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }


    /**
     * writeEnum sends the ordinal, so client and server must declare these constants in the same
     * order.
     */
    public enum EffectKind { CLAW, BITE, ROAR, TAILS, DEVOUR, VORTEX, RETURN, REFINE, DASH, SIGHT, MANIFEST }
    public record Effect(ResourceLocation dimension, EffectKind kind, int actorId, Vec3 origin, Vec3 target, int duration) implements CustomPacketPayload {
        public static final Type<Effect> TYPE = XuanjinPayloads.type("xuanjin_effect");
        /**
         * Fields are sent as dimension, kind, actorId, origin, target, duration, and read back in
         * that order. actorId and duration are varints, so small non-negative values take the
         * fewest bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Effect> CODEC = StreamCodec.of((b,p)->{b.writeResourceLocation(p.dimension);b.writeEnum(p.kind);b.writeVarInt(p.actorId);b.writeVec3(p.origin);b.writeVec3(p.target);b.writeVarInt(p.duration);},b->new Effect(b.readResourceLocation(),b.readEnum(EffectKind.class),b.readVarInt(),b.readVec3(),b.readVec3(),b.readVarInt())); @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}}

    /**
     * Builds a payload type whose id is the mod namespace plus the given path. Each path must be
     * unique among the registered payloads.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String id) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", id));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below shares version "1"; changing the wire format of any of them calls
        // for a new version string.
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(View.TYPE, View.CODEC, ClientPayloadHandlers::handleXuanjinView);
        // enqueueWork runs the call on the main game thread. The instanceof check drops the packet
        // when the context player is not a ServerPlayer.
        r.playToServer(Action.TYPE, Action.CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer sp) XuanjinInterface.action(sp, p.session, p.action);
        }));
        r.playToServer(Cast.TYPE, Cast.CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer sp) XuanjinInterface.castSelected(sp);
        }));

        // The decoded effect is passed whole to XuanjinEffects on the client main thread.
        r.playToClient(Effect.TYPE, Effect.CODEC, (p, c) -> c.enqueueWork(() -> XuanjinEffects.accept(p)));
    }
}
