/*
 * Wraps one string naming a circle type into a payload with its own id, encoded as a single UTF-8
 * string.
 */
package com.example.immortal_cultivation_mod.magicritual.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 客户端请求服务端放置方法阵
 *
 * @param circleType 法阵类型
 */
public record ServerboundPlaceCirclePayload(String circleType) implements CustomPacketPayload {

    public static final Type<ServerboundPlaceCirclePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod", "place_circle"));

    /**
     * Unlike the other payloads here, this one uses the general STRING_UTF8 codec, whose limit is
     * 32767 characters, so circleType has no short bound; only a string longer than that fails to
     * encode.
     */
    public static final StreamCodec<ByteBuf, ServerboundPlaceCirclePayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, ServerboundPlaceCirclePayload::circleType,
                    ServerboundPlaceCirclePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
