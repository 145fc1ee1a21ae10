// Stand-in for Minecraft's PlacedFeature: only what this project calls, with plain behaviour.
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
