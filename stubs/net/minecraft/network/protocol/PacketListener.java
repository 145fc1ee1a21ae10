// Stand-in for Minecraft's PacketListener: only what this project calls, with plain behaviour.
package net.minecraft.network.protocol;

public interface PacketListener {
}
