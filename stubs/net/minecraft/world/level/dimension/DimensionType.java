// Stand-in for Minecraft's DimensionType: only what this project calls, with plain behaviour.
package net.minecraft.world.level.dimension;

public class DimensionType {
    /**
     * Both values are fixed here; Minecraft reads them from the dimension's data.
     */
    public boolean hasSkyLight() { return true; }
    public boolean hasCeiling() { return false; }
}
