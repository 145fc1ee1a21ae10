// Stand-in for Minecraft's DyeColor: only what this project calls, with plain behaviour.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public int getId() { return ordinal(); }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public static DyeColor byName(String name, DyeColor fallback) { for (DyeColor c : values()) if (c.getName().equals(name)) return c; return fallback; }
}
