// Stand-in for Minecraft's ClientGamePacketListener: only what this project calls, with plain behaviour.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public interface ClientGamePacketListener extends ClientCommonPacketListener {
}
