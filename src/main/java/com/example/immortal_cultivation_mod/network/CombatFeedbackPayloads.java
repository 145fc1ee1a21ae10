/*
 * Carries a single combat feedback event from server to client: dimension, kind, subject entity
 * id, position, direction, intensity, injury bit flags and a seed. The record constructor clamps
 * intensity and masks the flags, both when the server builds an Effect and when the decoder
 * rebuilds one. On the physical client the registered handler passes each decoded Effect to three
 * client effect classes, in a fixed order, on the main thread.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.CombatCameraVfx;
import com.example.immortal_cultivation_mod.client.CombatImpactVfx;
import com.example.immortal_cultivation_mod.client.InjuryVfx;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class CombatFeedbackPayloads {
    /**
     * Bit flags for Effect.injuryFlags. Bits 0 to 6 exactly fill the 0x7F mask and the single byte
     * used on the wire.
     */
    public static final int PHYSICAL = 1;

    public static final int FIRE = 1 << 1;

    public static final int FROST = 1 << 2;

    public static final int LIGHTNING = 1 << 3;

    public static final int AURA = 1 << 4;

    public static final int SPATIAL = 1 << 5;

    public static final int LOW_QI = 1 << 6;

    private CombatFeedbackPayloads() {
    }

    /**
     * writeEnum sends the constant's ordinal, so reordering or inserting constants changes what
     * existing values mean on the wire.
     */
    public enum Kind {
        HIT,
        BLOCK,
        DASH_START,
        DASH_STOP,
        LANDING,
        SHIELD_BREAK
    }

    public record Effect(ResourceLocation dimension, Kind kind, int subjectId,
                         Vec3 position, Vec3 direction, float intensity,
                         int injuryFlags, int seed) implements CustomPacketPayload {
        public static final Type<Effect> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath(
                        "immortal_cultivation_mod", "combat_feedback"));
        /**
         * Position goes out as doubles but direction as floats, so direction loses precision. The
         * reader must consume fields in exactly this order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Effect> STREAM_CODEC =
                StreamCodec.of((buf, value) -> {
                    buf.writeResourceLocation(value.dimension);
                    buf.writeEnum(value.kind);
                    buf.writeVarInt(value.subjectId);
                    writeVec(buf, value.position);
                    buf.writeFloat((float) value.direction.x);
                    buf.writeFloat((float) value.direction.y);
                    buf.writeFloat((float) value.direction.z);
                    buf.writeFloat(value.intensity);
                    // writeByte keeps only the low eight bits. Because of the 0x7F mask the top
                    // bit is always clear, so readUnsignedByte yields 0..127.
                    buf.writeByte(value.injuryFlags);
                    buf.writeInt(value.seed);
                }, buf -> new Effect(
                        buf.readResourceLocation(),
                        buf.readEnum(Kind.class),
                        buf.readVarInt(),
                        new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                        new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()),
                        buf.readFloat(), buf.readUnsignedByte(), buf.readInt()));

        public Effect {
            // NaN or infinite intensity becomes 0, and finite values are clamped to [0, 1], e.g.
            // 1.7 becomes 1.0 and -0.2 becomes 0.0.
            intensity = Float.isFinite(intensity)
                    ? Mth.clamp(intensity, 0.0F, 1.0F) : 0.0F;
            // Clears any bit above LOW_QI, e.g. 0x85 becomes 0x05, which is PHYSICAL | FROST.
            injuryFlags &= 0x7F;
        }

        private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 vec) {
            buf.writeDouble(vec.x);
            buf.writeDouble(vec.y);
            buf.writeDouble(vec.z);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @EventBusSubscriber(
            modid = "immortal_cultivation_mod",
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Handler {
        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            event.registrar("1").playToClient(
                    Effect.TYPE,
                    Effect.STREAM_CODEC,
                    (effect, context) -> {
                        // The isClient check ensures the client effect classes are only reached on
                        // the physical client.
                        if (FMLEnvironment.dist.isClient()) {
                            // The queued work runs on the main thread and calls the three
                            // consumers in this order with the same Effect.
                            context.enqueueWork(() -> {
                                CombatImpactVfx.accept(effect);
                                InjuryVfx.accept(effect);
                                CombatCameraVfx.accept(effect);
                            });
                        }
                    });
        }
    }
}
