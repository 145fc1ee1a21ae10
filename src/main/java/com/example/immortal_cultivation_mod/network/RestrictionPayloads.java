/*
 * Defines the network messages for the restriction table and its puzzle, and registers the handler
 * for each one. The client sends requests to start carving, evolve, move a puzzle node, use a hint
 * and cancel. The server sends messages that open the puzzle screen and push later puzzle state.
 * Each record pairs a namespaced Type with a StreamCodec, and Handler registers all seven under
 * version "2" when the mod-bus registration event fires. Server handlers move their work onto the
 * main thread and pass it either to the player's open RestrictionTableMenu or to the table block
 * entity at the sent position. The long token from the open message is passed back in move, hint
 * and cancel requests.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;
import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.screen.RestrictionTableMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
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
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class RestrictionPayloads {
    /**
     * Outcome codes exposed as plain ints, matching the int result field of
     * ClientboundPuzzleState, so code on both sides that compares against them depends on this
     * exact numbering.
     */
    public static final int RESULT_MOVED = 0;
    public static final int RESULT_NOT_ENOUGH_QI = 1;
    public static final int RESULT_INVALID_MOVE = 2;
    public static final int RESULT_SOLVED = 3;
    public static final int RESULT_FAILED_MINOR = 4;
    public static final int RESULT_FAILED_MAJOR = 5;
    public static final int RESULT_FAILED_CATASTROPHIC = 6;
    public static final int RESULT_FAILED_LAYER_DAMAGED = 7;
    public static final int RESULT_NO_HINTS = 8;
    public static final int RESULT_NO_HINT_MOVE = 9;

    private RestrictionPayloads() {}

    /**
     * Client request to begin carving with a list of additions. The decoder reads at most as many
     * entries as there are RestrictionType constants, so a longer list arrives shortened.
     */
    public record ServerboundStartCarving(List<Integer> additions) implements CustomPacketPayload {
        public static final Type<ServerboundStartCarving> TYPE = RestrictionPayloads.type("restriction_start");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundStartCarving> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> writeInts(buf, payload.additions()),
                buf -> new ServerboundStartCarving(readInts(buf, WeaponRestrictionSystem.RestrictionType.values().length))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Request with no fields. The unit codec writes no bytes and decodes every message to the
     * single instance made here.
     */
    public record ServerboundEvolve() implements CustomPacketPayload {
        public static final Type<ServerboundEvolve> TYPE = RestrictionPayloads.type("restriction_evolve");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundEvolve> STREAM_CODEC = StreamCodec.unit(new ServerboundEvolve());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sent to the client to open the puzzle view. It carries the table position and a token that
     * the client sends back in move, hint and cancel requests, plus the board lists. When read,
     * values, targets and flags are capped at 16 entries each and links at 72.
     */
    public record ClientboundOpenPuzzle(
            BlockPos tablePos,
            long token,
            int firstLayer,
            int attemptedLayers,
            int difficulty,
            int moveLimit,
            int instabilityInterval,
            ResourceLocation artifact,
            int hintsRemaining,
            List<Integer> values,
            List<Integer> targets,
            List<Integer> flags,
            List<Integer> links
    ) implements CustomPacketPayload {
        public static final Type<ClientboundOpenPuzzle> TYPE = RestrictionPayloads.type("restriction_open_puzzle");
        /**
         * The writer and reader must list the fields in the same order, because nothing on the
         * wire marks which field is which. Ints go out as varints and the artifact id goes out as
         * a resource location.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundOpenPuzzle> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeBlockPos(payload.tablePos());
                    buf.writeLong(payload.token());
                    buf.writeVarInt(payload.firstLayer());
                    buf.writeVarInt(payload.attemptedLayers());
                    buf.writeVarInt(payload.difficulty());
                    buf.writeVarInt(payload.moveLimit());
                    buf.writeVarInt(payload.instabilityInterval());
                    buf.writeResourceLocation(payload.artifact());
                    buf.writeVarInt(payload.hintsRemaining());
                    writeInts(buf, payload.values());
                    writeInts(buf, payload.targets());
                    writeInts(buf, payload.flags());
                    writeInts(buf, payload.links());
                },
                buf -> new ClientboundOpenPuzzle(
                        buf.readBlockPos(),
                        buf.readLong(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readResourceLocation(),
                        buf.readVarInt(),
                        readInts(buf, 16),
                        readInts(buf, 16),
                        readInts(buf, 16),
                        readInts(buf, 72)
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The move request names a node and a direction for the puzzle identified by position and
     * token.
     */
    public record ServerboundPuzzleMove(BlockPos tablePos, long token, int node, int direction) implements CustomPacketPayload {
        public static final Type<ServerboundPuzzleMove> TYPE = RestrictionPayloads.type("restriction_puzzle_move");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundPuzzleMove> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeBlockPos(payload.tablePos());
                    buf.writeLong(payload.token());
                    buf.writeVarInt(payload.node());
                    // Only the low 8 bits of direction are written, and readByte gives them back
                    // as a signed byte. For example, 200 would be read as -56, so directions
                    // should stay within -128 to 127.
                    buf.writeByte(payload.direction());
                },
                buf -> new ServerboundPuzzleMove(buf.readBlockPos(), buf.readLong(), buf.readVarInt(), buf.readByte())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Hint request for the puzzle identified by table position and token.
     */
    public record ServerboundPuzzleHint(BlockPos tablePos, long token) implements CustomPacketPayload {
        public static final Type<ServerboundPuzzleHint> TYPE = RestrictionPayloads.type("restriction_puzzle_hint");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundPuzzleHint> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeBlockPos(payload.tablePos());
                    buf.writeLong(payload.token());
                },
                buf -> new ServerboundPuzzleHint(buf.readBlockPos(), buf.readLong())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Cancel request for the puzzle identified by table position and token.
     */
    public record ServerboundCancelPuzzle(BlockPos tablePos, long token) implements CustomPacketPayload {
        public static final Type<ServerboundCancelPuzzle> TYPE = RestrictionPayloads.type("restriction_cancel_puzzle");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCancelPuzzle> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeBlockPos(payload.tablePos());
                    buf.writeLong(payload.token());
                },
                buf -> new ServerboundCancelPuzzle(buf.readBlockPos(), buf.readLong())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Puzzle update sent to the client, carrying the token, the current values (at most 16 when
     * read), the moves used, a result code, and the hint counters.
     */
    public record ClientboundPuzzleState(
            long token,
            List<Integer> values,
            int movesUsed,
            int result,
            boolean instabilityShifted,
            int hintsRemaining,
            boolean hintUsed
    ) implements CustomPacketPayload {
        public static final Type<ClientboundPuzzleState> TYPE = RestrictionPayloads.type("restriction_puzzle_state");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPuzzleState> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeLong(payload.token());
                    writeInts(buf, payload.values());
                    buf.writeVarInt(payload.movesUsed());
                    buf.writeVarInt(payload.result());
                    buf.writeBoolean(payload.instabilityShifted());
                    buf.writeVarInt(payload.hintsRemaining());
                    buf.writeBoolean(payload.hintUsed());
                },
                buf -> new ClientboundPuzzleState(
                        buf.readLong(),
                        readInts(buf, 16),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readBoolean(),
                        buf.readVarInt(),
                        buf.readBoolean()
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Subscribed to the mod event bus, so register runs once when NeoForge collects payload
     * handlers.
     */
    @EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
    public static final class Handler {
        private Handler() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Every payload below is registered under version "2". A peer that registers this
            // namespace with a different version string fails payload negotiation.
            PayloadRegistrar registrar = event.registrar("2");
            // The playToServer entries are handled on the server side and the playToClient entries
            // on the client side. The codec given with each one is used to encode and decode that
            // message.
            registrar.playToServer(ServerboundStartCarving.TYPE, ServerboundStartCarving.STREAM_CODEC, Handler::handleStart);
            registrar.playToServer(ServerboundEvolve.TYPE, ServerboundEvolve.STREAM_CODEC, Handler::handleEvolve);
            registrar.playToServer(ServerboundPuzzleMove.TYPE, ServerboundPuzzleMove.STREAM_CODEC, Handler::handleMove);
            registrar.playToServer(ServerboundPuzzleHint.TYPE, ServerboundPuzzleHint.STREAM_CODEC, Handler::handleHint);
            registrar.playToServer(ServerboundCancelPuzzle.TYPE, ServerboundCancelPuzzle.STREAM_CODEC, Handler::handleCancel);
            registrar.playToClient(ClientboundOpenPuzzle.TYPE, ClientboundOpenPuzzle.STREAM_CODEC, Handler::handleOpenClient);
            registrar.playToClient(ClientboundPuzzleState.TYPE, ClientboundPuzzleState.STREAM_CODEC, Handler::handleStateClient);
        }

        /**
         * The work is queued onto the main game thread because the network thread must not touch
         * menus or the world. The request is acted on only while the sender still has a
         * RestrictionTableMenu open. The boxed list is unboxed into an int array before it is
         * passed on.
         */
        private static void handleStart(ServerboundStartCarving payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player
                        && player.containerMenu instanceof RestrictionTableMenu menu) {
                    menu.startPuzzle(player, payload.additions().stream().mapToInt(Integer::intValue).toArray());
                }
            });
        }

        /**
         * Runs on the main thread and only while the sender's open container is a
         * RestrictionTableMenu.
         */
        private static void handleEvolve(ServerboundEvolve payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player
                        && player.containerMenu instanceof RestrictionTableMenu menu) {
                    menu.evolve(player);
                }
            });
        }

        /**
         * The squared-distance limit of 64 allows up to 8 blocks from the centre of the table
         * block to the player. The block entity at the sent position must be a
         * RestrictionTableBlockEntity before the move, with its token, is passed on.
         */
        private static void handleMove(ServerboundPuzzleMove payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player
                        && payload.tablePos().distToCenterSqr(player.getX(), player.getY(), player.getZ()) <= 64.0D
                        && player.level().getBlockEntity(payload.tablePos()) instanceof RestrictionTableBlockEntity table) {
                    table.movePuzzle(player, payload.token(), payload.node(), payload.direction());
                }
            });
        }

        /**
         * Uses the same 8-block reach and block-entity checks as a move before passing the hint
         * request to the table.
         */
        private static void handleHint(ServerboundPuzzleHint payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player
                        && payload.tablePos().distToCenterSqr(player.getX(), player.getY(), player.getZ()) <= 64.0D
                        && player.level().getBlockEntity(payload.tablePos()) instanceof RestrictionTableBlockEntity table) {
                    table.hintPuzzle(player, payload.token());
                }
            });
        }

        /**
         * Uses the same 8-block reach and block-entity checks before passing the cancel request to
         * the table.
         */
        private static void handleCancel(ServerboundCancelPuzzle payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player
                        && payload.tablePos().distToCenterSqr(player.getX(), player.getY(), player.getZ()) <= 64.0D
                        && player.level().getBlockEntity(payload.tablePos()) instanceof RestrictionTableBlockEntity table) {
                    table.cancelPuzzle(player, payload.token());
                }
            });
        }

        /**
         * Checks the physical side before delegating, so the client-only ClientPayloadHandlers
         * class is called only in a client install.
         */
        private static void handleOpenClient(ClientboundOpenPuzzle payload, IPayloadContext context) {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleOpenRestrictionPuzzle(payload, context);
            }
        }

        /**
         * Uses the same side check as the open handler before passing the state update to the
         * client handler.
         */
        private static void handleStateClient(ClientboundPuzzleState payload, IPayloadContext context) {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleRestrictionPuzzleState(payload, context);
            }
        }
    }

    /**
     * Builds a payload id in the mod's namespace; for example, "restriction_start" becomes
     * immortal_cultivation_mod:restriction_start. T is inferred from the field the result is
     * assigned to.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path));
    }

    /**
     * Writes the list length as a varint, then each element as a varint. For example, [3, 5] is
     * written as 2, 3, 5. A null element would fail when it is unboxed.
     */
    private static void writeInts(RegistryFriendlyByteBuf buffer, List<Integer> values) {
        buffer.writeVarInt(values.size());
        for (int value : values) {
            buffer.writeVarInt(value);
        }
    }

    /**
     * Clamps the declared length to the range 0 to maxSize and then reads exactly that many
     * varints. For example, a declared 20 with a cap of 16 reads 16 entries, and a negative length
     * reads none.
     */
    private static List<Integer> readInts(RegistryFriendlyByteBuf buffer, int maxSize) {
        int size = Math.max(0, Math.min(maxSize, buffer.readVarInt()));
        List<Integer> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(buffer.readVarInt());
        }
        // Returns an unmodifiable copy, so handlers cannot change the decoded list.
        return List.copyOf(values);
    }
}
