/*
 * Builds weapon skill visuals on the server and sends them only to players near the effect, and
 * defines the two client-bound payloads that carry them. The chain of send overloads fills in the
 * level, color, blade sections and projectile id until the last one builds a SkillEffect and sends
 * it to each player within 96 blocks of either endpoint. A separate send builds the simpler Effect
 * for a ritual centre. On the mod bus, register declares both payloads, and each handler hands the
 * payload to HigherWeaponEffects on the client thread.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.HigherWeaponEffects;
import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.item.HigherWeaponSpec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
public final class HigherWeaponPayloads {
    public static final int THUNDER_RITUAL_ANIMATION = -10;
    public static final int STAR_RITUAL_ANIMATION = -11;

    /**
     * Uses the owner's own level and a fixed pale color; the longer overloads then add all blade
     * sections and no projectile id.
     */
    public static void send(ServerPlayer owner, Visual visual, Vec3 from, Vec3 to, double width) {
        send(owner.serverLevel(), visual, from, to, width, 0xC0E9F2);
    }

    /**
     * Both switch arms give 32.0, so every visual ends up between 0.05 and 32; for example 0
     * becomes 0.05 and 40 becomes 32.
     */
    public static double clampWidth(Visual visual, double width) {
        double maximum = switch (visual) {
            case QI_RISING, QI_FALLING, QI_LEVEL, QI_CONE -> 32.0;
            default -> 32.0;
        };
        return Math.clamp(width, 0.05, maximum);
    }

    /**
     * Passes ALL_SECTIONS as the blade mask, so a caller who names only a color gets every section
     * drawn.
     */
    public static void send(ServerLevel level, Visual visual, Vec3 from, Vec3 to, double width, int color) {
        send(level, visual, from, to, width, color, ExternalQiVfxShape.ALL_SECTIONS);
    }

    public static void send(
            ServerLevel level,
            Visual visual,
            Vec3 from,
            Vec3 to,
            double width,
            int color,
            ExternalQiVfxShape.BladeMask bladeMask
    ) {
        send(level, visual, from, to, width, color, bladeMask, -1);
    }

    /**
     * A projectileId of -1 marks an effect that never replaces an earlier one, because replaces
     * requires a non-negative id.
     */
    public static void send(
            ServerLevel level,
            Visual visual,
            Vec3 from,
            Vec3 to,
            double width,
            int color,
            ExternalQiVfxShape.BladeMask bladeMask,
            int projectileId
    ) {
        // The width is clamped before being narrowed to float. The level's game time is stored as
        // the start tick. The color is masked to 24 bits, so 0xFFC0E9F2 is sent as 0xC0E9F2.
        var payload = new SkillEffect(
                level.dimension().location(),
                visual,
                from,
                to,
                (float) clampWidth(visual, width),
                level.getGameTime(),
                color & 0xFFFFFF,
                bladeMask,
                projectileId
        );
        for (var player : level.players()) {
            // Comparing squared distances with 9216 (96 squared) avoids a square root. A player
            // near either end is included, but a player near only the middle of a very long stroke
            // is not.
            if (player.distanceToSqr(from) < 96.0 * 96.0 || player.distanceToSqr(to) < 96.0 * 96.0) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * The charged flag and the spec's other details are not used; only the animation type chosen
     * from the spec is played.
     */
    public static void animate(ServerPlayer player, HigherWeaponSpec spec, boolean charged) {
        WeaponUseAnimations.play(player, WeaponUseAnimations.type(spec));
    }

    /**
     * Only the centre is tested against the 96-block range, and stars is stored as the payload's
     * starfall flag.
     */
    public static void send(ServerPlayer owner, Vec3 center, boolean stars) {
        var payload = new Effect(owner.level().dimension().location(), center, owner.level().getGameTime(), stars);
        for (var player : owner.serverLevel().players()) {
            if (player.distanceToSqr(center) < 96.0 * 96.0) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string "6" for these payloads to be accepted.
        var registrar = event.registrar("6");
        // Network handlers run off the main thread, so enqueueWork defers the client-side effect
        // to the client's main thread.
        registrar.playToClient(Effect.TYPE, Effect.CODEC, (payload, context) ->
                context.enqueueWork(() -> HigherWeaponEffects.accept(payload)));
        registrar.playToClient(SkillEffect.TYPE, SkillEffect.CODEC, (payload, context) ->
                context.enqueueWork(() -> HigherWeaponEffects.accept(payload)));
    }

    /**
     * writeEnum sends the ordinal, so reordering or inserting constants changes how older peers
     * decode every visual.
     */
    public enum Visual {
        THRUST,
        CLEAVE,
        SWEEP,
        SILK,
        HOOK,
        WIND,
        GUST,
        THUNDER_SEAL,
        FLAME,
        FLAME_CHARGED,
        STAR,
        QI_RISING,
        QI_FALLING,
        QI_LEVEL,
        QI_CONE,
        QI_IMPACT
    }

    public record Effect(ResourceLocation dimension, Vec3 center, long start, boolean starfall) implements CustomPacketPayload {
        public static final Type<Effect> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod", "higher_weapon_effect"));
        /**
         * The reader must consume fields in exactly the order the writer emits them: dimension,
         * centre, start tick, starfall.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Effect> CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.writeResourceLocation(payload.dimension());
            buffer.writeVec3(payload.center());
            buffer.writeLong(payload.start());
            buffer.writeBoolean(payload.starfall());
        }, buffer -> new Effect(
                buffer.readResourceLocation(),
                buffer.readVec3(),
                buffer.readLong(),
                buffer.readBoolean()
        ));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SkillEffect(
            ResourceLocation dimension,
            Visual visual,
            Vec3 from,
            Vec3 to,
            float width,
            long start,
            int color,
            ExternalQiVfxShape.BladeMask bladeMask,
            int projectileId
    ) implements CustomPacketPayload {
        public static final Type<SkillEffect> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod", "higher_weapon_skill_effect"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SkillEffect> CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.writeResourceLocation(payload.dimension());
            buffer.writeEnum(payload.visual());
            buffer.writeVec3(payload.from());
            buffer.writeVec3(payload.to());
            buffer.writeFloat(payload.width());
            buffer.writeLong(payload.start());
            buffer.writeInt(payload.color());
            // The mask travels as two longs, low then high, and the reader rebuilds it in that
            // same order.
            buffer.writeLong(payload.bladeMask().low());
            buffer.writeLong(payload.bladeMask().high());
            // The id is a VarInt, so small ids are short on the wire, while -1 still round-trips.
            buffer.writeVarInt(payload.projectileId());
        }, buffer -> new SkillEffect(
                buffer.readResourceLocation(),
                buffer.readEnum(Visual.class),
                buffer.readVec3(),
                buffer.readVec3(),
                buffer.readFloat(),
                buffer.readLong(),
                buffer.readInt(),
                new ExternalQiVfxShape.BladeMask(buffer.readLong(), buffer.readLong()),
                buffer.readVarInt()
        ));

        /**
         * Defaults to every blade section and then, through the next constructor, to projectile id
         * -1.
         */
        public SkillEffect(
                ResourceLocation dimension,
                Visual visual,
                Vec3 from,
                Vec3 to,
                float width,
                long start,
                int color
        ) {
            this(dimension, visual, from, to, width, start, color, ExternalQiVfxShape.ALL_SECTIONS);
        }

        /**
         * Only an effect with the same non-negative projectile id in the same dimension counts as
         * a replacement. Two effects that both carry -1 never match.
         */
        public boolean replaces(SkillEffect previous) {
            return projectileId >= 0 && projectileId == previous.projectileId
                    && dimension.equals(previous.dimension);
        }

        public SkillEffect(
                ResourceLocation dimension,
                Visual visual,
                Vec3 from,
                Vec3 to,
                float width,
                long start,
                int color,
                ExternalQiVfxShape.BladeMask bladeMask
        ) {
            this(dimension, visual, from, to, width, start, color, bladeMask, -1);
        }

        /**
         * Only the three directional QI visuals report an empty blade, and only when their mask is
         * empty. QI_CONE, QI_IMPACT and the weapon visuals always give false.
         */
        public boolean emptyBlade() {
            return switch (visual) {
                case QI_RISING, QI_FALLING, QI_LEVEL -> bladeMask.empty();
                default -> false;
            };
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
