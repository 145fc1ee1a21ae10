/*
 * Connects one shared skin-picker screen to the disguise mask held in a particular hand. The
 * server calls openSkinPicker to tell the client which hand to use and which skin id is currently
 * saved, and the client-side handler receives that. The client replies with ServerboundSelectSkin,
 * naming the same hand and the chosen skin. On the server thread the choice is applied to whatever
 * stack is in that hand, but only if it is still a disguise mask. Changes are then broadcast back
 * to the client. Skin ids travel in both directions under the same length cap.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.item.DisguiseMaskItem;
import com.example.immortal_cultivation_mod.item.ModItems;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Synchronizes the shared selection GUI with the specific mask held by the player. */
public final class DisguiseMaskPayloads {
    /**
     * Maximum skin id length passed to both writeUtf and readUtf. Writing a longer string throws
     * while encoding, and longer incoming data is rejected while decoding.
     */
    private static final int MAX_SKIN_ID_LENGTH = 32;

    private DisguiseMaskPayloads() {
    }

    /**
     * Generic, so each record's TYPE constant gets its own type parameter while sharing the mod
     * namespace.
     */
    private static <T extends CustomPacketPayload> Type<T> type(String path) {
        return new Type<>(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path));
    }

    /** Opens the selector for the server-authoritative hand and currently saved skin identifier. */
    public record ClientboundOpenSkinPicker(boolean mainHand, String selectedSkin)
            implements CustomPacketPayload {
        public static final Type<ClientboundOpenSkinPicker> TYPE =
                DisguiseMaskPayloads.type("disguise_mask_open_skin_picker");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundOpenSkinPicker> STREAM_CODEC =
                StreamCodec.of(
                        (buffer, payload) -> {
                            // The hand travels as a boolean: true means main hand and false means
                            // off hand, which is the same mapping used in openSkinPicker and
                            // handleSelection.
                            buffer.writeBoolean(payload.mainHand());
                            buffer.writeUtf(payload.selectedSkin(), MAX_SKIN_ID_LENGTH);
                        },
                        buffer -> new ClientboundOpenSkinPicker(
                                buffer.readBoolean(), buffer.readUtf(MAX_SKIN_ID_LENGTH)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Submits the user's chosen identifier back to the server. */
    public record ServerboundSelectSkin(boolean mainHand, String skin) implements CustomPacketPayload {
        public static final Type<ServerboundSelectSkin> TYPE = DisguiseMaskPayloads.type("disguise_mask_select_skin");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSelectSkin> STREAM_CODEC =
                StreamCodec.of(
                        (buffer, payload) -> {
                            buffer.writeBoolean(payload.mainHand());
                            buffer.writeUtf(payload.skin(), MAX_SKIN_ID_LENGTH);
                        },
                        buffer -> new ServerboundSelectSkin(
                                buffer.readBoolean(), buffer.readUtf(MAX_SKIN_ID_LENGTH)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Requests a skin selector for one of the player's current hands. */
    public static void openSkinPicker(
            ServerPlayer player, InteractionHand hand, String selectedSkin) {
        // Only the main-or-off-hand distinction reaches the client, and the client must echo that
        // boolean back in its selection.
        PacketDistributor.sendToPlayer(
                player,
                new ClientboundOpenSkinPicker(hand == InteractionHand.MAIN_HAND, selectedSkin));
    }

    @EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
    public static final class Handler {
        private Handler() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            PayloadRegistrar registrar = event.registrar("1");
            // This handler is not wrapped in enqueueWork here. The payload and context go straight
            // to ClientPayloadHandlers.
            registrar.playToClient(
                    ClientboundOpenSkinPicker.TYPE,
                    ClientboundOpenSkinPicker.STREAM_CODEC,
                    (payload, context) ->
                            ClientPayloadHandlers.handleOpenDisguiseMaskPicker(payload, context));
            registrar.playToServer(
                    ServerboundSelectSkin.TYPE,
                    ServerboundSelectSkin.STREAM_CODEC,
                    Handler::handleSelection);
        }

        private static void handleSelection(
                ServerboundSelectSkin payload, IPayloadContext context) {
            // Reading and changing the held stack is deferred to the server thread, so it happens
            // alongside normal game ticks rather than on the network thread.
            context.enqueueWork(() -> {
                // Only apply the skin if the named hand still holds a disguise mask.
                if (!(context.player() instanceof ServerPlayer player)) {
                    return;
                }
                // The stack is looked up again at handling time instead of assuming the picker's
                // original item. The player may have swapped or dropped it since the picker
                // opened.
                InteractionHand hand =
                        payload.mainHand() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
                ItemStack mask = player.getItemInHand(hand);
                if (!mask.is(ModItems.DISGUISE_MASK.get())) {
                    return;
                }
                // setDisguiseSkin returns a boolean. When it returns false, the inventory is
                // neither marked nor broadcast, so a rejected skin sends no sync.
                if (DisguiseMaskItem.setDisguiseSkin(mask, payload.skin())) {
                    player.getInventory().setChanged();
                    // Push the updated stack to the client.
                    player.containerMenu.broadcastChanges();
                }
            });
        }
    }
}
