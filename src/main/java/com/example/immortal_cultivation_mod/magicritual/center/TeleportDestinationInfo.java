/*
 * Carries one teleport destination's code, label, qi and energy costs and availability, and
 * defines how it is written to and read from network buffers.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record TeleportDestinationInfo(String code, String label, int qiCost, long energyCost, boolean available) {
    /**
     * Fields are written and read in this order and passed to the constructor. The code is capped
     * at 64 characters, enough for a 38-character canonical code, and the label at 192; both costs
     * are sent as variable-length integers.
     */
    public static final StreamCodec<ByteBuf, TeleportDestinationInfo> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64),
            TeleportDestinationInfo::code,
            ByteBufCodecs.stringUtf8(192),
            TeleportDestinationInfo::label,
            ByteBufCodecs.VAR_INT,
            TeleportDestinationInfo::qiCost,
            ByteBufCodecs.VAR_LONG,
            TeleportDestinationInfo::energyCost,
            ByteBufCodecs.BOOL,
            TeleportDestinationInfo::available,
            TeleportDestinationInfo::new
    );
}
