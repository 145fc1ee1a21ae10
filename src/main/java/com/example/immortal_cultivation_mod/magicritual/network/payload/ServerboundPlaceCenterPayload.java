/*
 * Holds a single integer radius and encodes it as a VarInt under its own payload id.
 */
package com.example.immortal_cultivation_mod.magicritual.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 客户端请求服务端放置中心
 *
 * @param radius 放置范围
 */
public record ServerboundPlaceCenterPayload(int radius) implements CustomPacketPayload {

    public static final Type<ServerboundPlaceCenterPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod", "place_center"));

    /**
     * A VarInt takes one byte for 0 to 127 and up to five bytes for larger values. A negative
     * radius is still encoded, always in five bytes, since this codec does no range check.
     */
    public static final StreamCodec<ByteBuf, ServerboundPlaceCenterPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, ServerboundPlaceCenterPayload::radius,
                    ServerboundPlaceCenterPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
