// Stand-in for Minecraft's MapColor: only what this project calls, with plain behaviour.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor SAND = new MapColor(2, 16247203);
    public static final MapColor FIRE = new MapColor(4, 16711680);
    public static final MapColor METAL = new MapColor(6, 10987431);
    public static final MapColor PLANT = new MapColor(7, 31744);
    public static final MapColor SNOW = new MapColor(8, 16777215);
    public static final MapColor STONE = new MapColor(11, 7368816);
    public static final MapColor WOOD = new MapColor(13, 9402184);
    public static final MapColor COLOR_BLACK = new MapColor(29, 1644825);
    public static final MapColor DIAMOND = new MapColor(31, 6085589);
    public final int id;
    public final int col;
    private MapColor(int id, int col) { this.id = id; this.col = col; }
}
