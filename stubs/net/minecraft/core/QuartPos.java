// Stand-in for Minecraft's QuartPos: only what this project calls, with plain behaviour.
package net.minecraft.core;

public final class QuartPos {
    public static int fromBlock(int v) { return v >> 2; }
    public static int toBlock(int v) { return v << 2; }
}
