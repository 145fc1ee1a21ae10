/*
 * Packs a block position, two codes and a list of TeleportDestinationInfo entries into one
 * payload. STREAM_CODEC writes and reads the fields in declaration order. Each destination goes
 * through TeleportDestinationInfo's own codec, so any change to that codec also changes this
 * payload's bytes.
 */
package com.example.immortal_cultivation_mod.magicritual.network.payload;

import com.example.immortal_cultivation_mod.magicritual.center.TeleportDestinationInfo;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 客户端更新传送目标下拉框
 *
 * @param pos          更新位置
 * @param localCode    本地标识码
 * @param selectedCode 当前选择的目标标识码
 * @param destinations 传送目的地列表
 */
public record ClientboundTeleportDestinationsPayload(BlockPos pos, String localCode, String selectedCode,
                                                     List<TeleportDestinationInfo> destinations)
        implements CustomPacketPayload {
    /**
     * The namespace and path form the id that tells this payload apart from the other payloads
     * sharing the same namespace.
     */
    public static final Type<ClientboundTeleportDestinationsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod", "teleport_destinations_sync"));

    /**
     * Wraps the per-entry codec in a length-prefixed list limited to 32 destinations; a 33rd entry
     * makes encoding or decoding throw instead of being dropped.
     */
    private static final StreamCodec<ByteBuf, List<TeleportDestinationInfo>> DESTINATIONS_CODEC =
            TeleportDestinationInfo.STREAM_CODEC.apply(ByteBufCodecs.list(32));

    /**
     * Both codes are limited to 64 characters each, and the four codecs run in the order given
     * here, which must match the constructor's parameter order.
     */
    public static final StreamCodec<ByteBuf, ClientboundTeleportDestinationsPayload> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, ClientboundTeleportDestinationsPayload::pos,
                    ByteBufCodecs.stringUtf8(64), ClientboundTeleportDestinationsPayload::localCode,
                    ByteBufCodecs.stringUtf8(64), ClientboundTeleportDestinationsPayload::selectedCode,
                    DESTINATIONS_CODEC, ClientboundTeleportDestinationsPayload::destinations,
                    ClientboundTeleportDestinationsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
