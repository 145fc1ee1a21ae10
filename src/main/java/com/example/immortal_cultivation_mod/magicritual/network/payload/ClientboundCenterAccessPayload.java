/*
 * Holds a block position and two lists of player-name strings, and STREAM_CODEC turns the record
 * into bytes and back. The composite codec writes the position, then the blacklist, then the
 * controller list. It reads them back in the same order and passes them to the canonical
 * constructor, so reordering codec lines without reordering record components changes the wire
 * format.
 */
package com.example.immortal_cultivation_mod.magicritual.network.payload;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundCenterAccessPayload(BlockPos pos, List<String> blacklistedPlayers,
                                             List<String> controllerPlayers)
        implements CustomPacketPayload {
    public static final Type<ClientboundCenterAccessPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod", "center_access_sync"));

    /**
     * Each name is capped at 64 characters and the list at 64 entries; a longer name or list makes
     * the codec throw rather than truncate.
     */
    private static final StreamCodec<ByteBuf, List<String>> BLACKLIST_CODEC =
            ByteBufCodecs.stringUtf8(64).apply(ByteBufCodecs.list(64));

    /**
     * Uses the same per-name cap as BLACKLIST_CODEC but allows only 16 entries, so a 17-name list
     * cannot be encoded.
     */
    private static final StreamCodec<ByteBuf, List<String>> CONTROLLER_CODEC =
            ByteBufCodecs.stringUtf8(64).apply(ByteBufCodecs.list(16));

    public static final StreamCodec<ByteBuf, ClientboundCenterAccessPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ClientboundCenterAccessPayload::pos,
            BLACKLIST_CODEC, ClientboundCenterAccessPayload::blacklistedPlayers,
            CONTROLLER_CODEC, ClientboundCenterAccessPayload::controllerPlayers,
            ClientboundCenterAccessPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
