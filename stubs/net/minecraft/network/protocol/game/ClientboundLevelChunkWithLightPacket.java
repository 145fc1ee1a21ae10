// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: only what this project calls, with plain behaviour.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final LevelChunk chunk;
    /**
     * Ignores the light engine and both BitSets and keeps the chunk, while Minecraft encodes chunk
     * and light data instead.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) { this.chunk = chunk; }
    public LevelChunk getChunk() { return chunk; }
}
