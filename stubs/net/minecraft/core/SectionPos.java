// Stand-in for Minecraft's SectionPos: only what this project calls, with plain behaviour.
package net.minecraft.core;

public class SectionPos {
    public static int blockToSectionCoord(int v) { return v >> 4; }
    public static int blockToSectionCoord(double v) { return (int) Math.floor(v) >> 4; }
    public static int sectionToBlockCoord(int v) { return v << 4; }
    public static int sectionRelative(int v) { return v & 15; }
}
