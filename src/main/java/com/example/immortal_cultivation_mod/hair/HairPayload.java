/*
 * Client-to-server request to apply a hairstyle from an open HairMenu. The codec writes menu,
 * style and helmet as var-ints, colour as a plain int and then the flag, and the reader must keep
 * that same order. The handler runs on the main thread and applies the request only to the
 * matching open menu. On success it records a hair_saved guidance observation and closes the menu.
 */
package com.example.immortal_cultivation_mod.hair;

import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record HairPayload(int menu, int style, int color, int helmet, boolean saveColor)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<HairPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "hair_apply"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HairPayload> CODEC =
            StreamCodec.of((b, p) -> {
                b.writeVarInt(p.menu);
                b.writeVarInt(p.style);
                b.writeInt(p.color);
                b.writeVarInt(p.helmet);
                b.writeBoolean(p.saveColor);
            }, b -> new HairPayload(
                    b.readVarInt(), b.readVarInt(), b.readInt(), b.readVarInt(), b.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            event.registrar("1").playToServer(TYPE, CODEC, (packet, context) -> context.enqueueWork(() -> {
                Player player = context.player();
                // Matching containerId drops packets aimed at a menu that has since closed or been
                // replaced. A rejected apply leaves the menu open.
                if (player.containerMenu instanceof HairMenu menu
                        && menu.containerId == packet.menu
                        && menu.apply(player, packet.style, packet.color, packet.helmet, packet.saveColor)) {
                    if (player instanceof ServerPlayer serverPlayer) {
                        DaoGuidanceObservations.record(serverPlayer, "hair_saved");
                    }
                    player.closeContainer();
                }
            }));
        }
    }
}
