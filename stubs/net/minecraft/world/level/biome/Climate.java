// Stand-in for Minecraft's Climate: only what this project calls, with plain behaviour.
package net.minecraft.world.level.biome;

public class Climate {
    public static class Sampler {}
}
