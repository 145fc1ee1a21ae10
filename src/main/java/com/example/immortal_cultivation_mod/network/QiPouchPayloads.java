/*
 * Carries a chest search query from the client to the server for an open Qi pouch menu. Handler
 * registers this single serverbound message under its own version string during mod setup. On
 * receipt, the work runs on the server main thread. The query is applied only if the player's
 * current menu is a QiPouchMenu whose container id matches the one in the message.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.screen.QiPouchMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class QiPouchPayloads {

    private QiPouchPayloads() {
    }

    @EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
    public static final class Handler {

        private Handler() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // This registrar has its own version string, separate from the outer system payloads'
            // "1".
            final PayloadRegistrar registrar = event.registrar("qi-pouch-1");
            registrar.playToServer(
                    ServerboundChestSearch.TYPE,
                    ServerboundChestSearch.STREAM_CODEC,
                    Handler::handleSearch);
        }

        /**
         * If the player has closed the pouch or opened another menu since sending, the ids differ
         * and the query is dropped.
         */
        private static void handleSearch(ServerboundChestSearch payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                Player player = context.player();
                if (!(player instanceof ServerPlayer serverPlayer)) {
                    return;
                }
                // Only apply the search to the menu the client actually has open.
                AbstractContainerMenu menu = serverPlayer.containerMenu;
                if (menu instanceof QiPouchMenu qiMenu && qiMenu.containerId == payload.containerId()) {
                    qiMenu.setChestSearch(payload.query());
                }
            });
        }
    }

    /**
     * containerId identifies the menu instance that was open on the client when the query was
     * typed.
     */
    public record ServerboundChestSearch(int containerId, String query) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<ServerboundChestSearch> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "qi_pouch_chest_search"));

        /**
         * The query is capped at 64 characters on both ends. A longer string fails when it is
         * written, and the reader rejects anything longer.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundChestSearch> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeVarInt(payload.containerId());
                    buf.writeUtf(payload.query(), 64);
                },
                buf -> new ServerboundChestSearch(buf.readVarInt(), buf.readUtf(64)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
