/*
 * Defines the custom network messages for the Lingzhou ship feature and wires each one to its
 * codec and handler. Seven serverbound records carry client actions: core menu actions, piloting
 * keys, speed steps, autopilot targets, virtual interaction, mining and carry acknowledgements.
 * Two clientbound records carry ship carry positions and pilot state. Each record pairs a
 * namespaced Type with a StreamCodec whose write order must match its read order field for field.
 * The nested Handler registers all of them when the mod event fires. Each server handler defers to
 * enqueueWork, finds the sender's open menu or the ship entity by id, and drops the packet if
 * either is absent.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouEvents;
import com.example.immortal_cultivation_mod.lingzhou.LingzhouShipEntity;
import com.example.immortal_cultivation_mod.screen.LingzhouCoreMenu;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

public final class LingzhouPayloads {

    /**
     * Used for the registration notice and for the pilot input diagnostics in handlePilotInput.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    private LingzhouPayloads() {
    }

    /**
     * Every payload shares the mod namespace and differs only by path, so each path passed here
     * must be unique or two payloads would collide on one id. The generic type is inferred from
     * the field the result is assigned to.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        return new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path));
    }

    /**
     * The action number is not interpreted here; it is passed unchanged to
     * LingzhouCoreMenu.performAction. It is sent as a VarInt, so values from 0 to 127 take a
     * single byte.
     */
    public record ServerboundCoreAction(int action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundCoreAction> TYPE =
                payloadType("lingzhou_core_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCoreAction> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> buffer.writeVarInt(payload.action),
                        buffer -> new ServerboundCoreAction(buffer.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries the pilot's full key state for one ship, identified by entity id, plus an exit
     * request, so each packet replaces the previous input rather than adding to it.
     */
    public record ServerboundPilotInput(
            int shipId,
            boolean forward,
            boolean back,
            boolean left,
            boolean right,
            boolean up,
            boolean down,
            boolean exit) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundPilotInput> TYPE =
                payloadType("lingzhou_pilot_input");

        // Control keys are packed into a single byte of bit flags.
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundPilotInput> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeVarInt(payload.shipId);
                    // Bit layout: forward is bit 0, back 1, left 2, right 3, up 4, down 5, exit 6.
                    // For example, forward, up and exit held together give 1 | 16 | 64 = 81.
                    int flags = (payload.forward ? 1 : 0)
                            | (payload.back ? 1 << 1 : 0)
                            | (payload.left ? 1 << 2 : 0)
                            | (payload.right ? 1 << 3 : 0)
                            | (payload.up ? 1 << 4 : 0)
                            | (payload.down ? 1 << 5 : 0)
                            | (payload.exit ? 1 << 6 : 0);
                    // writeByte keeps only the low 8 bits, and the highest flag used is bit 6, so
                    // every combination fits in one byte.
                    buffer.writeByte(flags);
                }, buffer -> {
                    int shipId = buffer.readVarInt();
                    // Read as unsigned, giving 0 to 255; bit 7 is never set by the writer and is
                    // not tested below.
                    int flags = buffer.readUnsignedByte();
                    return new ServerboundPilotInput(
                            shipId,
                            (flags & 1) != 0,
                            (flags & (1 << 1)) != 0,
                            (flags & (1 << 2)) != 0,
                            (flags & (1 << 3)) != 0,
                            (flags & (1 << 4)) != 0,
                            (flags & (1 << 5)) != 0,
                            (flags & (1 << 6)) != 0);
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Steps is a signed count sent as a VarInt. Small positive values cost one byte, while any
     * negative value expands to five bytes.
     */
    public record ServerboundAdjustShipSpeed(int shipId, int steps) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundAdjustShipSpeed> TYPE =
                payloadType("lingzhou_adjust_speed");

        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundAdjustShipSpeed> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeVarInt(payload.shipId());
                    buffer.writeVarInt(payload.steps());
                }, buffer -> new ServerboundAdjustShipSpeed(buffer.readVarInt(), buffer.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Coordinates are sent as fixed four-byte ints, so negative positions cost no more than
     * positive ones. When cancel is true the handler cancels autopilot and never reads x, y or z.
     */
    public record ServerboundAutopilotTarget(int x, int y, int z, boolean cancel)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundAutopilotTarget> TYPE =
                payloadType("lingzhou_autopilot_target");

        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundAutopilotTarget> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeInt(payload.x());
                    buffer.writeInt(payload.y());
                    buffer.writeInt(payload.z());
                    buffer.writeBoolean(payload.cancel());
                }, buffer -> new ServerboundAutopilotTarget(
                        buffer.readInt(),
                        buffer.readInt(),
                        buffer.readInt(),
                        buffer.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Attack selects between the attack path and the interact path. handOrdinal is only used when
     * attack is false.
     */
    public record ServerboundShipInteraction(
            int entityId, boolean attack, int handOrdinal) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundShipInteraction> TYPE =
                payloadType("lingzhou_ship_interaction");

        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundShipInteraction> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeVarInt(payload.entityId());
                    buffer.writeBoolean(payload.attack());
                    // Only the low 8 bits of the ordinal are written and they are read back
                    // unsigned, so a value such as -1 arrives as 255. The handler's bounds check
                    // then rejects it.
                    buffer.writeByte(payload.handOrdinal());
                }, buffer -> new ServerboundShipInteraction(
                        buffer.readVarInt(), buffer.readBoolean(), buffer.readUnsignedByte()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * localPos is a BlockPos packed into a long, which the handler unpacks with BlockPos.of.
     * Active is forwarded to the ship unchanged.
     */
    public record ServerboundShipMining(
            int entityId, long localPos, boolean active) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundShipMining> TYPE =
                payloadType("lingzhou_ship_mining");

        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundShipMining> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeVarInt(payload.entityId());
                    buffer.writeLong(payload.localPos());
                    buffer.writeBoolean(payload.active());
                }, buffer -> new ServerboundShipMining(
                        buffer.readVarInt(), buffer.readLong(), buffer.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sent by the client to echo the sequence number from a ClientboundShipCarry back to the ship
     * that issued it.
     */
    public record ServerboundShipCarryAck(int entityId, int sequence)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundShipCarryAck> TYPE =
                payloadType("lingzhou_ship_carry_ack");

        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundShipCarryAck> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeVarInt(payload.entityId());
                    buffer.writeVarInt(payload.sequence());
                }, buffer -> new ServerboundShipCarryAck(
                        buffer.readVarInt(), buffer.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Tells the client where an entity carried by a ship should be placed. The sequence number is
     * what ServerboundShipCarryAck sends back, and the two booleans are passed to the client
     * handler as they are.
     */
    public record ClientboundShipCarry(
            int entityId,
            int sequence,
            double x,
            double y,
            double z,
            boolean grounded,
            boolean inheritMotion) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundShipCarry> TYPE =
                payloadType("lingzhou_ship_carry");

        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundShipCarry> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeVarInt(payload.entityId());
                    buffer.writeVarInt(payload.sequence());
                    buffer.writeDouble(payload.x());
                    buffer.writeDouble(payload.y());
                    buffer.writeDouble(payload.z());
                    buffer.writeBoolean(payload.grounded());
                    buffer.writeBoolean(payload.inheritMotion());
                }, buffer -> new ClientboundShipCarry(
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readBoolean(),
                        buffer.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Informs the client whether piloting of the given ship is on or off.
     */
    public record ClientboundPilotState(int shipId, boolean active) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundPilotState> TYPE =
                payloadType("lingzhou_pilot_state");

        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPilotState> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeVarInt(payload.shipId());
                    buffer.writeBoolean(payload.active());
                }, buffer -> new ClientboundPilotState(buffer.readVarInt(), buffer.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Subscribed on the mod event bus, so register runs once during network setup, not per
     * connection.
     */
    @EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
    public static final class Handler {

        private Handler() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // All eleven payloads below are registered under this single version string, so they
            // share one protocol version.
            PayloadRegistrar registrar = event.registrar("lingzhou-2");

            registrar.playToServer(ServerboundCoreAction.TYPE, ServerboundCoreAction.STREAM_CODEC,
                    Handler::handleCoreAction);
            registrar.playToServer(ServerboundPilotInput.TYPE, ServerboundPilotInput.STREAM_CODEC,
                    Handler::handlePilotInput);
            registrar.playToServer(ServerboundAdjustShipSpeed.TYPE, ServerboundAdjustShipSpeed.STREAM_CODEC,
                    Handler::handleAdjustShipSpeed);
            registrar.playToServer(ServerboundAutopilotTarget.TYPE, ServerboundAutopilotTarget.STREAM_CODEC,
                    Handler::handleAutopilotTarget);
            registrar.playToServer(ServerboundShipInteraction.TYPE, ServerboundShipInteraction.STREAM_CODEC,
                    Handler::handleShipInteraction);
            registrar.playToServer(ServerboundShipMining.TYPE, ServerboundShipMining.STREAM_CODEC,
                    Handler::handleShipMining);
            registrar.playToServer(ServerboundShipCarryAck.TYPE, ServerboundShipCarryAck.STREAM_CODEC,
                    Handler::handleShipCarryAck);

            // Clientbound handlers delegate to ClientPayloadHandlers through lambdas, unlike the
            // serverbound ones, which use method references to this class.
            registrar.playToClient(ClientboundShipCarry.TYPE, ClientboundShipCarry.STREAM_CODEC,
                    (payload, context) -> ClientPayloadHandlers.handleLingzhouCarry(payload, context));
            registrar.playToClient(ClientboundPilotState.TYPE, ClientboundPilotState.STREAM_CODEC,
                    (payload, context) -> ClientPayloadHandlers.handleLingzhouPilotState(payload, context));

            LOGGER.debug("[LingzhouDebug] network payloads registered");
        }

        private static void handleCoreAction(ServerboundCoreAction payload, IPayloadContext context) {
            // Payload handlers can be invoked off the main server thread, so menu and entity
            // access is deferred to the server's main thread through enqueueWork.
            context.enqueueWork(() -> {
                // The action is applied only when the sender currently has a LingzhouCoreMenu
                // open. A closed or different menu makes the packet a silent no-op.
                if (context.player() instanceof ServerPlayer player
                        && player.containerMenu instanceof LingzhouCoreMenu menu) {
                    menu.performAction(player, payload.action);
                }
            });
        }

        private static void handlePilotInput(ServerboundPilotInput payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (!(context.player() instanceof ServerPlayer player)) return;
                // The ship is looked up in the player's own level by entity id. A removed ship, or
                // one in another dimension, logs a warning and ends handling.
                if (!(player.level().getEntity(payload.shipId) instanceof LingzhouShipEntity ship)) {
                    LOGGER.warn("[LingzhouDebug] server input rejected: player={} ship={} missing",
                            player.getGameProfile().getName(), payload.shipId);
                    return;
                }
                boolean accepted = ship.acceptsPilotInput(player);
                // Debug logging is throttled to one line every 20 player ticks, about once a
                // second at the normal tick rate, but an exit request is always logged.
                if (player.tickCount % 20 == 0 || payload.exit) {
                    LOGGER.debug("[LingzhouDebug] server packet player={} ship={} accepted={} core={} F={} B={} L={} R={} U={} D={} exit={}",
                            player.getGameProfile().getName(), payload.shipId, accepted,
                            ship.coreActive(), payload.forward, payload.back, payload.left, payload.right,
                            payload.up, payload.down, payload.exit);
                }
                // The acceptance check gates the exit branch too, so a player the ship does not
                // accept cannot use an exit packet to dismount or be teleported.
                if (!accepted) return;
                if (payload.exit) {
                    // Exit position and velocity are read before endPiloting and stopRiding run,
                    // so they reflect the ship as it was while being piloted.
                    Vec3 exitPos = ship.helmExitPosition();
                    Vec3 shipMotion = ship.getDeltaMovement();
                    ship.endPiloting(player);
                    // allowDismount is called before stopRiding so that its effect is in place
                    // when the dismount happens.
                    LingzhouEvents.allowDismount(player);
                    player.stopRiding();
                    // The position is set after stopRiding so it overrides wherever dismounting
                    // placed the player, putting them at the helm exit point.
                    player.setPos(exitPos.x, exitPos.y, exitPos.z);
                    // The player keeps the ship's velocity, so leaving a moving ship does not stop
                    // the player dead in the air.
                    player.setDeltaMovement(shipMotion);
                } else if (ship.coreActive()) {
                    ship.setPilotInput(payload.forward, payload.back, payload.left, payload.right,
                            payload.up, payload.down);
                }
            });
        }

        private static void handleAdjustShipSpeed(ServerboundAdjustShipSpeed payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player
                        && player.level().getEntity(payload.shipId()) instanceof LingzhouShipEntity ship) {
                    // Unlike the core action, speed changes do not require an open menu; only the
                    // ship id has to resolve. Both the player and the signed step count are passed
                    // to the ship.
                    ship.adjustSpeed(player, payload.steps());
                }
            });
        }

        private static void handleAutopilotTarget(ServerboundAutopilotTarget payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Setting or cancelling autopilot requires the core menu to be open, and the
                // target is routed through that menu rather than through a ship id.
                if (context.player() instanceof ServerPlayer player
                        && player.containerMenu instanceof LingzhouCoreMenu menu) {
                    if (payload.cancel()) {
                        menu.cancelAutopilot(player);
                    } else {
                        menu.setAutopilotTarget(player, payload.x(), payload.y(), payload.z());
                    }
                }
            });
        }

        private static void handleShipInteraction(ServerboundShipInteraction payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (!(context.player() instanceof ServerPlayer player)) return;
                // Unknown or non-ship entity ids are ignored without logging.
                if (!(player.level().getEntity(payload.entityId()) instanceof LingzhouShipEntity ship)) return;
                if (payload.attack()) {
                    ship.attackVirtual(player);
                } else {
                    InteractionHand[] hands = InteractionHand.values();
                    // Guards the array index against any decoded byte value. For example, an
                    // ordinal of 255 fails the check and nothing happens, since InteractionHand
                    // has only two values.
                    if (payload.handOrdinal() >= 0 && payload.handOrdinal() < hands.length) {
                        ship.interactVirtual(player, hands[payload.handOrdinal()]);
                    }
                }
            });
        }

        private static void handleShipMining(ServerboundShipMining payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player
                        && player.level().getEntity(payload.entityId()) instanceof LingzhouShipEntity ship) {
                    // BlockPos.of reverses the client's packing of the position long. The active
                    // flag is passed through so the ship can start, continue or stop mining.
                    ship.continueVirtualMining(
                            player, BlockPos.of(payload.localPos()), payload.active());
                }
            });
        }

        private static void handleShipCarryAck(ServerboundShipCarryAck payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player
                        && player.level().getEntity(payload.entityId()) instanceof LingzhouShipEntity ship) {
                    // The echoed sequence goes back to the ship together with the player, for
                    // matching against the carry updates it sent.
                    ship.acknowledgePlayerCarry(player, payload.sequence());
                }
            });
        }
    }
}
