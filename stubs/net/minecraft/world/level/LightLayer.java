// Stand-in for Minecraft's LightLayer: only what this project calls, with plain behaviour.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
