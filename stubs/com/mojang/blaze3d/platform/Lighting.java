// Stand-in for Mojang's Lighting: only what this project calls, with plain behaviour.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupFor3DItems() {}
    public static void setupForFlatItems() {}
    public static void setupForEntityInInventory() {}
    public static void setupLevel() {}
    public static void setupNetherLevel() {}
}
