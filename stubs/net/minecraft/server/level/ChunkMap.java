// Stand-in for Minecraft's ChunkMap: only what this project calls, with plain behaviour.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;
    public ChunkMap(ServerLevel level) { this.level = level; }
    /**
     * boundaryOnly is ignored; only players standing in the chunk count.
     */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) { List<ServerPlayer> out = new ArrayList<>(); for (ServerPlayer p : level.players()) if (p.blockPosition().getX() >> 4 == pos.x && p.blockPosition().getZ() >> 4 == pos.z) out.add(p); return out; }
}
