/*
 * Defines two client-to-server messages for a debug weapon editor and registers their handlers. An
 * empty Open request opens a DebugWeaponEditorMenu for an authorized server player. An Edit
 * request carries a menu id, action, restriction and value, and is applied only to the weapon menu
 * the sender has open. Both handlers run their work on the server thread through enqueueWork. A
 * client therefore has to send Open first and then quote the resulting menu's container id in
 * every Edit.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.screen.DebugWeaponEditorMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
public final class DebugWeaponEditorPayloads {
    private DebugWeaponEditorPayloads() {}

    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        // Both payloads are registered under network version "1" in this registrar.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(Open.TYPE, Open.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player sender = context.player();
            // Authorization is checked on the server for every request. A sender that is not a
            // ServerPlayer, or is not authorized, gets no menu and no reply.
            if (sender instanceof ServerPlayer player && DebugWeaponEditorMenu.authorized(player)) {
                player.openMenu(
                        new SimpleMenuProvider(
                                (id, inventory, opener) -> new DebugWeaponEditorMenu(id, inventory),
                                Component.translatable("screen.immortal_cultivation_mod.debug_tab_weapon")));
            }
        }));
        registrar.playToServer(Edit.TYPE, Edit.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player sender = context.player();
            // Edits for a menu that has since closed or been replaced are dropped, because the id
            // must equal the containerId of the menu open right now.
            if (sender instanceof ServerPlayer player
                    && player.containerMenu instanceof DebugWeaponEditorMenu menu
                    && menu.containerId == payload.menuId()
                    && menu.stillValid(player)) {
                // Action 3 leaves the weapon editor and opens the stat editor instead.
                if (payload.action() == 3) {
                    player.closeContainer();
                    // Restriction is clamped to 0..6 only on this path, so 9 becomes 6 and -2
                    // becomes 0. Other actions pass restriction and value to menu.edit unclamped.
                    ModPayloads.openDebugStatEditor(player, player, Math.clamp(payload.restriction(), 0, 6));
                } else {
                    menu.edit(player, payload.action(), payload.restriction(), payload.value());
                }
            }
        }));
    }

    public record Open() implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod", "debug_weapon_open"));
        /**
         * Open has no fields, so the unit codec writes no bytes and decodes to that same single
         * instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC =
                StreamCodec.unit(new Open());
        @Override public Type<Open> type() { return TYPE; }
    }

    public record Edit(int menuId, int action, int restriction, int value) implements CustomPacketPayload {
        public static final Type<Edit> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod", "debug_weapon_edit"));
        /**
         * The four fields are written as VarInts in declaration order and read back in that order,
         * so changing either side alone breaks decoding.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Edit> CODEC = StreamCodec.of((b, p) -> {
            b.writeVarInt(p.menuId);
            b.writeVarInt(p.action);
            b.writeVarInt(p.restriction);
            b.writeVarInt(p.value);
        }, b -> new Edit(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt()));
        @Override public Type<Edit> type() { return TYPE; }
    }
}
