// Stand-in for Minecraft's FullChunkStatus: only what this project calls, with plain behaviour.
package net.minecraft.server.level;

public enum FullChunkStatus {
    INACCESSIBLE, FULL, BLOCK_TICKING, ENTITY_TICKING;
    public boolean isOrAfter(FullChunkStatus other) { return ordinal() >= other.ordinal(); }
}
