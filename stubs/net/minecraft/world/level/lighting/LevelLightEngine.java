// Stand-in for Minecraft's LevelLightEngine: only what this project calls, with plain behaviour.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
