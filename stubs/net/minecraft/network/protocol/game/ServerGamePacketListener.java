// Stand-in for Minecraft's ServerGamePacketListener: only what this project calls, with plain behaviour.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}
