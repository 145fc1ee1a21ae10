// Stand-in for Minecraft's SpawnPlacementType: only what this project calls, with plain behaviour.
package net.minecraft.world.entity;

public interface SpawnPlacementType {
}
