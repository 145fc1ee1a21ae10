/*
 * Defines the four custom payloads behind talisman messaging and talisman drawing, and registers
 * their codecs and handlers. Each server-bound handler queues its work onto the main thread.
 * Drawing payloads are then passed to the player's open TalismanDrawingMenu. Message payloads go
 * through a chain of checks in send before a TalismanMessageEntity is spawned and one talisman is
 * consumed. The client-bound payload is sent by openMessageComposer and reaches
 * TalismanMessageClient.open only on a physical client.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.TalismanMessageClient;
import com.example.immortal_cultivation_mod.entity.TalismanMessageEntity;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.example.immortal_cultivation_mod.screen.TalismanDrawingMenu;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class TalismanPayloads {
    private TalismanPayloads() {}

    /**
     * Builds a payload type id under the mod's namespace, so each payload below differs only by
     * its path.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path));
    }

    public record ServerboundSendMessage(String targetName, String message, boolean longRange) implements CustomPacketPayload {
        public static final Type<ServerboundSendMessage> TYPE = TalismanPayloads.type("talisman_message_send");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSendMessage> STREAM_CODEC =
                StreamCodec.of((b, p) -> {
                    // The write order (name, message, flag) must match the read order below.
                    // writeUtf rejects strings over the given length, and readUtf rejects them on
                    // the receiving side, which caps names at 16 characters and messages at 200.
                    b.writeUtf(p.targetName(), 16);
                    b.writeUtf(p.message(), 200);
                    b.writeBoolean(p.longRange());
                }, b -> new ServerboundSendMessage(b.readUtf(16),
                        b.readUtf(200), b.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ClientboundOpenMessage(boolean longRange) implements CustomPacketPayload {
        public static final Type<ClientboundOpenMessage> TYPE = TalismanPayloads.type("talisman_message_open");
        /**
         * Carries only a boolean, so it is built from the plain ByteBuf BOOL codec rather than a
         * registry-aware one.
         */
        public static final StreamCodec<ByteBuf, ClientboundOpenMessage> STREAM_CODEC =
                StreamCodec.composite(
                ByteBufCodecs.BOOL, ClientboundOpenMessage::longRange, ClientboundOpenMessage::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundDrawTalisman(
            String formulaId,
            int qiControl,
            List<Integer> trace,
            boolean instant) implements CustomPacketPayload {
        /** Upper bound on the number of trace values accepted from the client. */
        private static final int MAX_TRACE_VALUES = 2050;

        public static final Type<ServerboundDrawTalisman> TYPE = TalismanPayloads.type("talisman_draw_submit");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundDrawTalisman> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeUtf(payload.formulaId(), 64);
                    buffer.writeVarInt(payload.qiControl());
                    // The encoder silently truncates the trace instead of failing. For example, a
                    // 3000-value trace is sent as its first 2050 values, with a count of 2050.
                    int size = Math.min(MAX_TRACE_VALUES, payload.trace().size());
                    buffer.writeVarInt(size);
                    for (int i = 0; i < size; i++) {
                        // Each trace value takes a fixed four bytes, while the count before it is
                        // a varint.
                        buffer.writeInt(payload.trace().get(i));
                    }
                    buffer.writeBoolean(payload.instant());
                }, buffer -> {
                    String formula = buffer.readUtf(64);
                    int control = buffer.readVarInt();
                    int size = buffer.readVarInt();
                    // The count is checked before the list is sized, so a negative or oversized
                    // count from the wire fails decoding instead of allocating a huge ArrayList.
                    if (size < 0 || size > MAX_TRACE_VALUES) {
                        throw new IllegalArgumentException(
                                "Invalid talisman trace size: " + size);
                    }
                    List<Integer> trace = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) trace.add(buffer.readInt());
                    // List.copyOf makes the decoded trace unmodifiable. The boolean is read last
                    // to mirror the writer.
                    return new ServerboundDrawTalisman(
                            formula, control, List.copyOf(trace), buffer.readBoolean());
                });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * begin set to true starts a drawing for formulaId. Set to false, it cancels the current
     * drawing, and the handler then ignores formulaId.
     */
    public record ServerboundDrawingAttempt(String formulaId, boolean begin)
            implements CustomPacketPayload {
        public static final Type<ServerboundDrawingAttempt> TYPE = TalismanPayloads.type("talisman_drawing_attempt");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundDrawingAttempt> STREAM_CODEC =
                StreamCodec.of((buffer, payload) -> {
                    buffer.writeUtf(payload.formulaId(), 64);
                    buffer.writeBoolean(payload.begin());
                }, buffer -> new ServerboundDrawingAttempt(
                        buffer.readUtf(64), buffer.readBoolean()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Sends the open request to this one player only, with the flag selecting the long-range
     * composer.
     */
    public static void openMessageComposer(ServerPlayer player, boolean longRange) {
        PacketDistributor.sendToPlayer(player, new ClientboundOpenMessage(longRange));
    }

    @EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
    public static final class Handler {
        private Handler() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // All four payloads are registered under protocol version "1", which both sides must
            // share.
            PayloadRegistrar registrar = event.registrar("1");
            registrar.playToClient(ClientboundOpenMessage.TYPE, ClientboundOpenMessage.STREAM_CODEC,
                    Handler::handleOpen);
            registrar.playToServer(ServerboundSendMessage.TYPE, ServerboundSendMessage.STREAM_CODEC,
                    Handler::handleSend);
            registrar.playToServer(ServerboundDrawTalisman.TYPE,
                    ServerboundDrawTalisman.STREAM_CODEC, Handler::handleDrawing);
            registrar.playToServer(ServerboundDrawingAttempt.TYPE,
                    ServerboundDrawingAttempt.STREAM_CODEC, Handler::handleDrawingAttempt);
        }

        /**
         * The dist check keeps the call to the client-only TalismanMessageClient off a dedicated
         * server.
         */
        private static void handleOpen(ClientboundOpenMessage payload, IPayloadContext ctx) {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ctx.enqueueWork(() -> TalismanMessageClient.open(payload.longRange()));
            }
        }

        private static void handleSend(ServerboundSendMessage payload, IPayloadContext ctx) {
            // enqueueWork moves the player lookup and world changes from the network thread to the
            // main thread.
            ctx.enqueueWork(() -> {
                if (ctx.player() instanceof ServerPlayer sender) send(sender, payload);
            });
        }

        private static void handleDrawing(ServerboundDrawTalisman payload, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                // The payload is dropped unless the sender's open menu is a TalismanDrawingMenu,
                // so it does nothing once that screen is closed.
                if (ctx.player() instanceof ServerPlayer player
                        && player.containerMenu instanceof TalismanDrawingMenu menu) {
                    menu.submit(player, payload.formulaId(), payload.trace(), payload.qiControl(),
                            payload.instant());
                }
            });
        }

        private static void handleDrawingAttempt(ServerboundDrawingAttempt payload,
                                                 IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                if (ctx.player() instanceof ServerPlayer player
                        && player.containerMenu instanceof TalismanDrawingMenu menu) {
                    if (payload.begin()) menu.beginDrawing(player, payload.formulaId());
                    else menu.cancelDrawing(player);
                }
            });
        }

        /**
         * The checks run in this order: non-empty text, a matching talisman in hand, an online
         * target other than the sender, then same level and range, then a successful entity spawn.
         * Each failure shows an action-bar notice and returns before any cooldown or item use.
         */
        private static void send(ServerPlayer sender, ServerboundSendMessage payload) {
            String name = payload.targetName().trim();
            String message = payload.message().trim();
            // Trimming first means whitespace-only input counts as empty.
            if (name.isEmpty() || message.isEmpty()) {
                sender.displayClientMessage(Component.literal("必须填写目标名字与传音内容。"), true);
                return;
            }

            var expected = payload.longRange()
                    ? UtilityTalismanItem.Kind.THOUSAND_LI_MESSAGE
                    : UtilityTalismanItem.Kind.VOICE_MESSAGE;
            // The long-range flag decides which talisman kind the sender must be holding.
            InteractionHand hand = matchingHand(sender, expected);
            if (hand == null) {
                sender.displayClientMessage(Component.literal("手中没有对应的传音符。"), true);
                return;
            }

            var target = sender.server.getPlayerList().getPlayerByName(name);
            if (target == null || target == sender) {
                sender.displayClientMessage(Component.literal("找不到该传音目标。"), true);
                return;
            }
            // Distances are compared squared. For a short-range message the limit is 100, so the
            // squared limit is 10000. A target 120 blocks away gives 14400 and is rejected. A
            // target in another level is rejected whatever its distance.
            double limit = payload.longRange() ? 1000.0 : 100.0;
            if (target.serverLevel() != sender.serverLevel()
                    || target.distanceToSqr(sender) > limit * limit) {
                sender.displayClientMessage(Component.literal("目标超出传音范围。"), true);
                return;
            }
            // Activate the entity before consuming the talisman.
            if (!TalismanMessageEntity.spawn(sender.serverLevel(), sender, target,
                    message, payload.longRange())) {
                // When the spawn fails, the talisman stays in hand with no cooldown.
                sender.displayClientMessage(Component.literal("传音符未能激活。"), true);
                return;
            }

            // The stack is read again from the matched hand. The 10-tick cooldown applies to the
            // item type, and the talisman is only consumed outside instant-build (creative) mode.
            ItemStack stack = sender.getItemInHand(hand);
            sender.getCooldowns().addCooldown(stack.getItem(), 10);
            if (!sender.getAbilities().instabuild) stack.shrink(1);
        }

        private static InteractionHand matchingHand(ServerPlayer player,
                UtilityTalismanItem.Kind kind) {
            // InteractionHand.values() lists MAIN_HAND before OFF_HAND, so the main hand wins when
            // both hands hold a match. The method returns null when neither does.
            for (InteractionHand hand : InteractionHand.values()) {
                if (player.getItemInHand(hand).getItem() instanceof UtilityTalismanItem talisman
                        && talisman.kind() == kind) {
                    return hand;
                }
            }
            return null;
        }
    }
}
