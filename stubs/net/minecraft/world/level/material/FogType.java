// Stand-in for Minecraft's FogType: only what this project calls, with plain behaviour.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
