// Stand-in for Minecraft's Packet: only what this project calls, with plain behaviour.
package net.minecraft.network.protocol;

public interface Packet<T extends PacketListener> {
    /**
     * This handle does nothing by default; in Minecraft every packet must implement it.
     */
    default void handle(T listener) {}
}
