// Stand-in for Minecraft's LevelChunkSection: only what this project calls, with plain behaviour.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final ChunkPos chunkPos;
    private final int sectionY;
    public LevelChunkSection(Level level, ChunkPos chunkPos, int sectionY) { this.level = level; this.chunkPos = chunkPos; this.sectionY = sectionY; }
    public BlockState getBlockState(int x, int y, int z) { return level.getBlockState(new BlockPos(chunkPos.getMinBlockX() + x, (sectionY << 4) + y, chunkPos.getMinBlockZ() + z)); }
    /**
     * Reads all 4096 blocks through the level; Minecraft answers from a stored non-empty block
     * count.
     */
    public boolean hasOnlyAir() { for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) if (!getBlockState(x, y, z).isAir()) return false; return true; }
    public boolean maybeHas(Predicate<BlockState> predicate) { for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) if (predicate.test(getBlockState(x, y, z))) return true; return false; }
}
