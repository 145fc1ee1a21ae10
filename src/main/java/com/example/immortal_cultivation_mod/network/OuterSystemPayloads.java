/*
 * Defines the network messages for the outer system feature and connects each one to a handler.
 * Three clientbound records carry state to the client: the system type with its equipped flag, a
 * boot-screen trigger, and a full NBT state snapshot. Nine serverbound records carry player
 * actions such as opening, closing, claiming, shop trades, gacha draws and life actions. Handler
 * registers all of them under version "1" when the mod bus fires RegisterPayloadHandlersEvent.
 * Clientbound handlers forward to OuterSystemClient and serverbound handlers forward to
 * OuterSystemManager, in both cases through enqueueWork.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.OuterSystemClient;
import com.example.immortal_cultivation_mod.system.OuterSystemManager;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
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

/**
 * Only a holder for the payload records and their handler; the private constructor keeps it from
 * being instantiated.
 */
public final class OuterSystemPayloads {
    private OuterSystemPayloads() {
    }

    /**
     * Builds the payload id immortal_cultivation_mod:<path>. Registration keys on this id, so
     * every path must be unique among the mod's payloads. T is inferred from the assignment, so
     * each record's TYPE is typed to that record.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path));
    }

    /**
     * Tells the client which system type the player has and whether it is equipped.
     */
    public record ClientboundSync(String systemType, boolean equipped) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundSync> TYPE = OuterSystemPayloads.type("outer_system_sync");
        /**
         * The composite codec writes the string as UTF-8 and then the boolean, and reads them back
         * in the same order. Reordering these arguments changes the wire format, so both sides
         * must change together.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSync> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ClientboundSync::systemType, ByteBufCodecs.BOOL, ClientboundSync::equipped, ClientboundSync::new);

        /**
         * Returns the shared TYPE constant, which is how the registrar matches an outgoing payload
         * to its codec.
         */
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries only the system type; the client uses it to open the boot screen for that type.
     */
    public record ClientboundBoot(String systemType) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundBoot> TYPE = OuterSystemPayloads.type("outer_system_boot");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundBoot> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ClientboundBoot::systemType, ClientboundBoot::new);

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries the whole system state as one compound tag, so the client can open the screen or
     * refresh it from a single snapshot.
     */
    public record ClientboundOpen(CompoundTag state) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundOpen> TYPE = OuterSystemPayloads.type("outer_system_open");
        // A missing tag on the wire is read back as an empty one.
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundOpen> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeNbt(payload.state()),
                buffer -> new ClientboundOpen(Optional.ofNullable(buffer.readNbt()).orElseGet(CompoundTag::new)));

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Has no fields. StreamCodec.unit writes no bytes and decodes every packet to the one shared
     * instance, so the packet body is empty.
     */
    public record ServerboundOpen() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundOpen> TYPE = OuterSystemPayloads.type("outer_system_open_request");
        public static final StreamCodec<ByteBuf, ServerboundOpen> STREAM_CODEC = StreamCodec.unit(new ServerboundOpen());

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Empty-body request telling the server the player closed the screen.
     */
    public record ServerboundClose() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundClose> TYPE = OuterSystemPayloads.type("outer_system_close");
        public static final StreamCodec<ByteBuf, ServerboundClose> STREAM_CODEC = StreamCodec.unit(new ServerboundClose());

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Empty-body request to claim the current quest; which quest it means is decided on the
     * server.
     */
    public record ServerboundClaimQuest() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundClaimQuest> TYPE = OuterSystemPayloads.type("outer_system_claim_quest");
        public static final StreamCodec<ByteBuf, ServerboundClaimQuest> STREAM_CODEC = StreamCodec.unit(new ServerboundClaimQuest());

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Names the item to buy as a string and uses buyStack to ask for a full stack instead of a
     * single item.
     */
    public record ServerboundShopBuy(String itemId, boolean buyStack) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundShopBuy> TYPE = OuterSystemPayloads.type("outer_system_shop_buy");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundShopBuy> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ServerboundShopBuy::itemId, ByteBufCodecs.BOOL, ServerboundShopBuy::buyStack, ServerboundShopBuy::new);

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The slot is written as a VarInt. Small non-negative indices take one byte, while a negative
     * value would take five.
     */
    public record ServerboundShopRecycle(int inventorySlot) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundShopRecycle> TYPE = OuterSystemPayloads.type("outer_system_shop_recycle");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundShopRecycle> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ServerboundShopRecycle::inventorySlot, ServerboundShopRecycle::new);

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends an index into a request list held on the server, encoded as a VarInt like the recycle
     * slot.
     */
    public record ServerboundShopRequest(int requestIndex) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundShopRequest> TYPE = OuterSystemPayloads.type("outer_system_shop_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundShopRequest> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ServerboundShopRequest::requestIndex, ServerboundShopRequest::new);

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Empty-body request for a gacha draw; the outcome is decided on the server.
     */
    public record ServerboundGachaDraw() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundGachaDraw> TYPE = OuterSystemPayloads.type("outer_system_gacha_draw");
        public static final StreamCodec<ByteBuf, ServerboundGachaDraw> STREAM_CODEC = StreamCodec.unit(new ServerboundGachaDraw());

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Empty-body request to collect gacha rewards.
     */
    public record ServerboundGachaClaim() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundGachaClaim> TYPE = OuterSystemPayloads.type("outer_system_gacha_claim");
        public static final StreamCodec<ByteBuf, ServerboundGachaClaim> STREAM_CODEC = StreamCodec.unit(new ServerboundGachaClaim());

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The action is a free-form string whose meaning is interpreted by
     * OuterSystemManager.handleLifeAction.
     */
    public record ServerboundLifeAction(String action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundLifeAction> TYPE = OuterSystemPayloads.type("outer_system_life_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundLifeAction> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ServerboundLifeAction::action, ServerboundLifeAction::new);

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Listens on the mod event bus, so register runs during mod setup before any of these payloads
     * can be sent.
     */
    @EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
    public static final class Handler {
        private Handler() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Client and server must agree on this version string. Bumping it when a codec changes
            // makes mismatched peers fail to connect instead of misreading bytes.
            PayloadRegistrar registrar = event.registrar("1");
            // Clientbound types are registered on both sides: the server needs the codec to encode
            // them, and the client needs the handler.
            registrar.playToClient(ClientboundSync.TYPE, ClientboundSync.STREAM_CODEC, Handler::handleSync);
            registrar.playToClient(ClientboundBoot.TYPE, ClientboundBoot.STREAM_CODEC, Handler::handleBoot);
            registrar.playToClient(ClientboundOpen.TYPE, ClientboundOpen.STREAM_CODEC, Handler::handleOpen);
            // Serverbound types are decoded on the server and dispatched to the matching handler
            // below.
            registrar.playToServer(ServerboundOpen.TYPE, ServerboundOpen.STREAM_CODEC, Handler::handleOpenRequest);
            registrar.playToServer(ServerboundClose.TYPE, ServerboundClose.STREAM_CODEC, Handler::handleCloseRequest);
            registrar.playToServer(ServerboundClaimQuest.TYPE, ServerboundClaimQuest.STREAM_CODEC, Handler::handleClaimRequest);
            registrar.playToServer(ServerboundShopBuy.TYPE, ServerboundShopBuy.STREAM_CODEC, Handler::handleShopBuy);
            registrar.playToServer(ServerboundShopRecycle.TYPE, ServerboundShopRecycle.STREAM_CODEC, Handler::handleShopRecycle);
            registrar.playToServer(ServerboundShopRequest.TYPE, ServerboundShopRequest.STREAM_CODEC, Handler::handleShopRequest);
            registrar.playToServer(ServerboundGachaDraw.TYPE, ServerboundGachaDraw.STREAM_CODEC, Handler::handleGachaDraw);
            registrar.playToServer(ServerboundGachaClaim.TYPE, ServerboundGachaClaim.STREAM_CODEC, Handler::handleGachaClaim);
            registrar.playToServer(ServerboundLifeAction.TYPE, ServerboundLifeAction.STREAM_CODEC, Handler::handleLifeAction);
        }

        /**
         * Packets arrive on the network thread, so enqueueWork moves the update onto the main
         * thread. The dist check means the lambda that touches OuterSystemClient runs only on a
         * physical client.
         */
        private static void handleSync(ClientboundSync payload, IPayloadContext context) {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                context.enqueueWork(() -> OuterSystemClient.sync(payload.systemType(), payload.equipped()));
            }
        }

        /**
         * Opens the boot screen on the client main thread for the received system type.
         */
        private static void handleBoot(ClientboundBoot payload, IPayloadContext context) {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                context.enqueueWork(() -> OuterSystemClient.openBoot(payload.systemType()));
            }
        }

        /**
         * Passes the decoded tag, which is never null because the codec substitutes an empty tag,
         * to the client screen.
         */
        private static void handleOpen(ClientboundOpen payload, IPayloadContext context) {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                context.enqueueWork(() -> OuterSystemClient.openOrUpdate(payload.state()));
            }
        }

        /**
         * The player check runs inside the queued task; if the sender is not a ServerPlayer, the
         * request is silently ignored.
         */
        private static void handleOpenRequest(ServerboundOpen payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.openScreen(player);
                }
            });
        }

        /**
         * Same pattern as the open request: on the main thread, only for a ServerPlayer sender.
         */
        private static void handleCloseRequest(ServerboundClose payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.closeScreen(player);
                }
            });
        }

        /**
         * Forwards the claim with only the player; the payload carries no data.
         */
        private static void handleClaimRequest(ServerboundClaimQuest payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.claimQuest(player);
                }
            });
        }

        /**
         * Passes itemId and buyStack through exactly as received; this handler does no checks of
         * its own.
         */
        private static void handleShopBuy(ServerboundShopBuy payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.buyShopItem(player, payload.itemId(), payload.buyStack());
                }
            });
        }

        /**
         * Forwards the raw slot number sent by the client to the manager.
         */
        private static void handleShopRecycle(ServerboundShopRecycle payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.recycleShopItem(player, payload.inventorySlot());
                }
            });
        }

        /**
         * Forwards the raw request index sent by the client to the manager.
         */
        private static void handleShopRequest(ServerboundShopRequest payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.submitShopRequest(player, payload.requestIndex());
                }
            });
        }

        /**
         * Runs the draw on the main thread so it is ordered with other game-state changes for the
         * player.
         */
        private static void handleGachaDraw(ServerboundGachaDraw payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.drawGacha(player);
                }
            });
        }

        /**
         * Forwards the reward claim for the sending player.
         */
        private static void handleGachaClaim(ServerboundGachaClaim payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.claimGachaRewards(player);
                }
            });
        }

        /**
         * Hands the action string to the manager, which decides what each value does.
         */
        private static void handleLifeAction(ServerboundLifeAction payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    OuterSystemManager.handleLifeAction(player, payload.action());
                }
            });
        }
    }
}
