/*
 * Defines the combat network messages and registers their handlers on the mod event bus.
 * Client-bound records carry posture state and sword combo animation triggers; their handlers
 * forward to ClientPayloadHandlers only when running on a client distribution. Server-bound
 * records carry attack actions, blocking, combat toggles, outward qi settings, a block-breaking
 * mask, qi size steps and a qi slash trigger. Each server handler queues its work with enqueueWork
 * and acts only when the sender is a ServerPlayer. The int constants are the action codes read
 * from the attack payload, and the switch in register dispatches on them.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.combat.ExternalQiSize;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;

import java.util.UUID;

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

/**
 * Network payloads for the combat framework.
 */
public final class CombatPayloads {
    /**
     * Action codes carried in ServerboundCombatAttackPayload.action; the handler's switch acts
     * only on the values 0 to 3 and ignores anything else.
     */
    public static final int ATTACK_BEGIN = 0;
    public static final int ATTACK_NORMAL = 1;
    public static final int ATTACK_HEAVY = 2;
    public static final int ATTACK_CANCEL = 3;
    /**
     * Negative codes do not overlap the 0 to 3 attack actions; if one arrives as an attack action,
     * the switch's empty default branch drops it without effect.
     */
    public static final int SPEAR_HEAVY_THRUST_ANIMATION = -1;
    public static final int BLOCK_ANIMATION_START = -2;
    public static final int BLOCK_ANIMATION_STOP = -3;
    public static final int FUCHEN_HEAVY_SPIN_ANIMATION = -4;
    public static final int FUCHEN_BIND_ANIMATION_START = -5;
    public static final int FUCHEN_BIND_ANIMATION_STOP = -6;
    public static final int XIUJIAN_FIRE_RIGHT_ANIMATION = -7;
    public static final int XIUJIAN_FIRE_LEFT_ANIMATION = -8;
    public static final int WHIP_HEAVY_ANIMATION = -9;

    /**
     * Holds only constants and nested types, so the private constructor keeps it from being
     * instantiated.
     */
    private CombatPayloads() {}

    /**
     * Server -> client combat state synchronization.
     */
    public record ClientboundCombatStatePayload(boolean active, float posture, float maxPosture, int remainingTicks, boolean broken)
            implements CustomPacketPayload {
        public static final Type<ClientboundCombatStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "combat_state"));
        /**
         * The writer and reader must list fields in the same order (boolean, float, float, VarInt,
         * boolean) because the stream has no field tags; swapping one side alone would misread
         * every later field. The VarInt keeps small non-negative tick counts to one or two bytes,
         * while a negative count would take five.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCombatStatePayload> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> {
                    buf.writeBoolean(data.active());
                    buf.writeFloat(data.posture());
                    buf.writeFloat(data.maxPosture());
                    buf.writeVarInt(data.remainingTicks());
                    buf.writeBoolean(data.broken());
                },
                buf -> new ClientboundCombatStatePayload(buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readBoolean())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server -> client sword combo animation trigger.
     */
    public record ClientboundSwordComboAnimationPayload(UUID playerId, int slashIndex) implements CustomPacketPayload {
        public static final Type<ClientboundSwordComboAnimationPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "sword_combo_animation"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSwordComboAnimationPayload> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> {
                    // The UUID goes out as two raw longs, most significant half first, and the
                    // reader rebuilds it with new UUID(most, least) in that same order.
                    buf.writeLong(data.playerId().getMostSignificantBits());
                    buf.writeLong(data.playerId().getLeastSignificantBits());
                    buf.writeVarInt(data.slashIndex());
                },
                buf -> new ClientboundSwordComboAnimationPayload(new UUID(buf.readLong(), buf.readLong()), buf.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client -> server attack request.
     */
    public record ServerboundCombatAttackPayload(int action, int entityId, long packedBlockPos) implements CustomPacketPayload {
        public static final Type<ServerboundCombatAttackPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "combat_attack"));
        /**
         * entityId travels as a VarInt and packedBlockPos as a fixed eight-byte long; both are
         * always sent even though only the heavy attack branch reads the block position.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCombatAttackPayload> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> {
                    buf.writeVarInt(data.action());
                    buf.writeVarInt(data.entityId());
                    buf.writeLong(data.packedBlockPos());
                },
                buf -> new ServerboundCombatAttackPayload(buf.readVarInt(), buf.readVarInt(), buf.readLong())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client -> server blocking state update.
     */
    public record ServerboundSetBlockingPayload(boolean blocking) implements CustomPacketPayload {
        public static final Type<ServerboundSetBlockingPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "set_combat_blocking"));
        /**
         * composite maps the single boolean to one byte and decodes it back through the record's
         * canonical constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSetBlockingPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ServerboundSetBlockingPayload::blocking, ServerboundSetBlockingPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client -> server enabled toggle.
     */
    public record ServerboundSetCombatEnabledPayload(boolean enabled) implements CustomPacketPayload {
        public static final Type<ServerboundSetCombatEnabledPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "set_combat_enabled"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSetCombatEnabledPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ServerboundSetCombatEnabledPayload::enabled, ServerboundSetCombatEnabledPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client -> server manual combat toggle.
     */
    public record ServerboundToggleManualCombatPayload() implements CustomPacketPayload {
        public static final Type<ServerboundToggleManualCombatPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "toggle_manual_combat"));
        /**
         * A unit codec writes no bytes and always decodes to this one shared instance, which works
         * because the record has no fields; receiving it alone is the whole message.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundToggleManualCombatPayload> STREAM_CODEC = StreamCodec.unit(
                new ServerboundToggleManualCombatPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Three outward-qi switches sent together; the server applies all three in one queued task, so
     * a single packet updates release, block breaking and auto-fit at once.
     */
    public record ServerboundSetOutwardQiPayload(boolean enabled, boolean blockBreaking, boolean autoFit)
            implements CustomPacketPayload {
        public static final Type<ServerboundSetOutwardQiPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "set_outward_qi"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSetOutwardQiPayload> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> {
                    buf.writeBoolean(data.enabled());
                    buf.writeBoolean(data.blockBreaking());
                    buf.writeBoolean(data.autoFit());
                },
                buf -> new ServerboundSetOutwardQiPayload(buf.readBoolean(), buf.readBoolean(), buf.readBoolean())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * disabledMask is a bit set; the server ANDs it with BlockBreakingSettings.validMask before
     * storing. For example, with a valid mask of 0b0111 and a sent value of 0b1101, the stored
     * mask is 0b0101.
     */
    public record ServerboundSetBlockBreakingPayload(int disabledMask) implements CustomPacketPayload {
        public static final Type<ServerboundSetBlockBreakingPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "set_block_breaking"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSetBlockBreakingPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ServerboundSetBlockBreakingPayload::disabledMask,
                        ServerboundSetBlockBreakingPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client -> server external qi size adjustment.
     */
    public record ServerboundQiSizePayload(int steps) implements CustomPacketPayload {
        /**
         * steps is a signed count passed straight to ExternalQiSize.adjust; negative values
         * survive the VarInt encoding but take five bytes each.
         */
        public static final Type<ServerboundQiSizePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "external_qi_size"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundQiSizePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ServerboundQiSizePayload::steps, ServerboundQiSizePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Field-less trigger; receiving it makes the server call
     * CombatStateManager.broadcastSwordCombo for the sending player.
     */
    public record ServerboundWeaponQiSlashPayload() implements CustomPacketPayload {
        public static final Type<ServerboundWeaponQiSlashPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "weapon_qi_slash"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundWeaponQiSlashPayload> STREAM_CODEC =
                StreamCodec.unit(new ServerboundWeaponQiSlashPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Subscribed on the mod bus so register runs when the payload registration event fires, which
     * is where all the types below get their codecs and handlers.
     */
    @EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
    public static final class Handler {
        private Handler() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Both sides register these payloads under the version string "2"; the client and
            // server must report the same string for the channels to match.
            PayloadRegistrar r = event.registrar("2");
            r.playToServer(ServerboundQiSizePayload.TYPE, ServerboundQiSizePayload.STREAM_CODEC,
                    (msg, ctx) -> ctx.enqueueWork(() -> {
                        if (ctx.player() instanceof ServerPlayer player) {
                            ExternalQiSize.adjust(player, msg.steps());
                        }
                    }));
            r.playToClient(ClientboundCombatStatePayload.TYPE, ClientboundCombatStatePayload.STREAM_CODEC,
                    (msg, ctx) -> {
                        // The distribution check keeps a dedicated server from calling into
                        // client-only code; this handler does not queue work itself, leaving that
                        // to ClientPayloadHandlers, which receives the context.
                        if (FMLEnvironment.dist.isClient()) {
                            ClientPayloadHandlers.handleCombatState(msg, ctx);
                        }
                    });
            r.playToClient(ClientboundSwordComboAnimationPayload.TYPE, ClientboundSwordComboAnimationPayload.STREAM_CODEC,
                    (msg, ctx) -> {
                        if (FMLEnvironment.dist.isClient()) {
                            ClientPayloadHandlers.handleSwordComboAnimation(msg, ctx);
                        }
                    });
            r.playToServer(ServerboundCombatAttackPayload.TYPE, ServerboundCombatAttackPayload.STREAM_CODEC,
                    (msg, ctx) -> ctx.enqueueWork(() -> {
                        if (ctx.player() instanceof ServerPlayer player) {
                            // ATTACK_BEGIN starts a heavy charge and ATTACK_CANCEL ends one
                            // without attacking; ATTACK_NORMAL uses only the entity id, while
                            // ATTACK_HEAVY also passes the packed block position. Any other code,
                            // including the negative animation codes, falls to the empty default.
                            switch (msg.action()) {
                                case ATTACK_BEGIN -> CombatStateManager.beginHeavyCharge(player);
                                case ATTACK_NORMAL -> CombatStateManager.performNormalAttack(player, msg.entityId());
                                case ATTACK_HEAVY -> CombatStateManager.performHeavyAttack(player, msg.entityId(), msg.packedBlockPos());
                                case ATTACK_CANCEL -> CombatStateManager.cancelHeavyCharge(player);
                                default -> {}
                            }
                        }
                    }));
            r.playToServer(ServerboundSetBlockingPayload.TYPE, ServerboundSetBlockingPayload.STREAM_CODEC,
                    (msg, ctx) -> ctx.enqueueWork(() -> {
                        if (ctx.player() instanceof ServerPlayer player) {
                            CombatStateManager.setBlocking(player, msg.blocking());
                        }
                    }));
            r.playToServer(ServerboundSetCombatEnabledPayload.TYPE, ServerboundSetCombatEnabledPayload.STREAM_CODEC,
                    (msg, ctx) -> ctx.enqueueWork(() -> {
                        if (ctx.player() instanceof ServerPlayer player) {
                            CombatStateManager.setEnabled(player, msg.enabled());
                        }
                    }));
            r.playToServer(ServerboundToggleManualCombatPayload.TYPE, ServerboundToggleManualCombatPayload.STREAM_CODEC,
                    (msg, ctx) -> ctx.enqueueWork(() -> {
                        if (ctx.player() instanceof ServerPlayer player) {
                            CombatStateManager.toggleManualCombat(player);
                        }
                    }));
            r.playToServer(ServerboundSetBlockBreakingPayload.TYPE, ServerboundSetBlockBreakingPayload.STREAM_CODEC,
                    (msg, ctx) -> ctx.enqueueWork(() -> {
                        if (ctx.player() instanceof ServerPlayer player) {
                            // Clearing bits outside the valid mask means only known settings reach
                            // storage, whatever the client sent.
                            int mask = msg.disabledMask() & BlockBreakingSettings.validMask();
                            BlockBreakingSettings.setDisabledMask(player, mask);
                        }
                    }));
            r.playToServer(ServerboundSetOutwardQiPayload.TYPE, ServerboundSetOutwardQiPayload.STREAM_CODEC,
                    (msg, ctx) -> ctx.enqueueWork(() -> {
                        if (ctx.player() instanceof ServerPlayer player) {
                            // The three setters run in this fixed order inside one task, so no
                            // other main-thread work sees a partly applied update.
                            QiInfusedWeapon.setOutwardQiRelease(player, msg.enabled());
                            QiInfusedWeapon.setOutwardQiBlockBreaking(player, msg.blockBreaking());
                            QiInfusedWeapon.setOutwardQiAutoFit(player, msg.autoFit());
                        }
                    }));
            r.playToServer(ServerboundWeaponQiSlashPayload.TYPE, ServerboundWeaponQiSlashPayload.STREAM_CODEC,
                    (msg, ctx) -> ctx.enqueueWork(() -> {
                        if (ctx.player() instanceof ServerPlayer player) {
                            // The player who sent the trigger is the source of the sword combo
                            // broadcast.
                            CombatStateManager.broadcastSwordCombo(player);
                        }
                    }));
        }
    }
}
