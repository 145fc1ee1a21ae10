// Stand-in for Minecraft's ClientCommonPacketListener: only what this project calls, with plain behaviour.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.PacketListener;

public interface ClientCommonPacketListener extends PacketListener {
}
