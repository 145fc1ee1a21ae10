/*
 * Clientbound message stating whether a player, identified by UUID, is actively forging. It
 * carries the player's dimension together with the forge block's own dimension and position. The
 * nested Registration class registers a handler that, on a physical client only, queues the
 * payload on the main thread and passes it to ForgingVisualState.receive.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ForgingVisualState;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record ForgingVisualPayload(
        UUID player,
        ResourceLocation dimension,
        ResourceLocation forgeDimension,
        BlockPos forge,
        boolean active)
        implements CustomPacketPayload {
    public static final Type<ForgingVisualPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod", "forging_visual"));
    /**
     * The five fields are written in declaration order and read back in that order. Both
     * dimensions are sent separately, so they may differ.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ForgingVisualPayload> CODEC =
            StreamCodec.of(
                    (b, p) -> {
                        b.writeUUID(p.player);
                        b.writeResourceLocation(p.dimension);
                        b.writeResourceLocation(p.forgeDimension);
                        b.writeBlockPos(p.forge);
                        b.writeBoolean(p.active);
                    },
                    b -> new ForgingVisualPayload(
                            b.readUUID(), b.readResourceLocation(), b.readResourceLocation(), b.readBlockPos(),
                            b.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The event-bus annotation sits on this nested class, so registration happens through it
     * rather than through the record.
     */
    @EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            event.registrar("1").playToClient(TYPE, CODEC, (payload, context) -> {
                // On a dedicated server the payload is ignored, so ForgingVisualState, a
                // client-side class, is never referenced there.
                if (FMLEnvironment.dist == Dist.CLIENT) {
                    context.enqueueWork(() -> ForgingVisualState.receive(payload));
                }
            });
        }
    }
}
