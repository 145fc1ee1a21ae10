/*
 * Carries a position, an action string and its value, so one payload type can express several
 * different setting changes depending on the action text. STREAM_CODEC writes the position, then
 * the action, then the value, and reads them in that order.
 */
package com.example.immortal_cultivation_mod.magicritual.network.payload;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 修改中心设置
 *
 * @param pos    行为位置
 * @param action 行为命令
 * @param value  修改具体内容
 */
public record ServerboundCenterSettingsPayload(BlockPos pos, String action, String value)
        implements CustomPacketPayload {
    public static final Type<ServerboundCenterSettingsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod", "center_settings"));

    /**
     * The action is capped at 32 characters and the value at 64; a string past its limit makes the
     * codec throw rather than cut it short.
     */
    public static final StreamCodec<ByteBuf, ServerboundCenterSettingsPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ServerboundCenterSettingsPayload::pos,
                    ByteBufCodecs.stringUtf8(32), ServerboundCenterSettingsPayload::action,
                    ByteBufCodecs.stringUtf8(64), ServerboundCenterSettingsPayload::value,
                    ServerboundCenterSettingsPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
