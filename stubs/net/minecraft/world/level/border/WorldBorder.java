// Stand-in for Minecraft's WorldBorder: only what this project calls, with plain behaviour.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double size = 5.9999968E7;
    private double centerX;
    private double centerZ;
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds((double) pos.getX(), (double) pos.getZ()); }
    public boolean isWithinBounds(net.minecraft.world.phys.AABB box) { return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ(); }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public double getMinX() { return centerX - size / 2.0; }
    public double getMaxX() { return centerX + size / 2.0; }
    public double getMinZ() { return centerZ - size / 2.0; }
    public double getMaxZ() { return centerZ + size / 2.0; }
    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }
    /**
     * Changes the size at once and notifies no listeners, unlike Minecraft.
     */
    public void setSize(double size) { this.size = size; }
    public void setCenter(double x, double z) { this.centerX = x; this.centerZ = z; }
}
